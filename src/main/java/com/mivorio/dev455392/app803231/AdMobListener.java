/*
 * Passes ad lifecycle callbacks for one AdMobInterstitialHelper back to it. On close or load
 * failure, it clears the helper's interstitialAd so a later load starts fresh, then reports the
 * event through the base class.
 */
package com.mivorio.dev455392.app803231;

import com.google.android.gms.ads.AdListener;

final class AdMobListener extends AdListener
{

AdMobListener(AdMobInterstitialHelper helper)
    {
    super();
    owner = helper;
    }

public final void onAdClosed()
    {
    owner.interstitialAd = null;
    InterstitialHelperBase.onInterstitialClosed();
    owner.notifyAdClosed();
    }

public final void onAdFailedToLoad(int errorCode)
    {
    "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(owner.unitId);
    // The ad is cleared before the failure is reported, so a reload started from that report
    // creates a new ad.
    owner.interstitialAd = null;
    owner.notifyAdFailed();
    }

public final void onAdLoaded()
    {
    "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(owner.unitId);
    }

public final void onAdOpened()
    {
    "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(owner.unitId);
    }

final AdMobInterstitialHelper owner;
}
