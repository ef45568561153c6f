/*
 * Fills the interstitial helper contract with no ad network behind it. It is never available,
 * never loads or shows, never reports a loaded ad, and gives its type as InterstitialType.NONE.
 */
package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.content.Context;

public final class NoOpFullscreenHelper extends InterstitialHelperBase {

    /**
     * Returning false tells the caller that no load was started.
     */
    @Override
    protected final boolean loadAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded(Context context)
    {
        return false;
    }

    @Override
    protected final boolean isAvailable()
    {
        return false;
    }


    @Override
    protected final boolean showAd(Activity activity)
    {
        return false;
    }

    @Override
    protected final int getAdType() {
            return InterstitialType.NONE;
    }

	/**
	 * There is no ad to free, so this is empty.
	 */
	@Override
	protected final void releaseAd() {
	}
}
