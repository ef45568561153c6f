/*
 * Checks the interstitial helper against the shared ad network configuration under Robolectric.
 * With no network enabled, a load leaves no ad and nothing can be shown. With "admob" enabled, the
 * ad is loaded only after the main looper runs; it can then be shown once, and afterwards the ad
 * and the shared showing flag are cleared.
 */
package com.mivorio.dev455392.app803231;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialHelperTest {
    @After
    public void tearDown() {
        // The configuration is a process-wide singleton, so a network added by one test would
        // still enable loading in the next one.
        AdNetworkConfig.getInstance().networks.clear();
    }

    @Test
    public void noRequestWhileTheNetworkIsDisabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");

        helper.loadAd(activity);
        // Runs whatever the load posted to the main thread, so the null ad asserted next reflects
        // a finished attempt rather than one still pending.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(helper.interstitialAd);
        assertFalse(helper.showAd(activity));
    }

    @Test
    public void loadedAdIsShownOnceAndClearedOnClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdNetworkConfig.getInstance().networks.add("admob");
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("unit");

        helper.loadAd(activity);
        // The ad arrives through the main looper, so right after loadAd nothing is loaded yet.
        assertFalse(helper.isLoaded(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isLoaded(activity));

        assertTrue(helper.showAd(activity));
        assertTrue(InterstitialHelperBase.showing);
        // The assertions after this idle rely on the shown ad having closed once the posted
        // callbacks ran; that close is what empties the ad and resets the shared flag.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(helper.interstitialAd);
        assertFalse(InterstitialHelperBase.showing);
        assertFalse(helper.showAd(activity));
    }
}
