/*
 * Drives the page's JavaScript bridge and the activity lifecycle, then reads the effect from
 * several places: the requested orientation, toasts, the loading dialog, logs, preferences, or the
 * last URL loaded into the game WebView. While AudienceNetworkAds.failLoading is set, ad loads
 * fail; adsLoadAgain clears it after every test so a failing test cannot carry it into the next
 * one. idle() runs the main looper, so that calls posted to the page have arrived before each
 * assertion.
 */
package io.cyriren.pa.castledefenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the page asks of the app through the Android bridge, and the app's lifecycle. */
public class PageBridgeTest extends StartedApp {

    @After
    public void adsLoadAgain() {
        AudienceNetworkAds.failLoading = false;
    }

    @Test
    public void thePageTurnsTheScreenShowsToastsAndTheSpinner() throws Exception {
        start();

        bridge().orientationChange("true");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The screen is forced to portrait, then a page load is finished. This shows that the
        // landscape choice the page made is applied again on each page load.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        shadowOf(activity.gameWebView).getWebViewClient().onPageFinished(activity.gameWebView, pageUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge().orientationChange("false");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        bridge().toastLong("Castle saved");
        assertEquals("Castle saved", ShadowToast.getTextOfLatestToast());
        bridge().toastShort("Wave 3");
        assertEquals("Wave 3", ShadowToast.getTextOfLatestToast());

        bridge().showLoadingProgress();
        assertTrue(activity.progressDialog.isShowing());
        bridge().hideLoadingProgress();
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void adsPlayAndEachOutcomeReachesThePage() throws Exception {
        start();

        bridge().showInterstitialAd();
        // While an interstitial is up, pausing the activity must leave the game's WebView running.
        controller.pause();
        assertFalse(shadowOf(activity.gameWebView).wasOnPauseCalled());
        // Idling lets the ad close, and its dismissal reaches the page.
        idle();
        assertEquals("javascript:onFBAdEvent('interstitial', 'onDismissed')", pageUrl());

        bridge().showVideoAd();
        // A single task is enough to deliver the completion event; idling the rest of the queue
        // then delivers onDismissed.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:onFBAdEvent('video', 'onVideoCompleted')", pageUrl());
        idle();
        assertEquals("javascript:onFBAdEvent('video', 'onDismissed')", pageUrl());

        // A second video request made while the first is still pending ends with onLoadFail on the
        // page.
        bridge().showVideoAd();
        bridge().showVideoAd();
        idle();
        assertEquals("javascript:onFBAdEvent('video', 'onLoadFail')", pageUrl());

        // While loads fail, the page receives onError.
        AudienceNetworkAds.failLoading = true;
        bridge().showInterstitialAd();
        idle();
        assertEquals("javascript:onFBAdEvent('interstitial', 'onError')", pageUrl());
        AudienceNetworkAds.failLoading = false;
        // Ten simulated seconds pass before the next request, which then plays and is dismissed
        // normally.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        bridge().showInterstitialAd();
        idle();
        assertEquals("javascript:onFBAdEvent('interstitial', 'onDismissed')", pageUrl());
    }

    @Test
    public void analyticsLogsTheAppOpenAndOnlyTheEventParametersThePageGave() throws Exception {
        start();

        // The empty, "undefined" and null parameters are left out, so only the category battle and
        // the value 3 are logged.
        bridge().gaSend("battle", "", "undefined", "3", null);

        List<String> logged = new ArrayList<String>();
        // The tag's entries are kept in order; app_open is logged by start itself.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged.add(item.msg);
        }
        assertEquals(Arrays.asList("event app_open", "event event eventCategory=battle eventValue=3"), logged);
    }

    @Test
    public void pageDataIsKeptAcrossARestartAndThePushTokenIsTheInstanceIds() throws Exception {
        start();
        bridge().saveData("stage", "7");
        // The page's key is stored under a web__ prefix in the pref file.
        assertEquals("7", activity.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("web__stage", null));
        // A key that was never saved returns the default the page passed in.
        assertEquals("none", bridge().getData("gold", "none"));

        start();

        assertEquals("7", bridge().getData("stage", "0"));
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), bridge().getPushToken());
    }

    @Test
    public void backAsksThePageToConfirmAndPauseResumeAndSavedStateReachTheGame() throws Exception {
        start();

        // Back does not close the app; it asks the page to show its exit popup, and answering
        // false keeps the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:showExitPopup()", pageUrl());
        bridge().exitPopupPrs(false);
        assertFalse(activity.isFinishing());

        // A pause reaches both the WebView and the page's own handler, and resume does the same.
        controller.pause();
        idle();
        assertTrue(shadowOf(activity.gameWebView).wasOnPauseCalled());
        assertEquals("javascript:onPauseWebview()", pageUrl());
        controller.resume();
        idle();
        assertTrue(shadowOf(activity.gameWebView).wasOnResumeCalled());
        assertEquals("javascript:onResumeWebview()", pageUrl());

        String gameUrl = "file://" + gameFile("/index.html") + "?env=real";
        // The game URL is saved, then the WebView moves to another page. Restoring the saved state
        // must bring the game URL back.
        shadowOf(activity.gameWebView).pushEntryToHistory(gameUrl);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        shadowOf(activity.gameWebView).pushEntryToHistory("file:///other.html");
        activity.onRestoreInstanceState(state);
        assertEquals(gameUrl, activity.gameWebView.getUrl());
    }
}
