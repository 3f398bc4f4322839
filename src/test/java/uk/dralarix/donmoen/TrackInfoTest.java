/*
 * Checks the track-info dialog of Radio267052. For stations, the dialog shows the statistics page
 * that ProxyServer serves at /7.html from the page field; when that page cannot be read, it shows
 * the station's own details. For a file item, the dialog shows the title that
 * ShadowMediaMetadataRetriever supplies for the item's URI. Each step sets page, opens the dialog
 * through the context menu or showDialog, then settles so the background fetch and the dialog
 * update finish before the fields are read.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins its lines with the platform separator, so the expected texts are built the
     * same way.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, so volatile makes each
     * request see the latest page.
     */
    private volatile String page;
    private Application app;
    private Radio267052 radio;

    @Before
    public void setUp() throws Exception {
        server = ProxyServer.start(exchange -> {
            // The body is built per request, so each showTrackInfo is answered with the page set
            // just before it.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(stats ? 200 : 404, stats ? body.length : -1);
            if (stats) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        app = RuntimeEnvironment.getApplication();
        ServiceDriver.install(app);
        radio = Robolectric.buildActivity(Radio267052.class).setup().get();
        // Lets the activity's start-up services and tasks finish before any test step begins.
        ServiceDriver.settle();
    }

    @After
    public void tearDown() {
        ProxyServer.stop(server);
    }

    /** Picks "Track info" in the context menu of the station at index. */
    private void showTrackInfo(int index) {
        // Robolectric's showDialog prepares a dialog only when it creates it: start afresh.
        radio.removeDialog(2);
        // RoboMenuItem(index) makes index the item id, which picks the station; setGroupId sets
        // the group the activity's handler checks.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        radio.onContextItemSelected(item);
        // Waits for the statistics request and the dialog update it triggers.
        ServiceDriver.settle();
    }

    private TextView field(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once when no dialog is showing, before the view lookup.
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void liveStationShowsItsStatisticsOrItsOwnDetailsWhenThePageFails() {
        // Six comma-separated values come first: 2 and 1 fill the current-listeners line, 5 the
        // peak, 100 the maximum, 128 the bitrate. Everything after the sixth comma is the song
        // title, commas included, with &amp; unescaped, so the title becomes "Amazing Grace, live
        // & loud" below the station name.
        page = "<html><body>2,1,5,100,1,128,Amazing Grace, live &amp; loud</body></html>";
        showTrackInfo(0);
        assertEquals("Worship Radio" + NL + NL + "Amazing Grace, live & loud", field(R.id.title_text).getText().toString());
        assertEquals(app.getString(R.string.metadata_status_online) + NL
                + app.getString(R.string.metadata_current_listeners, 2, 1) + NL
                + app.getString(R.string.metadata_peak_listeners, 5) + NL
                + app.getString(R.string.metadata_max_listeners, 100) + NL
                + app.getString(R.string.metadata_bitrate, 128), field(R.id.shoutcast_text).getText().toString());

        // A page without the value list hides the statistics, shows the description and keeps the
        // raw page in lastBadHtml.
        page = "<html><body>Server is down</body></html>";
        showTrackInfo(1);
        assertEquals("Praise FM", field(R.id.title_text).getText().toString());
        assertEquals(View.GONE, field(R.id.shoutcast_text).getVisibility());
        assertEquals("Praise music and news.", field(R.id.description_text).getText().toString());
        assertEquals(page, radio.lastBadHtml);

        // Counts as unreadable too: the station title stays alone and the page is kept.
        page = "<html><body>0,0,5,100,0,128,</body></html>";
        showTrackInfo(2);
        assertEquals("Hymns and Classics", field(R.id.title_text).getText().toString());
        assertEquals(page, radio.lastBadHtml);
    }

    @Test
    public void fileItemShowsTheTitleItsTagsGive() {
        // Registers a title tag for this exact URI, so a retriever given that data source returns
        // it.
        ShadowMediaMetadataRetriever.addMetadata("http://music.example.org/grace.mp3",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Amazing Grace");
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = "http://music.example.org/grace.mp3";
        builder.title = "Grace";
        // The dialog reads the pending item, so this must be set before showDialog.
        radio.pendingItem = builder.build();
        radio.showDialog(3);
        ServiceDriver.settle();
        // Item title, a blank line, then the tag title; a file item hides the description.
        assertEquals("Grace" + NL + NL + "Amazing Grace", field(R.id.title_text).getText().toString());
        assertEquals(View.GONE, field(R.id.description_text).getVisibility());
    }
}
