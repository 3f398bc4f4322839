/*
 * Reads the stored playback mode by its enum constant name, and falls back to STREAM when nothing
 * has been stored under PLAYBACK_MODE.
 */
package uk.dralarix.donmoen;

import android.content.Context;

/**
 * The listener's audio settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences(context.getPackageName() + "_preferences", 0)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // A stored string that is not exactly a PlaybackMode constant name makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
