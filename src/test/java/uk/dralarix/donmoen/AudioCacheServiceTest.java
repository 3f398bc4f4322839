/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that always answers with
 * 1500 bytes of audio. ServiceDriver runs the services and collects every AudioCache broadcast
 * into events; await first lets queued work finish, then picks the latest broadcast of an action.
 * The first test walks one URI through download, save, reload in a fresh service and delete. The
 * second checks that a download finishing after a cache switch is kept for the old cache file,
 * which AudioCacheLoader then merges into the current cache before deleting the file.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AudioCacheService with FileDownloader and the cache file services: download into the cache,
 * save, load, delete and merge.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the app's action and extra names.
     */
    static final String P = "uk.dralarix.donmoen.";
    private HttpServer server;
    private String uri;
    private Application app;
    /**
     * CopyOnWriteArrayList lets await iterate the list while new broadcasts are appended.
     */
    private final List<Intent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build uri.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The fixed length of 1500 lets the tests check the downloaded file size exactly.
            ex.sendResponseHeaders(200, 1500);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1500]);
            out.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        app = RuntimeEnvironment.getApplication();
        ServiceDriver.install(app);
        String broadcast = P + "AudioCache.broadcast.";
        // Records every broadcast of these five AudioCache actions in events.
        ServiceDriver.onLocalBroadcast(app, events::add, broadcast + "DOWNLOADED", broadcast + "SAVED",
                broadcast + "LOADED", broadcast + "DELETED", broadcast + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Lets the services work, then returns the last AudioCache broadcast of this action. */
    private Intent await(String action) {
        ServiceDriver.settle();
        Intent found = null;
        for (Intent i : events) {
            // Scanning continues past the first match so the latest broadcast wins once an action
            // has been sent more than once.
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) found = i;
        }
        if (found == null) throw new AssertionError("no " + action + " in " + events);
        return found;
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent i = new Intent(P + "AudioCache.action." + action);
        i.putExtra(P + "extra." + extra, value);
        // Calls onStartCommand directly rather than through startService, with flags 0 and start
        // id 1.
        service.onStartCommand(i, 0, 1);
    }

    @Test
    public void downloadSaveLoadAndDelete() throws Exception {
        AudioCacheService first = ServiceDriver.get(AudioCacheService.class);
        // Makes test_cache.dat the current cache file, which later saves write to.
        first.selectCache("test_cache.dat", false);
        command(first, "DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // The file lands under the current cache folder, and the cache map records the same path.
        assertTrue(path.startsWith(first.getCurrentPath() + "/"));
        assertEquals(first.audioCacheMap.getDownloadPath(uri), path);
        assertEquals(1500, new File(path).length());
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(uri).state);
        assertEquals(path, first.getCacheFilePath(first.getItem(uri).fileTag));
        // A finished download triggers a save of the cache file, and the saved file then names the
        // track.
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("test_cache.dat").toPath()), "UTF-8").contains("track.mp3"));

        // An item already cached is not downloaded again, and the service leaves the foreground.
        assertTrue(first.downloadItem(uri));
        // isForegroundStopped shows that stopForeground was called even though nothing was
        // downloaded.
        assertTrue(shadowOf(first).isForegroundStopped());
        // A forced download replaces the file.
        Files.write(new File(path).toPath(), new byte[3]);
        // Passing true forces the download although the item is cached, so the 3-byte file is
        // replaced by the full 1500 bytes.
        assertTrue(first.requestDownload(uri, true, false, null));
        await("DOWNLOADED");
        assertEquals(1500, new File(path).length());
        // A change made while a save runs is saved by the next save that asks for changes only.
        command(first, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        // The pause gives the save time to start before the status changes.
        Thread.sleep(5);
        first.setItemStatus(uri, CacheItem.CacheState.STOPPED);
        await("SAVED");
        events.clear();
        // Since events was just cleared, the await below fails unless this ONLY_IF_CHANGED request
        // actually saves and broadcasts SAVED again.
        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        first.onStartCommand(onlyIfChanged, 0, 1);
        await("SAVED");

        // A fresh service with the same file current loads the item back as cached.
        events.clear();
        AudioCacheService.registerCache("test_cache.dat", null);
        // A separate instance built directly with Robolectric. currentFileName is assigned by hand
        // so that LOAD_CACHE fills this service's current cache.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.currentFileName = "test_cache.dat";
        command(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        await("LOADED");
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getItemPath(uri));

        command(second, "DELETE", "FROM_URI", uri);
        // DELETE removes the file and its cached state but keeps the item itself, as hasItem shows
        // below.
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(second.isCached(uri));
        assertTrue(second.hasItem(uri));

        // A deletion that ends after the service is gone still updates its cache.
        Files.write(new File(path).toPath(), new byte[1]);
        second.setItemFlag(uri, true);
        // The map is kept before onDestroy so the test can still inspect it after the service is
        // gone.
        AudioCacheMap map = second.audioCacheMap;
        command(second, "DELETE", "FROM_URI", uri);
        // The service is destroyed while the deletion is still pending, so the DELETED broadcast
        // and the map update come afterwards.
        second.onDestroy();
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(map.isCached(uri));
    }

    @Test
    public void otherCacheFileIsUpdatedThenMergedAndDeleted() throws Exception {
        AudioCacheService service = ServiceDriver.get(AudioCacheService.class);
        service.selectCache("other_cache.dat", false);
        command(service, "DOWNLOAD", "FROM_URI", uri);
        // The download finishes after the shared cache was selected: the updater records it.
        service.selectCache("shared_cache.dat", false);
        // An item set only in the shared cache, which must survive the merge.
        service.setItemFlag("http://host/new.mp3", true);
        assertEquals(uri, await("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The download was recorded for other_cache.dat, so the current cache does not have it
        // yet.
        assertFalse(service.hasItem(uri));

        AudioCacheService.registerCache("other_cache.dat", null);
        // AudioCacheLoader merges the file's items into the current cache and then deletes the
        // file, as MERGE_AND_DELETE asks.
        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra(P + "extra.FILENAME", "other_cache.dat");
        load.putExtra(P + "extra.MERGE_AND_DELETE", true);
        app.startService(load);
        assertEquals("other_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached("http://host/new.mp3"));
        // The merge fills the existing map in place rather than registering another instance.
        assertTrue(AudioCacheService.getCache("shared_cache.dat") == service.audioCacheMap);
        assertFalse(app.getFileStreamPath("other_cache.dat").exists());
        // The loader records in AudioCacheService's preferences that the merged file is gone.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other_cache.dat", false));
    }
}
