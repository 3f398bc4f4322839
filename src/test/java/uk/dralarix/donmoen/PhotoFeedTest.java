/*
 * Tests the photo feed screen and the photo detail screen under Robolectric against a local HTTP
 * server. Each test gets a fresh server from startServer. Its handler answers the path /feed.rss
 * with the current feed string and feedStatus, and answers every other path with the PNG stub,
 * counting only the feed hits. The tests change feed and feedStatus between user actions. They
 * call ServiceDriver.settle after each action and before asserting on its result. The detail tests
 * launch from detailIntent, which turns all three photo options on or off together.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The photo feed: Flickr10036 loading and refreshing its feed from a local server reached through
 * the JVM's proxy settings, RssFeedSource's image tags, and the photo detail screen's options.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFeedTest {

    /**
     * Every request reaches the local server through the proxy properties, so this host name never
     * has to resolve.
     */
    private static final String HOST = "http://photos.example.org";
    /**
     * Read once at class load, relative to the working directory; if the file is missing, class
     * initialisation fails with IllegalStateException.
     */
    private static final byte[] PNG = read("stubs/photos/Sunset.png");

    private HttpServer server;
    /**
     * Incremented on the server's handler thread and read on the test thread, so it is atomic; it
     * counts only requests for /feed.rss.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because the test thread writes these and the handler thread reads them; each test
     * assigns feed before it builds an activity.
     */
    private volatile int feedStatus = 200;
    private volatile String feed;

    @Before
    public void startServer() throws Exception {
        ServiceDriver.install(RuntimeEnvironment.getApplication());
        server = ProxyServer.start(exchange -> {
            // The path must match exactly; any other path, including image URLs, gets the PNG
            // bytes.
            boolean isFeed = exchange.getRequestURI().getPath().equals("/feed.rss");
            // The body is built before the headers because sendResponseHeaders needs its exact
            // length.
            byte[] body = isFeed ? feed.getBytes("UTF-8") : PNG;
            if (isFeed)
                feedRequests.incrementAndGet();
            // Only feed responses take feedStatus, so images still get 200 while a test makes the
            // feed fail with 500.
            exchange.sendResponseHeaders(isFeed ? feedStatus : 200, body.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        // Clears the proxy properties too, so no later test inherits a port that is no longer
        // served.
        ProxyServer.stop(server);
    }

    /**
     * Declares the media namespace used by the media:thumbnail and media:content elements in RED
     * and BLUE.
     */
    private static String rss(String... items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
                + "<title>Photos</title>" + String.join("", items) + "</channel></rss>";
    }

    private static String item(String title, String image) {
        return "<item><title>" + title + "</title><link>" + HOST + "/" + title + "</link>"
                + "<description>About &lt;b&gt;" + title + "&lt;/b&gt;</description>"
                + "<pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate>" + image + "</item>";
    }

    /**
     * The three items cover each image source: RED has both content and a thumbnail, GREEN only an
     * enclosure, BLUE only a thumbnail.
     */
    private static final String RED = item("Red", "<media:thumbnail url=\"" + HOST + "/red-small.png\"/>"
            + "<media:content url=\"" + HOST + "/red.png\" type=\"image/png\" medium=\"image\"/>");
    private static final String GREEN = item("Green", "<enclosure url=\"" + HOST + "/green.png\" length=\"9\" type=\"image/png\"/>");
    private static final String BLUE = item("Blue", "<media:thumbnail url=\"" + HOST + "/blue.png\"/>");

    @Test
    public void feedLoadsRefreshesAndOpensAPhoto() throws Exception {
        feed = rss(RED, GREEN, BLUE);
        Flickr10036 activity = Robolectric.buildActivity(Flickr10036.class).setup().get();
        ServiceDriver.settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Three items in the feed give three rows.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Red", ((TextView) recycler.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        // The image comes from media:content before media:thumbnail, else enclosure, else thumbnail.
        List<FeedSource.Item> items = activity.items;
        // RED yields red.png, not red-small.png, so media:content wins over the thumbnail.
        assertEquals(Arrays.asList(HOST + "/red.png", HOST + "/green.png", HOST + "/blue.png"),
                Arrays.asList(items.get(0).imageUrl, items.get(1).imageUrl, items.get(2).imageUrl));
        assertEquals(HOST + "/Red", items.get(0).link);
        assertEquals("About <b>Red</b>", items.get(0).description);
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", items.get(0).date);

        // Pull-to-refresh loads the feed again.
        feed = rss(GREEN, BLUE);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Reads the private mListener field by reflection and calls its onRefresh directly, the
        // call a pull gesture would make; this depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ServiceDriver.settle();
        // Two requests: one from the first load, one from this refresh.
        assertEquals(2, feedRequests.get());
        assertEquals(2, recycler.getAdapter().getItemCount());
        // The spinner must be switched off once the reload completes.
        assertFalse(swipe.isRefreshing());

        // So does the refresh item.
        feed = rss(BLUE);
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        ServiceDriver.settle();
        assertEquals(3, feedRequests.get());
        assertEquals(1, recycler.getAdapter().getItemCount());

        // A tapped photo opens the detail screen with the item and the three options.
        recycler.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSPhotoContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Blue", ((FeedSource.Item) detail.getSerializableExtra(RSSPhotoContentActivity.EXTRA_ITEM)).title);
        // Defaulting to false means a missing extra fails the same way as a false one.
        for (String option : new String[] { "PHOTO_WALLPAPER", "PHOTO_DOWNLOAD", "PHOTO_TEXT" })
            assertTrue(option, detail.getBooleanExtra(option, false));
    }

    @Test
    public void failingFeedKeepsTheListAndSaysSo() throws Exception {
        feed = rss(RED, GREEN);
        Flickr10036 activity = Robolectric.buildActivity(Flickr10036.class).setup().get();
        ServiceDriver.settle();
        feedStatus = 500;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        ServiceDriver.settle();
        // The 500 response leaves the two rows from the first load in place.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.feed_load_failed), ShadowToast.getTextOfLatestToast());

        // A body that is no feed fails the same way.
        feedStatus = 200;
        feed = "not a feed";
        // Cleared so the toast checked next can only come from this second refresh.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        ServiceDriver.settle();
        // Checks the item list itself, not just the adapter.
        assertEquals(2, activity.items.size());
        assertEquals(activity.getString(R.string.feed_load_failed), ShadowToast.getTextOfLatestToast());
    }

    private static Intent detailIntent(boolean options) {
        FeedSource.Item item = new FeedSource.Item();
        item.title = "Sunset";
        // Contains inline markup; the screen must show it as plain text without tags.
        item.description = "An <i>orange</i> sky";
        // Not /feed.rss, so the server answers it with the PNG stub.
        item.imageUrl = HOST + "/photos/Sunset.png";
        return new Intent(RuntimeEnvironment.getApplication(), RSSPhotoContentActivity.class)
                .putExtra(RSSPhotoContentActivity.EXTRA_ITEM, item)
                .putExtra(RSSPhotoContentActivity.EXTRA_HOME_INTENT, new Intent("home"))
                .putExtra("PHOTO_WALLPAPER", options).putExtra("PHOTO_DOWNLOAD", options).putExtra("PHOTO_TEXT", options);
    }

    @Test
    public void detailScreenSetsWallpaperAndDownloads() throws Exception {
        RSSPhotoContentActivity activity = Robolectric.buildActivity(RSSPhotoContentActivity.class, detailIntent(true)).setup().get();
        assertEquals("An orange sky", ((TextView) activity.findViewById(R.id.description_text)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.set_wallpaper).isVisible() && menu.findItem(R.id.download).isVisible());

        shadowOf(activity).clickMenuItem(R.id.set_wallpaper);
        ServiceDriver.settle();
        // The shadow WallpaperManager keeps the bitmap set for FLAG_SYSTEM, so non-null means the
        // wallpaper was applied.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(activity.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.download);
        // peekNextStartedService inspects the started service without removing it from the queue.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        ServiceDriver.settle();
        // The saved name is the last segment of imageUrl, and the file must match the served bytes
        // exactly.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sunset.png");
        assertTrue(Arrays.equals(PNG, Files.readAllBytes(saved.toPath())));

        // Up goes back to the feed screen through the intent the feed handed over.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("home", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailScreenHidesWhatItIsNotGiven() {
        RSSPhotoContentActivity activity = Robolectric.buildActivity(RSSPhotoContentActivity.class, detailIntent(false)).setup().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.set_wallpaper).isVisible() || menu.findItem(R.id.download).isVisible());
        // With the options off, the photo text view is removed from layout, not merely hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.photo_text).getVisibility());
    }

    /**
     * Turns IOException into an unchecked exception so read can be used in the static PNG
     * initialiser.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
