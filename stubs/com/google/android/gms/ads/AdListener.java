/*
 * Stand-in for the ad SDK's AdListener (the real SDK is not served here).
 */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdListener, this stub has no onAdClicked, onAdImpression or onAdLeftApplication
 * to override.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
