/*
 * Holds the one placement value that screens pass when they ask for a banner ad.
 */
package uk.dralarix.donmoen;

/**
 * Stand-in for the ad service's configuration: ads are not rebuilt, only the placement names the
 * screens pass remain.
 */
public final class AdConfig {

    public enum Placement { DEFAULT }

    private AdConfig() {
    }
}
