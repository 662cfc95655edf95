package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import io.cyriren.pa.castledefenseapp.host.GameServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Starts the app as the host does, against the game-server stand-in, and reads what reaches the game page. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    /**
     * JUnit gives each test a new empty folder here and deletes it after the test.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    /**
     * Both fields are null until start() sets them.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * serve sets the root on every call but starts the server only once, so this undoes any other
     * folder an earlier test served.
     */
    @Before
    public void serveDefaultGame() throws Exception {
        GameServer.serve(GameServer.DEFAULT_ROOT);
    }

    /** Launches MainActivity, grants storage when it is asked for, and waits until the game WebView has loaded. */
    MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume, so a permission request
        // made at launch is already recorded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Null when the activity asked for nothing, for example when the permission was already
        // granted, so grant is skipped.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // String.valueOf turns a null URL, when there is no WebView or nothing loaded yet, into
        // "null", so the check is false instead of throwing.
        idleUntil(() -> String.valueOf(pageUrl()).startsWith("file://"));
        return activity;
    }

    /** Answers the app's permission request as the system does when the user allows it. */
    void grant(String... permissions) {
        // The grant is recorded first so that the app's own permission checks pass once it handles
        // the result.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The request shows up as an activity started for result; handing its own intent back with
        // these extras reaches onRequestPermissionsResult under the original request code. With no
        // pending request the intent lookup gives null and this throws. One name gives results
        // {PERMISSION_GRANTED}.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // The sleep lets background threads, such as downloads, make progress between passes over
        // the main looper.
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more, so one met just at the deadline still passes.
        assertTrue("the app did not get there in time", condition.call());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last URL the game WebView loaded: the page, or a javascript: call to it. */
    String pageUrl() {
        return activity.gameWebView == null ? null : shadowOf(activity.gameWebView).getLastLoadedUrl();
    }

    MainActivity.WebViewInterface bridge() {
        return (MainActivity.WebViewInterface) shadowOf(activity.gameWebView).getJavascriptInterface("Android");
    }

    static File gameFile(String path) {
        // The path is appended as it is and needs its leading slash: "/index.html" gives
        // .castle_defense/index.html under external storage, while "index.html" would give
        // .castle_defenseindex.html.
        return new File(Environment.getExternalStorageDirectory(), ".castle_defense" + path);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File file, String text) throws Exception {
        // Missing parent folders are created first; Files.write then creates the file or truncates
        // an existing one.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
