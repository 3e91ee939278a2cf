/*
 * Keeps one interstitial ad in a static field that both calls share. loadAd replaces it with a
 * fresh ad on every call and starts that ad's request. showAd later shows whichever ad was created
 * last, but only once it has loaded. A showAd before any loadAd finds the field null and does
 * nothing.
 */
package com.dornetec.brokenscreenprank.util;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Collections;
import java.util.List;

/**
 * Loads the interstitial ad that the menu waits for and that the settings screen shows
 */
public class InterstitialManager {

    // The ads SDK's sample interstitial unit
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Null until the first loadAd. Each later load replaces it, so showAd only ever sees the
     * newest request and never an older ad that may have loaded.
     */
    private static InterstitialAd mInterstitialAd;

    // No device is registered to receive test ads
    public static List<String> getTestDeviceIds() {
        return Collections.emptyList();
    }

    /**
     * Requests a new interstitial. The listener hears whether it loaded or failed.
     */
    public static void loadAd(Activity activity, AdListener listener) {
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        mInterstitialAd.setAdListener(listener);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial when allowed and already loaded; otherwise does nothing.
     */
    public static void showAd(boolean allowed) {
        if (allowed && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
