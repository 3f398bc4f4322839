/*
 * Tests Radio267052_PlaylistManager's load, expand, save and cancel paths. It watches three
 * things: readStatus, the playlist file in the app files directory, and a log of the manager's
 * local broadcasts. setUp clears the manager's static loaded playlist so nothing carries over
 * between tests. It then logs each broadcast as the last dot-separated part of its action plus its
 * status extra, so logs read like PLAYLIST_NOT_LOADED NOT_FOUND. expandIntent sets an empty shell
 * playlist as the loaded one and asks for it to be filled from four string arrays and saved.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Relative to app.getFilesDir(), as the existence checks show.
     */
    private static final String FILE = "Radio267052_playlist.json";
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceDriver.install(app);
        // The loaded playlist is static, so it would otherwise leak from one test into the next.
        Radio267052_PlaylistManager.setLoadedPlaylist(null);
        ServiceDriver.onLocalBroadcast(app, intent -> {
            String action = intent.getAction();
            String status = intent.getStringExtra(Radio267052_PlaylistManager.EXTRA_STATUS);
            // For example, an action ending in .PLAYLIST_SAVED with no status extra logs
            // PLAYLIST_SAVED; an action without a dot is logged whole, because lastIndexOf returns
            // -1.
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }, Radio267052_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Radio267052_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Radio267052_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Radio267052_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Radio267052_PlaylistManager.BROADCAST_ERROR);
    }

    private PlaylistStatus status() {
        return Radio267052_PlaylistManager.readStatus(app);
    }

    private Intent expandIntent() {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(Radio267052.class.getName(), "radio");
        // The shell's id is the Radio267052 class name, the same id the player is given with
        // EXTRA_PLAYLIST_ID.
        Radio267052_PlaylistManager.setLoadedPlaylist(shell.build());
        Intent intent = new Intent(Radio267052_PlaylistManager.EXPAND_ACTION, null, app, Radio267052_PlaylistManager.class);
        intent.putExtra(Radio267052_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio267052_track_files);
        intent.putExtra(Radio267052_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio267052_track_titles);
        intent.putExtra(Radio267052_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio267052_track_descriptions);
        intent.putExtra(Radio267052_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio267052_track_types);
        intent.putExtra(Radio267052_PlaylistManager.EXTRA_FILENAME, FILE);
        intent.putExtra(Radio267052_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    @Test
    public void loadsExpandsSavesAndReloads() {
        app.startService(Radio267052_PlaylistManager.createLoadIntent(app, FILE));
        ServiceDriver.settle();
        // Nothing has been saved yet, so the first load reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts.toString());

        // The player asks for the list and plays the expanded one.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Radio267052.class.getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0, expandIntent(), 0)));
        // The player receives the expand request as a PendingIntent; after settling, the manager
        // has expanded and saved the playlist, and the player holds that same object.
        ServiceDriver.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        Playlist expanded = Radio267052_PlaylistManager.getLoadedPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Radio267052_track_files);
        // One item for each entry in the files array.
        assertEquals(files.length, expanded.size());
        // The first track's type comes from the track_types array.
        assertEquals(AudioItem.TrackType.SHOUTCAST, expanded.getItem(0).trackType);
        assertEquals(expanded, ServiceDriver.get(AudioService.class).getPlaylist());

        // Clearing the in-memory playlist forces the next load to read the saved file.
        Radio267052_PlaylistManager.setLoadedPlaylist(null);
        app.startService(Radio267052_PlaylistManager.createLoadIntent(app, FILE));
        ServiceDriver.settle();
        // The file was just written, so it loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Radio267052_PlaylistManager.getLoadedPlaylist();
        // The round trip must keep both the items and the timestamp.
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.lastUpdated, loaded.lastUpdated);
        // The full broadcast order: the failed load, then expand, save and the reload.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]",
                broadcasts.toString());
    }

    @Test
    public void anOldPlaylistIsStale() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.addTracks(new String[] {"http://a.example.org/s"}, new String[] {"A"}, new String[] {""},
                new String[] {"SHOUTCAST"});
        // 2 * 24 * 60 * 60 is 172800 as an int; multiplying by 1000L makes 172800000 ms, two days,
        // as a long.
        builder.timestamp = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        // Written directly through PlaylistSpec, so the manager sees the file only when it loads
        // it.
        new Playlist.PlaylistSpec(builder.build()).save(app, FILE);
        // Without a max age the manager allows one day.
        app.startService(new Intent(Radio267052_PlaylistManager.LOAD_ACTION, null, app, Radio267052_PlaylistManager.class)
                .putExtra(Radio267052_PlaylistManager.EXTRA_FILENAME, FILE));
        ServiceDriver.settle();
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts.toString());
        // A stale file is reported but not installed as the loaded playlist.
        assertNull(Radio267052_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void cancelStopsTheExpansionBeforeItIsSaved() {
        // Built by hand so the test can deliver the cancel and then the expansion in a fixed
        // order.
        Radio267052_PlaylistManager manager = Robolectric.buildService(Radio267052_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand with start id 1 before the expansion is
        // handled, so the expansion stops before it saves.
        manager.onStartCommand(new Intent(Radio267052_PlaylistManager.CANCEL_ACTION), 0, 1);
        manager.onHandleIntent(expandIntent());
        ServiceDriver.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
        // No file exists, because cancelling comes before the save step.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }
}
