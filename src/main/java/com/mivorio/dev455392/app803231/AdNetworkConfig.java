package com.mivorio.dev455392.app803231;

import java.util.HashSet;
import java.util.Set;

/**
 * The ad networks this build may request ads from; AdLoader fills it from R.array.ad_networks.
 */
final class AdNetworkConfig {
    private static final AdNetworkConfig instance = new AdNetworkConfig();

    /**
     * Filled by AdLoader; as a HashSet, a name listed twice counts once and the order is lost.
     */
    final Set<String> networks = new HashSet<>();

    static AdNetworkConfig getInstance() {
        return instance;
    }

    boolean isEnabled(String network) {
        return networks.contains(network);
    }
}
