/*
 * Supplies a video interstitial helper with no network. It is never available, never loaded,
 * refuses load and show by returning false, and reports InterstitialType.NONE as its type.
 */
package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.content.Context;

public final class NoOpVideoInterstitialHelper extends InterstitialHelperBase {

        @Override
        protected final boolean loadAd(Activity activity)
        {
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


        /**
         * Any call returns false, so callers see the video ad as not shown.
         */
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
	     * No ad object exists, so there is nothing to release.
	     */
	    @Override
	protected final void releaseAd() {
	    }
}
