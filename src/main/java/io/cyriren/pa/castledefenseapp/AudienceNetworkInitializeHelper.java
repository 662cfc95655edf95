/*
 * Repeated calls do nothing once the SDK reports itself initialized, so callers need not track
 * whether initialization already ran.
 */
package io.cyriren.pa.castledefenseapp;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

/**
 * Initializes the Audience Network SDK once, before the first ad is made.
 */
public class AudienceNetworkInitializeHelper {

    public static void initialize(Context context) {
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context);
        }
    }
}
