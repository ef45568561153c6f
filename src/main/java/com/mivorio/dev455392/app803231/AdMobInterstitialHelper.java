/*
 * Loads and shows one Google Mobile Ads interstitial for the unit id given at construction,
 * through the shared interstitial base class. loadAd builds a request with fixed test devices and,
 * when personalized consent is missing, a non-personalized flag, then creates a new InterstitialAd
 * wired to an AdMobListener. showAd displays that ad only once it reports loaded. The
 * interstitialAd field is shared with the listener, which clears it when the ad closes or fails to
 * load so the next loadAd starts over.
 */
package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase
{
    String unitId;
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String unitId)
        {
        this.unitId = unitId;
        }

    /**
     * Adds the ids in list order to the builder and returns it; a null builder or an empty list
     * leaves it unchanged. With a non-null builder, devices must not be null, because isEmpty is
     * called on it.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> devices)
        {
        if(builder != null && !devices.isEmpty())
            {
            for(int i = 0; i < devices.size(); i++)
                {
                builder.addTestDevice(devices.get(i));
                }
            }
        return builder;
        }

    @Override
    public final String getNetworkName()

        {
        return "admob";
        }

    @Override
    protected final boolean loadAd(Activity activity)
        {
        // A load is skipped when the network is disabled or a previous ad is still loading, yet
        // the method returns true either way, so callers cannot tell a skipped load from a started
        // one.
        if(activity != null && isAvailable())
            if(interstitialAd == null || !interstitialAd.isLoading())
                {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                builder = addTestDevices(builder, Arrays.asList(new String[]{
                    "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92", 
                    "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"
                }));
                // comma-separated list of extra test devices
                String extraDevices = "";
                if(!extraDevices.isEmpty())
                    builder = addTestDevices(builder, !extraDevices.isEmpty() ? Arrays.asList(extraDevices.split("\\s*,\\s*")) : new ArrayList<String>());
                // Without personalized consent, the AdMobAdapter extras carry npa set to 1, which
                // requests non-personalized ads.
                if(!AdLoader.hasPersonalizedConsent())
                    {
                    Bundle bundle = new Bundle();
                    bundle.putString("npa", "1");
                    builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, bundle);
                    }
                AdRequest adrequest = builder.build();
                // Each load replaces the field with a new ad built on the application context, so
                // the listener and isLoaded refer to the latest request.
                interstitialAd = new InterstitialAd(activity.getApplicationContext());
                interstitialAd.setAdUnitId(unitId);
                interstitialAd.setAdListener(new AdMobListener(this));
                interstitialAd.loadAd(adrequest);
                }
        return true;
        }

    @Override
    protected final boolean isLoaded(Context context)
        {
        return interstitialAd != null && interstitialAd.isLoaded();
        }

    @Override
    protected final boolean isAvailable()
        {
        return AdNetworkConfig.getInstance().isEnabled("admob");
        }

    /**
     * No pause handling is needed for this network.
     */
    @Override
    protected final void onPause(Activity activity)
        {
	    }

    @Override
    protected final void releaseAd()
        {
        // Only the reference is dropped; a later loadAd then builds a new ad.
        if(interstitialAd != null)
            interstitialAd = null;
        }

    @Override
    protected final boolean showAd(Activity activity)
        {
        if(isAvailable())
            {
            (new StringBuilder("showInterstitial - AdMob unitID")).append(unitId);
            // Only a fully loaded ad is shown, and onBeforeShow runs before show so the base class
            // acts first; otherwise false is returned.
            if(interstitialAd != null && interstitialAd.isLoaded())
                {
                onBeforeShow(activity);
                interstitialAd.show();
                return true;
                }
            }
        return false;
        }
    

    @Override
	protected final int getAdType() {
		return InterstitialType.ADMOB;
	}

	}
