/*
 * Stand-in for the Audience Network SDK's RewardedVideoAd (no ad network can be had here): show() plays a test
 * video to its end, completed and then closed.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInAd {

    /**
     * The context and placement ID are ignored here, unlike the SDK, which loads the ad for that
     * placement.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void show() {
        final RewardedVideoAdListener viewer = (RewardedVideoAdListener) listener;
        play(new Runnable() {
            @Override
            public void run() {
                viewer.onLoggingImpression(RewardedVideoAd.this);
                viewer.onRewardedVideoCompleted();
            }
        }, new Runnable() {
            @Override
            public void run() {
                viewer.onRewardedVideoClosed();
            }
        });
    }
}
