/*
 * Gathers the static intent builders the screens call: mail, web and the app's own entries are
 * started directly, with a toast when no app can take a mail or web intent, while share and sms
 * intents are only built and returned for the caller to start. openInternalLink maps an
 * andromo-style link onto an entry class of the calling screen's list and starts it with the
 * link's path as the page.
 */
package uk.dralarix.donmoen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Builds and sends the intents that leave the app: mail, share, sms and web links, and opens the
 * app's own links.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        // ACTION_SENDTO with a bare mailto: Uri offers only mail apps; the address, subject and
        // text go in as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no mail app installed, the user gets a short toast instead of a crash.
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    public static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The plain-text type lets any text-sharing app accept it, with the app name as subject
        // and share_text as the body.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return intent;
    }

    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the app entry that an internal link names by its host, handing its path on as the
     * page to show: andromo://Html162034/about.html opens Html162034 at /about.html. Returns false
     * when the link names no entry of the screen's list or the entry can't be opened.
     */
    public static boolean openInternalLink(AndromoActivity activity, Uri uri) {
        String entry = uri.getHost();
        // Only hosts listed in the screen's getActivityClassNames are opened, so a link cannot
        // start an arbitrary class of the package.
        if (entry == null || !Arrays.asList(activity.getActivityClassNames()).contains(entry))
            return false;
        try {
            Class<?> entryClass = Class.forName(activity.getPackageName() + '.' + entry);
            // Email32188 is not started as an activity; its runIntent is called with the screen.
            if (entryClass == Email32188.class) {
                new Email32188().runIntent(activity);
                return true;
            }
            // asSubclass throws ClassCastException for a listed class that is not an Activity,
            // which the catch below turns into false.
            Intent intent = new Intent(activity, entryClass.asSubclass(Activity.class));
            String page = uri.getPath();
            // A path of "/" or nothing is not passed, so the entry opens at its default page;
            // /about.html is passed on whole, leading slash included.
            if (page != null && page.length() > 1)
                intent.putExtra("uk.dralarix.donmoen.NAVIGATION_PAGE", page);
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ClassCastException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * A send-to intent for an sms or smsto link; a body given as ?body=... becomes the message
     * text.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // For sms:12345?body=hi%20there the encoded part is "12345?body=hi%20there"; the query is
        // split off and body reads back decoded as "hi there".
        String recipients = uri.getEncodedSchemeSpecificPart();
        String body = null;
        int query = recipients.indexOf('?');
        if (query >= 0) {
            // Parsing only the "?body=..." tail gives a relative Uri whose query parameter can be
            // read.
            body = Uri.parse(recipients.substring(query)).getQueryParameter("body");
            recipients = recipients.substring(0, query);
        }
        // The recipients are decoded first because fromParts encodes the part itself, so the
        // number is not encoded twice.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipients), null));
        if (body != null)
            intent.putExtra("sms_body", body);
        return intent;
    }
}
