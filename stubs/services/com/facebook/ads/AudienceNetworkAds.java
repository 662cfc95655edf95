/*
 * Stand-in for the Audience Network SDK's entry point (no ad network can be had here). Ads load a test ad at once;
 * a test sets failLoading to make every load end in onError instead.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static boolean failLoading = false;

    private static boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
