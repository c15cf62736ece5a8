package com.mivorio.dev137436.app216468;

/**
 * Stand-in for the ad network's configuration: an ad network is not rebuilt here.
 */
final class AdConfig {
    enum AdSlots {
        CONTENT
    }

    private AdConfig() {
    }
}
