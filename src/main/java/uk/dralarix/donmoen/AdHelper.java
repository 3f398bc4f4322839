/*
 * Every ad call from a screen ends in hiding the layout it was given, so no ad is requested and
 * refresh does nothing.
 */
package uk.dralarix.donmoen;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not rebuilt, so no ad is requested or shown and the ad
 * layouts stay empty and hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void setupBannerAd(Activity activity, LinearLayout layout, AdConfig.Placement placement, boolean top) {
        hide(layout);
    }

    public static void setupContentAd(Activity activity, LinearLayout layout) {
        hide(layout);
    }

    public static void refresh() {
    }

    /**
     * A null layout is skipped, so screens without an ad area can still call either setup method.
     */
    private static void hide(LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }
}
