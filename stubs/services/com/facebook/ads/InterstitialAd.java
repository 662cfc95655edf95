/*
 * Stand-in for the Audience Network SDK's InterstitialAd (no ad network can be had here): show() plays a test ad,
 * displayed and then dismissed.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd {

    /**
     * The context and placement ID are ignored, so every placement gets the same test ad, unlike
     * the SDK, which loads by placement.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        final InterstitialAdListener viewer = (InterstitialAdListener) listener;
        play(new Runnable() {
            @Override
            public void run() {
                viewer.onInterstitialDisplayed(InterstitialAd.this);
                viewer.onLoggingImpression(InterstitialAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                viewer.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
