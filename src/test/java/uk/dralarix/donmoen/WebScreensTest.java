/*
 * Exercises the three web screens through the shadows of their WebView and Activity. start builds
 * a screen, optionally with a page extra, and idles the main looper so its first loadUrl has run.
 * follow then feeds URLs to the screen's WebViewClient and pops the activity it started. Most
 * tests loop over every screen, so a behaviour must hold for all three; state that outlives one
 * screen, such as ShadowDialog's latest dialog, is reset inside the loop.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The three web screens: content on create, links by scheme, the retry dialog, refresh, back,
 * downloads and the location prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Extra key that start and andromo: links use to name a page within a screen's asset folder.
     */
    private static final String PAGE = "uk.dralarix.donmoen.NAVIGATION_PAGE";

    @SuppressWarnings("unchecked")
    private static final Class<? extends AndromoActivity>[] SCREENS =
            new Class[] { Html162034.class, Facebook70347.class, Facebook70348.class };

    private static <T extends Activity> T start(Class<T> screen, String page) {
        Intent intent = new Intent();
        // A null page leaves the extra out, so the screen loads its default content.
        if (page != null)
            intent.putExtra(PAGE, page);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs work that setup posted, so the first load has happened before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        // All three screens use the same WebView id, which lets one helper serve them all.
        return activity.findViewById(R.id.webView1);
    }

    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Sends a link through the screen's WebViewClient; returns the intent it started, if any. */
    private static Intent follow(Activity activity, String url, boolean staysInWebView) {
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // A true result means the screen handled the link itself and the WebView does not load it;
        // the URL is the failure message, so a failing link is named.
        assertEquals(url, !staysInWebView, client.shouldOverrideUrlLoading(webView(activity), url));
        // Popping the started activity means each follow sees only the intent its own link
        // started, or null if none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachScreenLoadsItsContentOrTheGivenPage() {
        assertEquals("file:///android_asset/Html162034/index.html", loaded(start(Html162034.class, null)));
        assertEquals("https://www.donmoen.com/", loaded(start(Facebook70347.class, null)));
        assertEquals("https://www.facebook.com/donmoen", loaded(start(Facebook70348.class, null)));

        assertEquals("file:///android_asset/Html162034/about.html", loaded(start(Html162034.class, "/about.html")));
        assertEquals("file:///android_asset/Facebook70347/a.html", loaded(start(Facebook70347.class, "/a.html")));
        assertEquals("file:///android_asset/Facebook70348/a.html", loaded(start(Facebook70348.class, "/a.html")));
        // A page that climbs out of the asset folder is refused: the site loads instead.
        assertEquals("https://www.facebook.com/donmoen", loaded(start(Facebook70348.class, "/../../databases/x")));
    }

    @Test
    public void linksGoWhereTheCodeSendsThem() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity activity = start(screen, null);

            // Spaces, parentheses and hyphens are stripped from the number: "+44 (20) 7946-0958"
            // dials "+442079460958".
            Intent dial = follow(activity, "tel:+44 (20) 7946-0958", false);
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("+442079460958", dial.getData().getSchemeSpecificPart());
            // These schemes leave as ACTION_VIEW with the URL passed on unchanged.
            for (String url : new String[] { "mailto:a@b.uk", "geo:0,0?q=Nashville", "market://details?id=x", "vnd.youtube:abc" }) {
                Intent view = follow(activity, url, false);
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(url, view.getDataString());
            }

            // The host names the screen and the path becomes its page extra: this link starts
            // Html162034 with "/about.html".
            Intent entry = follow(activity, "andromo://Html162034/about.html", false);
            assertEquals(Html162034.class.getName(), entry.getComponent().getClassName());
            assertEquals("/about.html", entry.getStringExtra(PAGE));
            // A link to no entry of the app starts nothing.
            assertNull(follow(activity, "andromo://NoSuchScreen", false));

            // Web links stay in the WebView: not overridden and nothing started.
            assertNull(follow(activity, "https://www.donmoen.com/tour", true));
        }
    }

    @Test
    public void smsLinksAndOtherSchemesByExternalHandling() {
        // The website screens keep external handling off: sms gets a send-to intent with its body.
        for (Class<? extends AndromoActivity> screen : new Class[] { Facebook70347.class, Facebook70348.class }) {
            // The "+" is percent-encoded in the data as %2B, and the body query is decoded into
            // the sms_body extra: "Hi%20there" becomes "Hi there".
            Intent sms = follow(start(screen, null), "sms:+447700900123?body=Hi%20there", false);
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("sms:%2B447700900123", sms.getDataString());
            assertEquals("Hi there", sms.getStringExtra("sms_body"));
        }

        // Html162034 has it on: sms and intent: links go through parseIntentUri and openUrl.
        Html162034 html = start(Html162034.class, null);
        Intent sms = follow(html, "sms:+447700900123", false);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+447700900123", sms.getDataString());
        Intent site = follow(html, "intent://www.donmoen.com/#Intent;scheme=https;end", false);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.donmoen.com/", site.getDataString());
    }

    @Test
    public void anErrorOnTheCurrentPageOffersRetryAndRefreshReloadsIt() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = webView(activity);
            WebViewClient client = shadowOf(view).getWebViewClient();
            String page = "https://www.donmoen.com/news";
            // Makes this URL the current page; only errors for it count.
            client.onPageStarted(view, page, null);

            // An error for another URL (a sub-resource) is ignored.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", "https://cdn.example/x.png");
            assertNull(ShadowDialog.getLatestDialog());
            // An error for the current page loads about:blank first.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "", page);
            assertEquals("about:blank", loaded(activity));
            // The retry dialog appears only once the blank page has started.
            client.onPageStarted(view, "about:blank", null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Retry reloads the failed page once the looper has run the click.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, loaded(activity));

            // Set directly on the view, without an onPageStarted, so refresh must still bring back
            // the news page rather than the blank one.
            view.loadUrl("about:blank");
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
            assertEquals(page, loaded(activity));
            // Clears the latest dialog, so the next screen's check that an ignored error shows
            // none is not fooled by this one's dialog.
            ShadowDialog.reset();
        }
    }

    @Test
    public void backStepsThroughHistoryAndDownloadsGoToAViewer() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = webView(activity);
            // With history available, the back key is consumed and steps back exactly once.
            shadowOf(view).setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(view).getGoBackInvocations());

            // The arguments are the URL, an empty user agent and content disposition, the MIME
            // type and a length of 10; the screen opens a viewer intent carrying that type.
            shadowOf(view).getDownloadListener().onDownloadStart("https://www.donmoen.com/a.mp3", "", "", "audio/mpeg", 10);
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("audio/mpeg", download.getType());
        }
    }

    @Test
    public void backStillWorksAfterThePageRendererDies() {
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            Activity activity = start(screen, null);
            WebView view = webView(activity);
            // A null detail is passed on purpose; the test passes as long as the back key
            // afterwards throws nothing.
            shadowOf(view).getWebViewClient().onRenderProcessGone(view, null);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void theLocationPromptIsAnsweredFromThePermissionResult() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                // Records each allow answer, so the list shows both how often and how the page was
                // answered.
                answers.add(allow);
            }
        };
        for (Class<? extends AndromoActivity> screen : SCREENS) {
            // Geolocation is off as configured: the page is refused without asking.
            answers.clear();
            shadowOf(webView(start(screen, null))).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a", callback);
            // Refused at once with a single false answer.
            assertEquals(List.of(false), answers);

            // Switched on, the page waits for the answer the user gives the system prompt.
            java.lang.reflect.Field enabled = screen.getDeclaredField("geolocationEnabled");
            enabled.setAccessible(true);
            // -1 and 0 are PackageManager's denied and granted values. The result sends the first
            // permission as granted and the second as the value under test, so the page is allowed
            // only when that second one is granted too: -1 gives false, 0 gives true.
            for (int result : new int[] { -1, 0 }) {
                answers.clear();
                Activity activity = start(screen, null);
                enabled.setBoolean(activity, true);
                shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a", callback);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertEquals(1, request.requestCode);
                // No answer before the permission result arrives.
                assertTrue(answers.isEmpty());
                activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { 0, result });
                assertEquals(List.of(result == 0), answers);
            }
        }
    }
}
