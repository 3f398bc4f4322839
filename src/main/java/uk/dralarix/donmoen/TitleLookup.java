/*
 * Any positive source id is used as a string resource as given. Zero or a negative id, such as -1
 * for none, falls back to app_name.
 */
package uk.dralarix.donmoen;

import android.content.Context;

/**
 * The name of what is being listened to, for share texts: the string a source id names, or the
 * app's name when there is none (-1).
 */
public final class TitleLookup {

    private TitleLookup() {
    }

    public static String getTitle(Context context, int sourceId) {
        return context.getString(sourceId > 0 ? sourceId : R.string.app_name);
    }
}
