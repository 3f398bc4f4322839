/*
 * Drives the Radio267052 station screen end to end, with AudioService and the playlist manager run
 * through ServiceDriver, and tests Playlist's advance rules separately. setUp logs the EXTRA_STATE
 * of each AudioService state broadcast, so playback runs are checked as lists such as [Preparing,
 * Playing]. start builds a screen, settles it and records its controller. tearDown then closes
 * every screen a test leaves open. A test that closes a screen itself must first remove that
 * screen from started. select and rowText reach the options menu and the list rows.
 */
package uk.dralarix.donmoen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private Application app;
    /**
     * Cleared inside tests to check only the states after a given action.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every controller made by start, so tearDown can close it.
     */
    private final List<ActivityController<Radio267052>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceDriver.install(app);
        ServiceDriver.onLocalBroadcast(app, intent -> states.add(intent.getStringExtra(AudioService.EXTRA_STATE)),
                AudioService.BROADCAST_STATE_CHANGED);
    }

    /** Screens left open would go on answering the broadcasts of later tests. */
    @After
    public void tearDown() {
        for (ActivityController<Radio267052> controller : started)
            controller.pause().stop().destroy();
    }

    private ActivityController<Radio267052> start() {
        ActivityController<Radio267052> controller = Robolectric.buildActivity(Radio267052.class).setup();
        // Settled before returning, so callers assert on the state after the screen has started.
        ServiceDriver.settle();
        started.add(controller);
        return controller;
    }

    private static String rowText(Radio267052 radio, int position) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // rowText works only for rows on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title_text))
                .getText().toString();
    }

    private static String text(Radio267052 radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private static void select(Radio267052 radio, int id) {
        Menu menu = shadowOf(radio).getOptionsMenu();
        // Sends the shadow menu's item straight to onOptionsItemSelected, then settles.
        radio.onOptionsItemSelected(menu.findItem(id));
        ServiceDriver.settle();
    }

    @Test
    public void listsStationsPlaysPausesStopsAndShares() {
        Radio267052 radio = start().get();
        String[] titles = app.getResources().getStringArray(R.array.Radio267052_track_titles);
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[1], rowText(radio, 1));
        // The first start saves the playlist file.
        assertTrue(new File(app.getFilesDir(), "Radio267052_playlist.json").exists());

        // A fresh start plays the first station; a tap plays the one tapped.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(titles[0], text(radio, R.id.track_title));
        states.clear();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ServiceDriver.settle();
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(titles[1], text(radio, R.id.track_title));
        // Switching station resets the elapsed time to 0:00.
        assertEquals("0:00", text(radio, R.id.time_current));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        // The foreground notification's content intent is a PendingIntent; its saved intent shows
        // that it reopens Radio267052 with fromNotification set.
        Intent reopen = shadowOf(shadowOf(ServiceDriver.get(AudioService.class)).getLastForegroundNotification()
                .contentIntent).getSavedIntent();
        assertEquals(Radio267052.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        assertEquals(View.VISIBLE, ((View) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.play_state)).getVisibility());

        select(radio, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is listening_to filled with the title, a space, then the stream address
        // at the same index (1 here).
        assertEquals(app.getString(R.string.listening_to, titles[1]) + " "
                + app.getResources().getStringArray(R.array.Radio267052_track_files)[1],
                share.getStringExtra(Intent.EXTRA_TEXT));

        radio.findViewById(R.id.pause).performClick();
        ServiceDriver.settle();
        assertEquals(AudioService.PlaybackState.Paused, ServiceDriver.get(AudioService.class).getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.play).performClick();
        ServiceDriver.settle();
        radio.findViewById(R.id.stop).performClick();
        ServiceDriver.settle();
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
        // Stopping clears the track title.
        assertEquals("", text(radio, R.id.track_title));
    }

    @Test
    public void modesAreKeptAcrossRefreshAndSecondStartLoadsSavedList() throws Exception {
        ActivityController<Radio267052> first = start();
        Radio267052 radio = first.get();
        // Shuffle on and repeat all are set through the menu, so the later refresh must keep both.
        select(radio, R.id.shuffle_mode_on);
        select(radio, R.id.repeat_mode_all);
        Playlist before = ServiceDriver.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, before.repeatMode);
        // The indicators step through the modes and come back round.
        View repeat = new View(radio);
        repeat.setId(R.id.indicator_repeat);
        // Starting from ALL_TRACKS, each click steps to the next mode: OFF, ONE_TRACK, then back
        // to ALL_TRACKS.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS }) {
            radio.onClick(repeat);
            assertEquals(mode, before.repeatMode);
        }
        View shuffle = new View(radio);
        shuffle.setId(R.id.indicator_shuffle);
        // The shuffle indicator toggles between the two orders: SHUFFLE to SEQUENTIAL and back.
        radio.onClick(shuffle);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, before.playOrder);
        radio.onClick(shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, before.playOrder);

        // Refresh builds a new playlist object of three stations, yet keeps the modes set on the
        // old one.
        select(radio, R.id.refresh);
        Playlist rebuilt = ServiceDriver.get(AudioService.class).getPlaylist();
        assertNotSame(before, rebuilt);
        assertEquals(3, rebuilt.size());
        assertEquals(Playlist.PlayOrder.SHUFFLE, rebuilt.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rebuilt.repeatMode);
        // A station that ends moves on to another one by shuffle.
        AudioService player = ServiceDriver.get(AudioService.class);
        int playing = rebuilt.getCurrentIndex();
        states.clear();
        // Advancing the main looper by the media length ends the current station; with ALL_TRACKS
        // and SHUFFLE, a different index must start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceDriver.MEDIA_DURATION_MS));
        ServiceDriver.settle();
        assertEquals("[Preparing, Playing]", states.toString());
        // The player's current item must be the same object as the playlist's, not an equal copy.
        assertTrue(rebuilt.getCurrentIndex() != playing && player.getCurrentItem() == rebuilt.getCurrentItem());
        // Removed first so tearDown does not destroy this controller a second time.
        started.remove(first);
        first.pause().stop().destroy();
        ServiceDriver.settle();

        // The second start shows what the saved file holds.
        File saved = new File(app.getFilesDir(), "Radio267052_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renames one saved title, so the row text proves that the second start reads the file and
        // not the resource arrays.
        Files.write(saved.toPath(), json.replace("Praise FM", "Praise FM (saved)").getBytes(StandardCharsets.UTF_8));
        Radio267052 second = start().get();
        assertEquals("Praise FM (saved)", rowText(second, 1));
        // The play order is restored from the saved file as well.
        assertEquals(Playlist.PlayOrder.SHUFFLE, ServiceDriver.get(AudioService.class).getPlaylist().playOrder);
    }

    @Test
    public void buildsTheListItselfWithoutAPlaylistManager() {
        // With the manager component disabled, the screen fills the list from resources and writes
        // no file.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, Radio267052_PlaylistManager.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        Radio267052 radio = start().get();
        assertEquals(app.getResources().getStringArray(R.array.Radio267052_track_titles)[0], rowText(radio, 0));
        assertFalse(new File(app.getFilesDir(), "Radio267052_playlist.json").exists());
    }

    @Test
    public void playlistMovesOnByRepeatModeAndPlayOrder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.addTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"FILE", "FILE", "FILE"});
        Playlist playlist = builder.build();
        // Index 2 is the last of three tracks; with the repeat mode as built, a track ending there
        // does not advance, but a manual skip wraps to 0.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index when a track ends.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Ten shuffled advances must each land on a valid index that differs from the one before.
        for (int i = 0; i < 10; i++) {
            int last = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != last);
        }
    }
}
