/*
 * Stand-in part shared by the Audience Network ads: loading a test ad and playing it, with every listener call
 * going through the main looper as the real SDK's do.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class StandInAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    AdListener listener;
    private boolean loaded = false;

    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !AudienceNetworkAds.failLoading;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(StandInAd.this);
                } else {
                    listener.onError(StandInAd.this, new AdError("No fill"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Always false, so a loaded ad never expires here, while the SDK's turns true once an ad has
     * gone stale.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    /** Uses up the loaded ad and runs what its viewer does, a main-looper task a step. */
    void play(Runnable... steps) {
        loaded = false;
        for (Runnable step : steps) {
            mainHandler.post(step);
        }
    }
}
