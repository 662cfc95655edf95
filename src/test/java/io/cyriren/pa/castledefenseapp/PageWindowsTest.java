/*
 * Covers what the game page opens and asks for. External links become a browser intent, while a
 * login popup gets its own child WebView in webView_frame that is removed once the login moves on.
 * Camera or microphone requests are granted only to the local file origin. The file chooser
 * returns a picked image or a new camera photo, and cancelling returns null. The tests also cover
 * the home-screen shortcut and the runtime permission check on repeated calls. The handlers are
 * reached through Robolectric shadows, and screens the app starts for a result are answered with
 * receiveResult.
 */
package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Links, popups, page permissions, the file chooser, the shortcut and the permission check. */
public class PageWindowsTest extends StartedApp {

    @Test
    public void otherSitesOpenInABrowserAndALoginPopupGetsItsOwnViewUntilTheLoginMovesOn() throws Exception {
        start();
        WebView game = activity.gameWebView;
        WebViewClient client = shadowOf(game).getWebViewClient();

        // A page start followed by one simulated second shows the WebView and hides imageView.
        client.onPageStarted(game, pageUrl(), null);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, game.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());

        // true means the app took the URL away from the WebView and handed it to a browser.
        assertTrue(client.shouldOverrideUrlLoading(game, "https://example.com/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        // A sign-in page returns false, so it loads inside the WebView instead.
        assertFalse(client.shouldOverrideUrlLoading(game, "https://accounts.google.com/o/oauth2/auth"));

        FrameLayout frame = activity.findViewById(R.id.webView_frame);
        int views = frame.getChildCount();
        // The transport travels inside the message. Returning true, with a new WebView set on the
        // transport, is how the popup is handed back.
        WebView.WebViewTransport transport = game.new WebViewTransport();
        assertTrue(shadowOf(game).getWebChromeClient().onCreateWindow(game, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        assertEquals(views + 1, frame.getChildCount());
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // A login URL keeps the popup open, so the frame still holds the extra view.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, "https://m.facebook.com/login.php?next=oauth"));
        assertEquals(views + 1, frame.getChildCount());
        // Once the login moves on to its confirm step, the popup is taken out of the frame.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, "https://m.facebook.com/dialog/oauth/confirm"));
        assertEquals(views, frame.getChildCount());
    }

    @Test
    public void onlyTheLocalGameMayUseTheCameraOrMicrophone() throws Exception {
        start();
        List<String> answers = new ArrayList<String>();

        // The local file origin is granted and the remote site is denied, in that order.
        shadowOf(activity.gameWebView).getWebChromeClient().onPermissionRequest(request("file:///", answers));
        shadowOf(activity.gameWebView).getWebChromeClient().onPermissionRequest(request("https://example.com/", answers));

        assertEquals(Arrays.asList("grant", "deny"), answers);
    }

    @Test
    public void theChosenImageOrNewPhotoReachesThePageAndACancelGivesNothing() throws Exception {
        start();
        WebChromeClient chrome = shadowOf(activity.gameWebView).getWebChromeClient();
        final List<Uri[]> chosen = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.add(value);
            }
        };

        // First chooser: a picked content URI reaches the page unchanged.
        chrome.onShowFileChooser(activity.gameWebView, page, null);
        Uri picked = Uri.parse("content://media/external/images/media/12");
        answerChooser(Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, chosen.get(0));

        // Lets the app's scan of the new photo file get an answer.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A resolvable capture activity makes the chooser offer the camera.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The Pictures folder must exist for a photo file to be created in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        chrome.onShowFileChooser(activity.gameWebView, page, null);
        // OK with no data means the camera was used, so the page receives the file the app
        // prepared in Pictures.
        answerChooser(Activity.RESULT_OK, null);
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(photos[0].getPath(), chosen.get(1)[0].getPath());

        chrome.onShowFileChooser(activity.gameWebView, page, null);
        // A cancel still answers the page, with null. Three chooser calls give exactly three
        // answers, so none is lost or doubled.
        answerChooser(Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(2));
        assertEquals(3, chosen.size());
    }

    @Test
    public void theShortcutIsRequestedOnceAndNeverAgain() throws Exception {
        start();
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);

        // A second call asks for nothing new: the pinned shortcut is still the very same object.
        activity.createDesktopIcon();
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("CastleDefense", pinned.getId());
        activity.createDesktopIcon();

        assertSame(pinned, shortcuts.getPinnedShortcuts().get(0));
    }

    @Test
    public void thePermissionCheckAsksForWhatIsMissingOrShowsTheGame() throws Exception {
        start();
        String gameUrl = pageUrl();

        // Nothing is granted yet, so all five permissions are requested.
        activity.checkVerify();
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // The page is blanked first, so that the game URL showing up again can only come from the
        // grant.
        activity.gameWebView.loadUrl("about:blank");
        grant(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        idleUntil(() -> gameUrl.equals(pageUrl()));
        // With everything granted, checkVerify loads the game at once instead of asking again.
        activity.gameWebView.loadUrl("about:blank");
        activity.checkVerify();
        assertEquals(gameUrl, pageUrl());
    }

    private void answerChooser(int resultCode, Intent data) {
        // Checks that the screen started was the chooser's request before delivering the answer to
        // it.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILECHOOSER_RESULTCODE, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    }

    /** The host's media store, as far as Android 15 uses it: it scans the camera's file for an app of target 28. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A video-capture request from the given origin that records the app's answer as "grant" or
     * "deny".
     */
    private static PermissionRequest request(final String origin, final List<String> answers) {
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answers.add("grant");
            }

            @Override
            public void deny() {
                answers.add("deny");
            }
        };
    }
}
