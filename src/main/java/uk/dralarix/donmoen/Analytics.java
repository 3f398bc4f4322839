/*
 * Records each screen or user event as one info line in the system log, with its three parts
 * joined by slashes.
 */
package uk.dralarix.donmoen;

import android.util.Log;

/**
 * Stand-in for the analytics service: an event is written to the log and sent nowhere.
 */
public final class Analytics {

    static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
