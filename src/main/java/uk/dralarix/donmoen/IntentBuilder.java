/*
 * Provides two static helpers that turn a link into the Uri an intent is built with: prepare
 * passes the link through unchanged, and parseIntentUri unwraps intent: links into the data Uri
 * they carry, leaving other links as they are.
 */
package uk.dralarix.donmoen;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links the web screens hand out into the data of the intents that open them.
 */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /**
     * The link an intent is made with. What the int that callers pass means is not told anywhere,
     * so it is not used.
     */
    public static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /**
     * What a link opens: for an intent: link (intent://host/path#Intent;scheme=https;end) the data
     * it names, for any other link the link itself.
     */
    public static Uri parseIntentUri(Uri uri) throws URISyntaxException {
        // The scheme is compared without regard to case, and a link with no scheme is returned as
        // it is.
        if (!"intent".equalsIgnoreCase(uri.getScheme()))
            return uri;
        // Intent.parseUri with URI_INTENT_SCHEME reads the #Intent;...;end fragment, and getData
        // gives the Uri built from its host, path and scheme; a link that carries no data is
        // rejected with URISyntaxException rather than returning null.
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null)
            throw new URISyntaxException(uri.toString(), "no data in intent link");
        return data;
    }
}
