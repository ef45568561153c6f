package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.content.Context;

/**
 * One interstitial network: loads an ad ahead of time and shows it when the screen asks.
 */
public abstract class InterstitialHelperBase {
    /**
     * True from the moment an interstitial takes the screen until it is closed.
     */
    static boolean showing;

    protected abstract boolean loadAd(Activity activity);

    protected abstract boolean isLoaded(Context context);

    protected abstract boolean isAvailable();

    protected abstract boolean showAd(Activity activity);

    protected abstract void releaseAd();

    protected abstract int getAdType();

    public String getNetworkName() {
        return "";
    }

    protected void onPause(Activity activity) {
    }

    protected void onBeforeShow(Activity activity) {
        // An override must call super, or showing stays false while the ad covers the screen.
        showing = true;
    }

    static void onInterstitialClosed() {
        // Static, so shared by all helpers: closing any network's ad clears it.
        showing = false;
    }

    /**
     * A closed ad is used up: the helper lets it go so the next load starts a new request.
     */
    void notifyAdClosed() {
        releaseAd();
    }

    void notifyAdFailed() {
        // A failed ad is released like a closed one, so the next load starts a new request.
        releaseAd();
    }
}
