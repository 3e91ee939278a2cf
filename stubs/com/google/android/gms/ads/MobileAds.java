/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
 * calls. It serves no ad; every load fails with no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Nothing to initialise or configure: no ad is served. */
public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Empty here, where the real initialize starts the SDK.
     */
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
