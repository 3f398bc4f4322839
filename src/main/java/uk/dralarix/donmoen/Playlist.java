/*
 * Keeps a playlist's tracks, metadata, play order, repeat mode and a current index, with next and
 * previous moving that index. PlaylistBuilder creates a fresh playlist from four parallel resource
 * arrays and stamps it with the build time; PlaylistSpec saves and loads the same data as JSON in
 * the app's private files, and the Playlist(PlaylistSpec, Context) constructor turns a loaded spec
 * back into a playlist. The builder and the spec each carry a volatile state that another thread
 * can set to CANCELLED to stop their loops early.
 */
package uk.dralarix.donmoen;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current track, play order and repeat mode. A playlist is
 * built from the resource arrays by PlaylistBuilder and kept as a JSON file by PlaylistSpec.
 */
public class Playlist {

    public enum ExpandMode { AUTOMATIC }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the listener asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One static generator serves every playlist's shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public String artist;
    public String genre;
    public String artwork;
    public String folder;
    public String tag;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no track is current; setCurrentIndex stores any value unchecked, and the getters
     * treat an out-of-range index as no track.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that a loaded spec describes.
     */
    public Playlist(PlaylistSpec spec, Context context) {
        id = spec.id;
        name = spec.name;
        title = spec.title;
        description = spec.description;
        artist = spec.artist;
        genre = spec.genre;
        artwork = spec.artwork;
        folder = spec.folder;
        tag = spec.tag;
        expandMode = spec.expandMode;
        playOrder = spec.playOrder;
        repeatMode = spec.repeatMode;
        lastUpdated = spec.timestamp;
        // The track list is copied, so later changes to the spec's list do not reach the playlist.
        items = new ArrayList<>(spec.items);
    }

    /**
     * A screen's playlist can be expanded when the app declares, and has not switched off, a
     * playlist manager service for that screen (its class name plus "_PlaylistManager").
     */
    public static boolean isExpandable(Context context) {
        // For a screen class X this asks for the service X_PlaylistManager; queryIntentServices
        // finds nothing when it is not declared or is disabled.
        Intent intent = new Intent().setClassName(context, context.getClass().getName() + "_PlaylistManager");
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /**
     * Two instances of one playlist (for example before and after a reload) share id and name.
     */
    public boolean isSameAs(Playlist other) {
        // Only id and name are compared; a playlist is never the same as null.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * isValidIndex makes an index of -1 never current, even while no track is set.
     */
    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track to play next: the same one when it ended under ONE_TRACK, any other one
     * when shuffling, else the following one; past the last it wraps round when asked to or under
     * ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        // An empty playlist never moves, whatever the reason or mode.
        if (n == 0) return false;
        // Under ONE_TRACK an ended track keeps the same index, which counts as a next track only
        // when that index is valid; a MANUAL advance skips this and moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
            return isValidIndex(currentIndex);
        if (playOrder == PlayOrder.SHUFFLE && n > 1) {
            // Draws from n - 1 values so the current track can be skipped: with n = 4 and current
            // 2, i is 0, 1 or 2, and 2 becomes 3.
            int i = random.nextInt(n - 1);
            // Values at or above the current index shift up by one, so shuffle never repeats the
            // current track, and each other track is equally likely.
            currentIndex = (isValidIndex(currentIndex) && i >= currentIndex) ? i + 1 : i;
            return true;
        }
        if (currentIndex + 1 < n) {
            currentIndex++;
            return true;
        }
        // At the last track a MANUAL advance always wraps to the first, while a TRACK_ENDED
        // advance wraps only under ALL_TRACKS.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // The index stays on the last track when playback ends here.
        return false;
    }

    /**
     * Moves to the track before the current one, from the first to the last.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) return false;
        // From the first track, or from no current track, it goes to the last: with 3 tracks, 0
        // becomes 2; previous ignores play order and repeat mode.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : n - 1;
        return true;
    }

    /**
     * A playlist as it is kept in a JSON file in the app's files folder, stamped with the time
     * its tracks were built.
     */
    public static class PlaylistSpec {

        public enum SpecState { STARTED, RUNNING, COMPLETE, INCOMPLETE, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by the read and parse loops in load.
         */
        public volatile SpecState state = SpecState.STARTED;
        public long timestamp;
        String id, name, title, description, artist, genre, artwork, folder, tag;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<>();

        public PlaylistSpec() {
        }

        public PlaylistSpec(Playlist p) {
            id = p.id;
            name = p.name;
            title = p.title;
            description = p.description;
            artist = p.artist;
            genre = p.genre;
            artwork = p.artwork;
            folder = p.folder;
            tag = p.tag;
            expandMode = p.expandMode;
            playOrder = p.playOrder;
            repeatMode = p.repeatMode;
            timestamp = p.lastUpdated;
            items = new ArrayList<>(p.items);
            state = SpecState.COMPLETE;
        }

        public boolean isCancelled() {
            return state == SpecState.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. A file without tracks
         * leaves the spec INCOMPLETE; a cancel stops the reading.
         */
        public void load(Context context, String filename) throws IOException {
            // RUNNING marks the load as under way; it ends COMPLETE, INCOMPLETE or CANCELLED, and
            // stays RUNNING when an exception leaves load.
            state = SpecState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check comes after each read, so reading stops at the next chunk once
                // the state is CANCELLED.
                while ((n = in.read(buffer)) > 0 && !isCancelled())
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Missing keys give null; save leaves null values out, so they round-trip as null.
                id = json.optString("id", null);
                name = json.optString("name", null);
                title = json.optString("title", null);
                description = json.optString("description", null);
                artist = json.optString("artist", null);
                genre = json.optString("genre", null);
                artwork = json.optString("artwork", null);
                folder = json.optString("folder", null);
                tag = json.optString("tag", null);
                expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
                playOrder = PlayOrder.valueOf(json.optString("playOrder", playOrder.name()));
                repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
                // timestamp is required: a file without it throws JSONException, reported as the
                // IOException below.
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.optJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0; tracks != null && i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.uri = track.optString("uri", null);
                    builder.title = track.optString("title", null);
                    builder.description = track.optString("description", null);
                    builder.artist = track.optString("artist", null);
                    builder.album = track.optString("album", null);
                    builder.year = track.optString("year", null);
                    // trackType is required and must name a TrackType constant; a missing key or
                    // unknown name fails the whole load.
                    builder.trackType = AudioItem.TrackType.valueOf(track.getString("trackType"));
                    items.add(builder.build());
                }
                // A cancelled spec keeps CANCELLED; otherwise a file with one or more tracks is
                // COMPLETE, and one with none is INCOMPLETE.
                if (!isCancelled())
                    state = tracks != null && tracks.length() > 0 ? SpecState.COMPLETE : SpecState.INCOMPLETE;
            } catch (JSONException | IllegalArgumentException e) {
                // Both bad JSON and an enum name valueOf does not know become an IOException that
                // names the file.
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // put with a null value stores no key, so missing fields stay missing in the file.
                json.put("id", id).put("name", name).put("title", title)
                        .put("description", description).put("artist", artist).put("genre", genre)
                        .put("artwork", artwork).put("folder", folder).put("tag", tag)
                        .put("expandMode", expandMode.name()).put("playOrder", playOrder.name())
                        .put("repeatMode", repeatMode.name()).put("timestamp", timestamp);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : items) {
                    // A null trackType would throw a NullPointerException here, as name() is
                    // called on it.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
                // by this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist file " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist, its tracks taken from the four parallel resource arrays (files, titles,
     * descriptions, track type names). A cancel stops the build.
     */
    public static class PlaylistBuilder {

        public enum BuildState { STARTED, RUNNING, BUILDING, DONE, CANCELLED }

        /**
         * Volatile so cancel from another thread is seen inside the addTracks loop.
         */
        public volatile BuildState buildState = BuildState.STARTED;
        public String id, name, description, artist, genre, artwork;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;

        /**
         * A playlist for the given screen, named after its class until told otherwise.
         */
        public PlaylistBuilder(Context context) {
            // The screen's class name becomes the id; name stays null until set.
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track per entry; arrays of unequal length add none. Each track type must name
         * an AudioItem.TrackType constant.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            buildState = BuildState.RUNNING;
            // Tracks are appended, so calling addTracks again extends the list rather than
            // replacing it.
            if (items == null) items = new ArrayList<>();
            // A length mismatch adds nothing, yet the build still counts as DONE and is stamped.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for an unknown name, which leaves
                    // addTracks mid-way, tracks added so far kept and the state still RUNNING.
                    itemBuilder.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            // A cancelled build keeps CANCELLED and is not stamped, so timestamp keeps its earlier
            // value.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                buildState = BuildState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.description = description;
            p.artist = artist;
            p.genre = genre;
            p.artwork = artwork;
            p.expandMode = expandMode;
            p.playOrder = playOrder;
            p.repeatMode = repeatMode;
            p.lastUpdated = timestamp;
            // The list is copied, so later addTracks calls do not change a playlist already built;
            // with no tracks added, the playlist keeps its own empty list.
            if (items != null) p.items = new ArrayList<>(items);
            return p;
        }

        public void cancel() {
            // Only sets the state; the addTracks loop sees it before its next track and stops.
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }
}
