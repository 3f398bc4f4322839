/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist spec from a
 * file, EXPAND builds a full playlist from the loaded one plus four string-array resources, and
 * SAVE writes the loaded playlist back to a file. Each LOAD, EXPAND and SAVE records its progress
 * as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static is... helpers without binding. Results travel as local
 * broadcasts carrying the filename, playlist id or status name. The playlist itself is handed over
 * through a static field, which is set before the broadcast goes out. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the loader and builder the worker thread is
 * using.
 */
package uk.dralarix.donmoen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio267052_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcastError and the not-loaded broadcast send its name, so it must be set before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can reach the work in
     * progress and cancel it; savePlaylist also reuses playlistLoader for the spec being written.
     */
    private volatile Playlist.PlaylistSpec playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance while the process lives; EXPAND and SAVE act
     * on whatever playlist the last successful LOAD or EXPAND put here.
     */
    private static Playlist loadedPlaylist;


    /**
     * Builds a LOAD intent with max age 0, which turns the staleness check in loadPlaylist off; an
     * intent without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(
                LOAD_ACTION,
                null, c, Radio267052_PlaylistManager.class);

        long maxAgeMillisecs = 0;

        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return i;
    }

    /**
     * Common prefix of the action strings below.
     */
    public static String getActionPrefix() {
        return "uk.dralarix.donmoen.Radio267052.PlaylistManager.";
    }

    public Radio267052_PlaylistManager() {
        super(Radio267052_PlaylistManager.class.getSimpleName());
    }

    /**
     * Loads the spec from the file and, unless it was cancelled or left INCOMPLETE, turns it into
     * a Playlist and tells AudioService. Returns null whenever no playlist was built; the status
     * is then STALE, NOT_FOUND or ERROR_LOADING, or is left as the caller set it when the spec was
     * cancelled or incomplete.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistSpec();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(Radio267052_PlaylistManager.this, filename);
                boolean loadingFromSource = playlistLoader.isCancelled()
                        ? true : playlistLoader.state == Playlist.PlaylistSpec.SpecState.INCOMPLETE;
                if (!loadingFromSource) {
                    // A positive max age rejects specs older than it, or stamped in the future
                    long playlistSpecAge = timeNow - playlistLoader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a spec stamped
                    // 90,000,000 ms ago has an age over the limit and is STALE, as is one stamped
                    // 1,000 ms ahead (age -1,000).
                    if (maxAgeMillisecs > 0 && (playlistSpecAge < 0 || playlistSpecAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistLoader, Radio267052_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // general one or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none has been stored; the stored text must
     * be a PlaylistStatus constant name, since Enum.valueOf throws on anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio267052_PlaylistManager.PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(Radio267052_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name; a null filename or id is left out of the intent, so receivers
     * must allow either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader still in progress when the service goes away, but not during SAVING,
        // when playlistLoader holds the spec being written by savePlaylist.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null
            && (playlistLoader.state == Playlist.PlaylistSpec.SpecState.STARTED
                || playlistLoader.state == Playlist.PlaylistSpec.SpecState.RUNNING)
            )
            playlistLoader.state = Playlist.PlaylistSpec.SpecState.CANCELLED;
        if (playlistExpander != null
            && (playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.STARTED
                || playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING)
            )
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; the 0 from createLoadIntent disables the
                // check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_AS_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, because a cancelled load also returns null
                    // and would otherwise be reported as not loaded.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // the new playlist.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, so receivers can tell a
                        // stale spec from a missing or unreadable file.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is rejected before anything is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist the last LOAD or EXPAND stored; without one
                // the request fails with ERROR_EXPANDING and no id.
                Playlist playlistUnexpanded = Radio267052_PlaylistManager.getLoadedPlaylist();
                Playlist playlist = null;
                if (playlistUnexpanded != null) {
                    String playlistFilename = playlistUnexpanded.id;
                    // Each id defaults to 0; all four are read with getStringArray, so the caller
                    // must pass ids of string-array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveToFile = !"".equals(saveToFilename)
                                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before the build started stops here, without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistUnexpanded.id);
                        return;
                    } else if (playlistUnexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlistUnexpanded.id, playlistUnexpanded.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlistUnexpanded.description;
                                playlistExpander.artist = playlistUnexpanded.artist;
                                playlistExpander.genre = playlistUnexpanded.genre;
                                playlistExpander.artwork = playlistUnexpanded.artwork;

                                // Builds a new playlist with the loaded one's id and name, its
                                // descriptive fields and tracks from the four arrays; a CANCEL
                                // during addTracks or build shows up in isCancelled below.
                                playlist = playlistExpander.addTracks(files, titles, descs, trackTypeNames).build();
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistFilename);
                        return;
                    } else if (playlist != null) {
                        // AudioService is told first, then the stored playlist is replaced before
                        // the broadcast, as in LOAD; saving, if asked for, runs last and sends its
                        // own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveToFile)
                            savePlaylist(playlist, saveToFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio267052_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        if (CANCEL_ACTION.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistSpec.SpecState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // Stopping the service also drops any intents still queued behind the current one.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Wraps the playlist in a new spec and writes it; success sets SAVED, broadcasts the filename
     * and returns, while a null playlist, a null or empty filename or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistSpec(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(Radio267052_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted so the static is... helpers, which read preferences rather
     * than this field, see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREFS_STATUS, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }


    /**
     * Shared by all instances and by callers in the package, with no locking; the worker thread
     * writes it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio267052_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These read the persisted status, so they work from any Context without a running instance;
     * after a process restart they report whatever was last stored.
     */
    static boolean isExpanding(ContextWrapper app) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(app);
        expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper app) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(app);
        loadingOrExpanding = status == PlaylistStatus.LOADING
                             || status == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(app);
        savingOrExpanding = status == PlaylistStatus.SAVING
                            || status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }


    private static final String PREFS_NAME = "uk.dralarix.donmoen.Radio267052.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";


    static final String LOAD_ACTION = "uk.dralarix.donmoen.Radio267052.PlaylistManager.action.LOAD";
    static final String EXPAND_ACTION = "uk.dralarix.donmoen.Radio267052.PlaylistManager.action.EXPAND";
    static final String SAVE_ACTION = "uk.dralarix.donmoen.Radio267052.PlaylistManager.action.SAVE";
    static final String CANCEL_ACTION = "uk.dralarix.donmoen.Radio267052.PlaylistManager.action.CANCEL";

    /**
     * 86,400,000 ms; the default max age when a LOAD intent carries none.
     */
    private static final long ONE_DAY_AS_MILLISECS = 24*60*60*1000;

    static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_STATUS = "uk.dralarix.donmoen.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "uk.dralarix.donmoen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.donmoen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.donmoen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "uk.dralarix.donmoen.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "uk.dralarix.donmoen.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "uk.dralarix.donmoen.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.donmoen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.donmoen.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
