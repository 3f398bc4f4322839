/*
 * Tests FileDownloader against an in-process HTTP server on a free local port. The server answers
 * /moved.mp3 with a redirect to /song.mp3 and every other path with 2000 bytes sent in two halves,
 * typed text/html for .html paths and audio/mpeg otherwise. Paths starting with /slow hold the
 * second half until the release latch opens. Broadcasts are collected into events, and await idles
 * the main looper until the wanted one arrives.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader against an HTTP server on 127.0.0.1: its broadcasts, targets, errors and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String P = "uk.dralarix.donmoen.";
    private HttpServer server;
    private String base;
    /**
     * Opened by the cancel test to let the held half go out, and always in tearDown so no handler
     * thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a held response wait without blocking other requests to the server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/moved.mp3")) {
                ex.getResponseHeaders().add("Location", "/song.mp3");
                // -1 means the reply has no body; the relative Location is resolved against the
                // request URL.
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length of 2000 lets the downloader know the total before the body ends.
            ex.sendResponseHeaders(200, 2000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1000]);
            // flush sends the first half at once, so the client sees progress while the rest is
            // held.
            out.flush();
            if (slow) {
                try {
                    // The wait is capped at 10 seconds so a failing test cannot hold a server
                    // thread indefinitely.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(new byte[1000]);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A fresh temporary folder keeps files from other tests out of the way.
        dir = Files.createTempDirectory("dl").toFile();
        String broadcast = P + "FileDownloader.broadcast.";
        ServiceDriver.onLocalBroadcast(RuntimeEnvironment.getApplication(), events::add, broadcast + "DOWNLOADING",
                broadcast + "DOWNLOADED", broadcast + "PROGRESS", broadcast + "ERROR", broadcast + "CANCELLED");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent request(String from, String to) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        i.putExtra(P + "extra.FROM_URI", from);
        i.putExtra(P + "extra.TO_PATH", to);
        return i;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // create followed by startCommand(0, 1) runs the service as a first start with start id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until a broadcast with this action (suffix) arrives. */
    private Intent await(String action) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper before each check so broadcasts
        // posted from the download thread are delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = find(action);
            // find returns the earliest matching broadcast, so tests clear events between cases.
            if (i != null) return i;
        }
        throw new AssertionError("no " + action + " in " + events);
    }

    private Intent find(String action) {
        for (Intent i : events) {
            if (i.getAction().equals(P + "FileDownloader.broadcast." + action)) return i;
        }
        return null;
    }

    @Test
    public void downloadsToFileOrFolderAndKeepsExistingFile() throws Exception {
        File target = new File(dir, "a.mp3");
        // The redirect is followed, yet the broadcasts still carry the URI as requested.
        start(request(base + "/moved.mp3", target.getPath()));
        Intent done = await("DOWNLOADED");
        assertEquals(target.getAbsolutePath(), find("DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        // TOTAL_BYTES matches the declared length of 2000.
        assertEquals(2000L, find("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(base + "/moved.mp3", done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(target.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(2000, target.length());

        events.clear();
        // A folder target gets the last segment of the URI path as its file name.
        start(request(base + "/song.mp3", dir.getPath()));
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(), await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(2000, new File(dir, "song.mp3").length());

        events.clear();
        // With OVERWRITE false the existing file is kept: it stays 3 bytes, and DOWNLOADED is sent
        // without any DOWNLOADING.
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        Intent keep = request(base + "/song.mp3", target.getPath());
        keep.putExtra(P + "extra.OVERWRITE", false);
        start(keep);
        await("DOWNLOADED");
        assertEquals(3, target.length());
        assertNull(find("DOWNLOADING"));
    }

    @Test
    public void badTypeRefusedConnectionAndMissingParametersGiveError() throws Exception {
        Intent html = request(base + "/page.html", new File(dir, "p.mp3").getPath());
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        // Listing text/html as unacceptable makes the .html reply, which carries that type, end in
        // ERROR with no file written.
        html.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", types);
        start(html);
        await("ERROR");
        assertNull(find("DOWNLOADED"));
        assertFalse(new File(dir, "p.mp3").exists());

        events.clear();
        int closedPort;
        // Binding and then closing a socket yields a local port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        start(request("http://127.0.0.1:" + closedPort + "/x.mp3", new File(dir, "x.mp3").getPath()));
        assertEquals("http://127.0.0.1:" + closedPort + "/x.mp3", await("ERROR").getStringExtra(P + "extra.FROM_URI"));
        assertNull(find("DOWNLOADED"));

        events.clear();
        // An intent with no FROM_URI or TO_PATH still ends in ERROR and carries a message.
        start(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));
        assertNotNull(await("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsCurrentDownloadUnlessStampedBeforeIt() throws Exception {
        String uri = base + "/slow.mp3";
        File target = new File(dir, "slow.mp3");
        Intent req = request(uri, target.getPath());
        // TIMESTAMP stamps the request; a CANCEL stamped earlier must leave it running.
        req.putExtra(P + "extra.TIMESTAMP", 5000L);
        ServiceController<FileDownloader> c = start(req);
        await("PROGRESS");
        Intent early = new Intent(P + "FileDownloader.action.CANCEL");
        early.putExtra(P + "extra.FROM_URI", uri);
        early.putExtra(P + "extra.TIMESTAMP", 4000L);
        // onStartCommand is called on the running instance with start id 2, as a second start
        // would arrive.
        c.get().onStartCommand(early, 0, 2);
        // The slow reply finishes only after the stale CANCEL has been handled.
        release.countDown();
        await("DOWNLOADED");
        assertNull(find("CANCELLED"));
        // The pause and extra idle give any late CANCELLED or ERROR broadcast time to arrive
        // before asserting that none came.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find("ERROR"));
        assertEquals(2000, target.length());

        events.clear();
        target.delete();
        CountDownLatch hold = new CountDownLatch(1);
        // The longer /held prefix takes precedence over /, so /held.mp3 is served by this handler.
        server.createContext("/held", ex -> {
            ex.sendResponseHeaders(200, 2000);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            try {
                hold.await(10, TimeUnit.SECONDS);
                ex.getResponseBody().write(new byte[1000]);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        c = start(request(base + "/held.mp3", target.getPath()));
        await("PROGRESS");
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", base + "/held.mp3");
        // A CANCEL without TIMESTAMP stops the running download of that URI.
        c.get().onStartCommand(cancel, 0, 2);
        assertEquals(base + "/held.mp3", await("CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        // The held half is released only after CANCELLED, so the cancel must have acted
        // mid-transfer.
        hold.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find("DOWNLOADED"));
        // A cancelled download leaves no partial file at the target.
        assertFalse(target.exists());

        // A CANCEL may carry no extras at all.
        events.clear();
        start(new Intent(P + "FileDownloader.action.CANCEL"));
        // Even with nothing named to cancel, the service still answers with CANCELLED.
        await("CANCELLED");
    }
}
