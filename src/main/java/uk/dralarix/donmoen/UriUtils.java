/*
 * Classifies links by scheme and produces shortened display text and dialable tel links.
 */
package uk.dralarix.donmoen;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of links the web screens meet apart and gives their display and dialer forms.
 */
public final class UriUtils {

    /** Display forms longer than this are cut short. */
    static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** The app's own links use the "andromo" scheme, e.g. andromo://Html162034/about.html. */
    public static boolean isInternalLink(Uri uri) {
        // equalsIgnoreCase returns false for a null scheme, as on a relative link, so such links
        // are not internal.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** http and https links, which a WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link as a reader sees it, with escaped characters decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a display form to MAX_DISPLAY_LENGTH characters, ending it with "...". */
    public static String formatForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH)
            return text;
        // Keeps 37 characters and adds the three dots, so any result is at most 40 long. A
        // 41-character link becomes its first 37 characters plus "...".
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** A tel link with the separators (spaces, dashes, brackets, dots) taken out of the number. */
    public static Uri toDialUri(Uri uri) {
        // The scheme-specific part is the number after "tel:". For example, "12-34 56" becomes
        // "123456" before fromParts rebuilds the link.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
