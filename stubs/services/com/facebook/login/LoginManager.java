/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook Login can't be had here). logInWithReadPermissions starts the
 * host's login screen for a result under REQUEST_CODE; that result, handed to the CallbackManager, ends the login:
 * OK with an "access_token" extra is a success, CANCELED a cancel, OK without a token an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final int REQUEST_CODE = 0x7B01;

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken accessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && token != null) {
                    // The token is kept only in this instance, whereas the SDK also makes it the
                    // current AccessToken.
                    accessToken = new AccessToken(token);
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onError(new FacebookException("Login failed: no access token"));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * This clears only the stub's own token, whereas the SDK's logOut also clears the current
     * AccessToken and Profile.
     */
    public void logOut() {
        accessToken = null;
    }
}
