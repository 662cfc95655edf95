/*
 * Stand-in for the Android host's launcher (no device here; Robolectric is the host). It starts the game-server
 * stand-in, launches MainActivity as a user would, grants the storage permission when asked, runs the main looper
 * until the game WebView has loaded, plays the WebView engine's page start and finish, and prints what the screen
 * showed on the way. Run by README's start command.
 */
package io.cyriren.pa.castledefenseapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import io.cyriren.pa.castledefenseapp.MainActivity;
import io.cyriren.pa.castledefenseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        GameServer.serve(GameServer.DEFAULT_ROOT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView game = activity.findViewById(R.id.gameWebView);
        show("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && !String.valueOf(shadowOf(game).getLastLoadedUrl()).startsWith("file://")) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.txt_title);
            show(title == null ? "loading spinner" : "dialog: " + title.getText() + " "
                    + ((TextView) dialog.findViewById(R.id.txt_percent)).getText() + " "
                    + ((TextView) dialog.findViewById(R.id.txt_filenum)).getText());
        }
        String url = shadowOf(game).getLastLoadedUrl();
        show("game WebView loads: " + url);

        shadowOf(game).getWebViewClient().onPageStarted(game, url, null);
        shadowOf(game).getWebViewClient().onPageFinished(game, url);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        show("game WebView " + (game.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", splash "
                + (activity.findViewById(R.id.imageView).getVisibility() == View.VISIBLE ? "visible" : "gone"));
        if (ShadowToast.getTextOfLatestToast() != null) {
            show("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show(String line) {
        System.out.println("[screen] " + line);
    }
}
