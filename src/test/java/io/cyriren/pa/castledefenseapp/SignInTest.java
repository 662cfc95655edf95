/*
 * The bridge opens a Google or Facebook screen for a result, and answer() returns what that screen
 * would. The app then signs into Firebase with the token and passes the user to the page as
 * setSignUp, with JSON inside a single-quoted string. jwt builds tokens whose payload holds the
 * user's fields; a token that does not parse as one fails the sign-in. Failures end the page's
 * loading with LoadingFinished or show a toast. The email flag lives in the app's data under
 * isEmailLogin.
 */
package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Google and Facebook sign-in through Firebase, the email flag and sign-out. */
public class SignInTest extends StartedApp {

    @Test
    public void googleSignInSendsTheFirebaseUserToThePage() throws Exception {
        start();
        // The name contains an apostrophe, which checks that the quote is escaped inside the
        // JavaScript string.
        String token = jwt("g-42", "Jo O'Neil");

        bridge().loginGoogle();
        answer(Activity.RESULT_OK, googleAccount(token));

        JSONObject user = signedUpUser();
        // The fields come from the token's payload, not from the account extras: the id is g-42,
        // not google-account.
        assertEquals("g-42", user.getString("id"));
        assertEquals("g-42@example.com", user.getString("email"));
        assertEquals("Jo O'Neil", user.getString("nickname"));
        assertEquals("https://example.com/g-42.png", user.getString("image"));
        assertEquals(token, user.getString("access_token"));
    }

    @Test
    public void aCancelledOrRefusedGoogleSignInEndsThePagesLoadingAndSignsOut() throws Exception {
        start();
        // The email flag is set first, so the cancel can be seen clearing it.
        bridge().loginEmail();

        bridge().loginGoogle();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("javascript:LoadingFinished()", pageUrl());
        // The cancel clears the flag to an empty string.
        assertEquals("", activity._getData("isEmailLogin", null));

        // Blanking the page makes sure the next LoadingFinished URL comes from a new call.
        activity.gameWebView.loadUrl("about:blank");
        bridge().loginGoogle();
        // A token that does not parse fails the sign-in and leaves no Firebase user.
        answer(Activity.RESULT_OK, googleAccount("not-a-jwt"));
        assertEquals("javascript:LoadingFinished()", pageUrl());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void facebookLoginSendsTheFirebaseUserToThePage() throws Exception {
        start();

        bridge().loginFacebook();
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", jwt("fb-7", "Kim")));

        assertEquals("fb-7", signedUpUser().getString("id"));
    }

    @Test
    public void aCancelledFailedOrRefusedFacebookLoginIsToldToThePageOrTheUser() throws Exception {
        start();

        bridge().loginFacebook();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("javascript:LoadingFinished()", pageUrl());

        activity.gameWebView.loadUrl("about:blank");
        bridge().loginFacebook();
        // OK without an access_token extra is treated like a cancel.
        answer(Activity.RESULT_OK, new Intent());
        assertEquals("javascript:LoadingFinished()", pageUrl());

        bridge().loginFacebook();
        // A token that gets as far as Firebase and is refused there produces a toast instead of a
        // page call.
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAB-not-a-jwt"));
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theEmailFlagIsSetAndSignOutClearsItAndTheFirebaseUser() throws Exception {
        start();
        // A user is signed in first, so signOut can be seen removing it.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt("e-1", "Ed"), null));

        bridge().loginEmail();
        assertEquals("logined", activity._getData("isEmailLogin", null));
        bridge().signOut();

        assertEquals("", activity._getData("isEmailLogin", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** Answers the sign-in or login screen the app just opened, as its user would. */
    private void answer(int resultCode, Intent data) {
        // Takes the latest screen started for a result and delivers the answer, then idles so the
        // sign-in callbacks finish.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, data);
        idle();
    }

    private static Intent googleAccount(String idToken) {
        return new Intent().putExtra("id", "google-account").putExtra("email", "account@example.com")
                .putExtra("displayName", "Account").putExtra("photoUrl", "https://example.com/account.png")
                .putExtra("idToken", idToken);
    }

    private static String jwt(String subject, String name) throws Exception {
        String payload = new JSONObject().put("sub", subject).put("email", subject + "@example.com").put("name", name)
                .put("picture", "https://example.com/" + subject + ".png").toString();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /** The user the page was given by setSignUp('...'), read back from the single-quoted JavaScript string. */
    private JSONObject signedUpUser() throws Exception {
        String call = pageUrl();
        assertTrue(call, call.startsWith("javascript:setSignUp('") && call.endsWith("')"));
        // Drops the prefix and the closing "')" to leave the quoted body.
        String quoted = call.substring("javascript:setSignUp('".length(), call.length() - 2);
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            assertTrue("unescaped quote in " + quoted, c != '\'');
            // A backslash is skipped and the character after it is copied as is. Any bare quote
            // fails the test, since it would end the JavaScript string early.
            json.append(c == '\\' ? quoted.charAt(++i) : c);
        }
        return new JSONObject(json.toString());
    }
}
