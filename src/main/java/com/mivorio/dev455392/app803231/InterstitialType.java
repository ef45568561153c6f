package com.mivorio.dev455392.app803231;

/**
 * Ad type codes that the interstitial helpers report.
 */
final class InterstitialType {
    /**
     * Values returned by getAdType.
     */
    static final int NONE = 0;
    static final int ADMOB = 1;

    private InterstitialType() {
    }
}
