package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fills a screen's ad container from the banner helpers and keeps one interstitial loaded for
 * the enabled networks, shown when the screen comes back.
 */
final class AdLoader {
    /**
     * Built on the first load and kept for the process; a null interstitials list means nothing is
     * set up yet.
     */
    private static List<BannerHelperBase> banners;
    private static List<InterstitialHelperBase> interstitials;
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout layout) {
        // Runs once, so the network names are added to the config only on the first load.
        if (interstitials == null) {
            Resources res = activity.getResources();
            Collections.addAll(AdNetworkConfig.getInstance().networks, res.getStringArray(R.array.ad_networks));
            // Tried in order; the first helper whose show returns true fills the layout and the
            // rest are skipped.
            banners = Arrays.<BannerHelperBase>asList(new NoOpBannerHelper(), new NoOpNativeHelper(),
                    new NoOpOverlayHelper(), new NoOpPanelHelper());
            interstitials = new ArrayList<>(Arrays.asList(
                    new AdMobInterstitialHelper(res.getString(R.string.admob_interstitial_unit_id)),
                    new NoOpInterstitialHelper(), new NoOpFullscreenHelper(), new NoOpVideoInterstitialHelper()));
        }
        // Held weakly so a finished screen can be collected; resume then finds null and shows
        // nothing.
        activityRef = new WeakReference<>(activity);
        if (layout != null) {
            for (BannerHelperBase banner : banners) {
                if (banner.show(activity, layout, 0)) {
                    break;
                }
            }
        }
        for (InterstitialHelperBase helper : interstitials) {
            if (helper.isAvailable() && !helper.isLoaded(activity)) {
                helper.loadAd(activity);
            }
        }
    }

    /**
     * Shows a loaded interstitial on the screen that loaded it last.
     */
    static void resume() {
        Activity activity = activityRef.get();
        if (activity == null || interstitials == null || InterstitialHelperBase.showing) {
            return;
        }
        for (InterstitialHelperBase helper : interstitials) {
            if (helper.isLoaded(activity) && helper.showAd(activity)) {
                return;
            }
        }
    }

    /**
     * The app asks for no consent, so ads are requested non-personalized.
     */
    static boolean hasPersonalizedConsent() {
        return false;
    }
}
