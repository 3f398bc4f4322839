/*
 * Shows one radio playlist as a scrolling track list with play, pause and stop controls, and
 * drives playback through a bound AudioService instead of playing audio itself. onCreate either
 * builds the playlist from resource arrays or asks the playlist manager service to load or expand
 * it. The manager's local broadcasts then swap in the new playlist and hand it to the player.
 * onStart binds the audio and cache services and registers receivers that repaint the title,
 * progress and buttons, and onStop undoes each of these. A background sync task keeps each track's
 * cache state in line with the files on storage and the player's current track, while context menu
 * choices open track info dialogs, share, cache, or set a track as a ringtone, notification or
 * alarm sound once the needed permissions are granted.
 */
package uk.dralarix.donmoen;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Radio267052 extends AndromoActivity
        implements TrackListAdapter.OnTrackClickListener,
        View.OnClickListener,
        TrackListAdapter.ContextMenuHandler {

    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog once, and
     * onPrepareDialog switches on the same ids each time the dialog is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups.
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Each context menu entry is added with one of these as its group and the playlist index as
     * its item id, so onContextItemSelected switches on the group and reads the track back from
     * the item id.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * onContextItemSelected has a branch for each of these groups; as with the others, the item id
     * carries the playlist index of the chosen track.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CACHE_GROUP_ID = 12;
    private static final int CANCEL_GROUP_ID = 13;
    private static final int PLAY_HERE_GROUP_ID = 14;
    private static final int PLAY_BACKGROUND_GROUP_ID = 15;
    private static final int PAUSE_HERE_GROUP_ID = 16;
    private static final int STOP_HERE_GROUP_ID = 17;
    private static final int RESTART_HERE_GROUP_ID = 18;
    private static final int REMOVE_FROM_CACHE_GROUP_ID = 19;

    // Permission and settings request codes.
    private static final int SET_RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Codes 1 to 3 are passed as the storage permission request codes and are kept in
     * pendingRequestCode, so whichever callback finishes the flow knows which sound type to set.
     * SHOW_SETTINGS_REQUEST marks the return from the system write-settings screen.
     */
    private static final int SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_PERMISSIONS_REQUEST_CODE = 3;
    private static final int SHOW_SETTINGS_REQUEST = 50;

    // Preference keys.
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the file returned by getSettingsPrefs. Values are stored as enum names, so
     * getCurrentRepeatMode and getCurrentPlayOrder read them back with valueOf.
     */
    private static final String PLAY_ORDER_KEY = "PLAYLIST_MODE";

    private static boolean initialized = true;
    /**
     * Static, so every instance shares it; in this class it is consulted only by shouldShowAds.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Settings data.
    private int controlsColor;

    // The playlist.
    private Playlist playlist;

    // Services.
    private AudioService player;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop; a null
     * field means the receiver is not registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info about the requested track.
    AudioItem pendingItem;
    /**
     * The running track info lookup. It is kept so that cancelling the progress dialog, or
     * onDestroy, can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Set from the track info listener when a live stream lookup gives no usable stats. isNewHtml
     * compares a track's uri against it, and a match skips the lookup and shows the item with
     * empty stats. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than the
     * resource arrays. onRestart uses it to reload, and onStop uses it to save.
     */
    private boolean playlistExpandable;

    // Cache service.
    private AudioCacheService cacheService;
    /**
     * Set in the cache connection callbacks and cleared in onStop after unbinding, so onStart
     * binds only when no binding is held.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * A new task is started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    // UI controls.
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor with the given color or the toolbar theme's foreground color,
     * then applied to the play, pause and stop icons and to the title and time text.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeTint = 0xDFFFFFFF;

    // Track info data.
    private View trackInfoView;
    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancelling it.
     * onPrepareDialog fills the dialog only while it is true, and onCreate passes a zero max age
     * to loadPlaylist when it comes back true from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo and read by onPrepareDialog; an empty or null field hides its
     * heading, divider and text in the dialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

    // State data.
    private boolean autoPlayOnStart, retaining, refreshInProgress, refreshNeeded;
    /**
     * Passed to TitleLookup.getTitle to build a share message when nothing better is known.
     */
    int sourceId = -1;
    private String statusText;
    /**
     * A value of -1 means no sound-setting request is in flight. Both fields are set together by
     * the permission request methods and cleared together when the flow finishes, is denied or is
     * cancelled.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks that bindService was
     * already called, so onStart and playTrack do not bind twice and onStop unbinds even if the
     * connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates which entries populateContextMenu adds and which choices onContextItemSelected acts
     * on; shareMenuAllowed decides whether the toolbar share action is kept.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareMenuAllowed = true;

    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none. It is played once the player is
     * connected or the list is refreshed, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Which visibility the blinker applies on its next run; it flips each time the blinker's task
     * runs.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed time blink while paused by switching the time view between visible and
     * invisible each time the task runs. startBlinker posts the task and stopBlinker removes it
     * and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggle the elapsed time display.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The refresh action, or null before the menu exists or when the menu removed it.
     * startRefreshSpinner and stopRefreshSpinner check it before touching it.
     */
    private MenuItem refreshItem;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate; all three receivers are registered and unregistered through this local
     * manager, so only broadcasts sent within this app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the player's local broadcasts. Every broadcast is dropped while the player holds
     * some other playlist, so a different list's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Return immediately if the service is not playing our playlist.
            if (!isPlayingThisList()) {
                return;
            }
            // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // constant and NullPointerException when the extra is missing.
            if ("uk.dralarix.donmoen.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.donmoen.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is loading, so the title is refreshed from the player and the
                    // seek bar and time are reset to zero before any position arrives.
                    case Preparing:
                        if (player != null) {
                            setTitleText(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // refreshPlaybackUi also restarts the one-second progress updater while the
                    // player reports playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Paused time blinks until a later state stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    // Stopped clears the title unless it already shows the no-track text, so that
                    // message stays visible.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show each track's playback state, so every state change redraws the whole
                // list.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.donmoen.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle the seekbar, if present.
                if (seekBar != null) {
                    // The position is shown both on the seek bar, when one was found, and as
                    // formatted text; a missing extra counts as position 0.
                    int newPos = intent.getIntExtra("uk.dralarix.donmoen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                } else {
                    int newPos = intent.getIntExtra("uk.dralarix.donmoen.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            }
            else if ("uk.dralarix.donmoen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text is shown as the no-track string. Otherwise, if the player
                // has stopped and the title is not already the no-track text, the title is
                // cleared.
                String nowPlayingText = intent.getStringExtra("uk.dralarix.donmoen.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (player != null) {
                    if (player.getState() == AudioService.PlaybackState.Stopped) {
                        // Clear the text once the player has stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("uk.dralarix.donmoen.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("uk.dralarix.donmoen.broadcast.ERROR".equals(action)) {
                // A message-less error broadcast leaves the title unchanged.
                String error = intent.getStringExtra("uk.dralarix.donmoen.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    } // end class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record with storage and with the player on a
     * background thread. It returns a Boolean that says whether any record changed, so
     * onPostExecute redraws the list once instead of once per item.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the activity's playlist, player and
         * cacheService fields directly.
         */
        Radio267052 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notify = false;
            // Without both a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only media counts as available because the task only checks that cached
                // files exist.
                boolean externalMediaAvailable = (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(activity);

                // Get currently playing track, if any.
                if (activity.player != null) {
                    // When the player holds another list, playingItem is set to the empty item,
                    // and isCurrent only matters together with playingThisList, so no item of this
                    // list is treated as current.
                    boolean playingThisList = activity.playlist.isSameAs(activity.player.getPlaylist());
                    AudioItem playingItem;
                    if (playingThisList) {
                        playingItem = activity.player.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling from onStop ends the
                    // work early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = false;
                        // Two tracks match when their getBaseUri results are equal ignoring case,
                        // so uris that differ only in what getBaseUri removes, or in letter case,
                        // count as the same track.
                        if (playingItem != null && item.uri != null && playingItem.uri != null) {
                            String baseUri1 = AudioItem.getBaseUri(item.uri);
                            String baseUri2 = AudioItem.getBaseUri(playingItem.uri);
                            isCurrent = baseUri1.equalsIgnoreCase(baseUri2);
                        }
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record flagged as cached whose file is gone, or whose storage is
                            // unmounted, loses the flag. For example, a file deleted outside the
                            // app makes the row stop showing as cached.
                            if (cacheItem.cached) {
                                boolean exists = externalMediaAvailable && activity.hasCachedFile(cacheItem.fileTag);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = externalMediaAvailable && activity.hasCachedFile(cacheItem.fileTag);
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }
                            // Also sync up any items stuck in the QUEUED state or stuck in PLAYING/STREAMING.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are asked to download again only while the network is
                            // up, and only when the item can be cached and is not a live stream.
                            if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisList || !isCurrent)) {
                                // Stuck in a playing state, but the service is not playing this list
                                // or this item.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                notify = true;
                            }
                        }
                        // The currently playing track must have its state set.
                        if (playingThisList && isCurrent) {
                            if (activity.player.isPlaying()) {
                                if (activity.player.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                notify = true;
                            } else if (activity.player.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }
                    }
                }
                else {
                    // The audio service is not available, so there is no currently playing track.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Verify that the cache status of this item is up-to-date,
                            // i.e. that the item is currently cached if the cache status indicates it.
                            if (cacheItem.cached) {
                                boolean exists = externalMediaAvailable && activity.hasCachedFile(cacheItem.fileTag);
                                if (!exists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = externalMediaAvailable && activity.hasCachedFile(cacheItem.fileTag);
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result that onPostExecute unboxes.
            return notify;
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do.
        }

        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so the adapter can be notified here.
            boolean notify = ((Boolean) o).booleanValue();
            // A task cancelled after its work finished makes no change to the list.
            if (!isCancelled() && notify && activity.recyclerView != null) {
                if (activity.recyclerView.getAdapter() != null) {
                    activity.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binding to AudioService is how this activity gets direct calls into the player; the
     * connection must arrive before playlist hand-off and autoplay can happen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance.
            player = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Blink if paused.
            if (player != null && isPlayingThisList() && player.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist != null && player != null) {
                Playlist pPlaylist = player.getPlaylist();
                // A player with no playlist, or an empty one, takes this activity's playlist.
                if (pPlaylist == null || pPlaylist.size() == 0) {
                    // No playlist assigned to the player. Just set it to ours.
                    player.setPlaylist(playlist);
                    player.playerType = 3;
                    player.setAutoResume(false);
                } else if (playlist.isSameAs(pPlaylist)) {
                    // The player already has this playlist, so use its instance.
                    playlist = pPlaylist;
                    player.playerType = 3;
                    player.setAutoResume(false);
                    // Make sure the adapter uses the same instance as the player.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pPlaylist);
                    }
                }
                // Play a track only if requested to do so by intent extra or initialization flag.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService selects the shared cache file, merges this activity's own cache
     * file into it, and then starts the sync task that aligns cache states with storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the shared audio cache.
            String sharedCacheFilename = "audio_cache.dat";
            boolean notFound = false;
            if (sharedCacheFilename.length() > 0) {
                if (cacheService.audioCacheMap != null) {
                    if (!sharedCacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(sharedCacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.selectCache(sharedCacheFilename, false);
                        }
                    }
                } else {
                    cacheService.selectCache(sharedCacheFilename, false);
                }
            }

            // Merge this activity's own cache into the shared one, unless it is known to be missing.
            String activityCacheFilename = "Radio267052_cache.dat";
            if (activityCacheFilename.length() > 0) {
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + activityCacheFilename, false);
                }
                if (!notFound && !activityCacheFilename.equals(cacheService.currentFileName)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("uk.dralarix.donmoen.extra.FILENAME", activityCacheFilename);
                    intent.putExtra("uk.dralarix.donmoen.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // A fresh task is needed on each connection because an AsyncTask can only be executed
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio267052.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Removes the pending blink run and marks the blinker stopped so startBlinker can post it
     * again; the time view is left visible so it is not stuck hidden.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop cleared the cached reference, then shows position
     * zero.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Looks the time view up lazily, so it works before or after the views were cached; a layout
     * without it is ignored.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * playlist with this list's name, id and current play order is stored in the manager before
     * the request; the result comes back as the PLAYLIST_EXPANDED broadcast and is saved by the
     * manager, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.donmoen.Radio267052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio267052_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio267052/radio_playlist_19";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playOrder = getCurrentPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio267052_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio267052_track_files);
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio267052_track_titles);
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio267052_track_descriptions);
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio267052_track_types);
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.FILENAME", "Radio267052_playlist.json");
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Builds the info dialog's text from the item and optional stream stats. For example, title
     * "Morning" with song "Song A" gives "Morning", two line breaks, then "Song A", and the stats
     * text lists status, listeners, peak, max and bitrate on separate lines. Artist, album and
     * year are always set empty, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        if (stats == null || stats == StreamStats.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else {
            String newLine = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackTitle = item.title + newLine + newLine + stats.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }
            trackShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * One permission is requested at a time, so only the first result is checked; an empty array
     * means the request was cancelled. The pending request is cleared in every branch, including
     * requests handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_PERMISSIONS_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds share text as "title (details) uri". For example, title "Hymn" with artist "A" and
     * year "1999" gives "Hymn (A, 1999)", album "B" and year "1999" gives "Hymn (B, 1999)", and
     * year alone gives "Hymn (1999)". Without a title the uri alone is used, and a null item gives
     * an empty description; every result is passed through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses.
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // The uri is appended after a space only when the item reports a public uri.
                description = item.hasPublicUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead; maxAgeInMillis limits how old a saved file may be.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("uk.dralarix.donmoen.Radio267052.PlaylistManager.action.LOAD", null,
                this, Radio267052_PlaylistManager.class);
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.FILENAME", "Radio267052_playlist.json");
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.donmoen.Radio267052.PlaylistManager.action.SAVE", null,
                this, Radio267052_PlaylistManager.class);
        intent.putExtra("uk.dralarix.donmoen.PlaylistManager.extra.FILENAME", "Radio267052_playlist.json");
        Radio267052_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the player without losing the playing track. Identical
     * lists pass straight through. A list that is not isSameAs the player's list is dropped,
     * leaving the player untouched. Otherwise the current index is moved to the track the player
     * is playing before the list is assigned.
     */
    private void mergePlaylist(Playlist playlistToMerge) {
        if (player != null) {
            if (playlistToMerge != null) {
                Playlist pPlaylist = player.getPlaylist();
                if (pPlaylist != null) {
                    // Check for identical playlists.
                    boolean identical = false;
                    // Identical means the same instance, or every listed field equal through
                    // ObjectUtils.equal.
                    if (this.playlist == pPlaylist) {
                        identical = true;
                    } else if (this.playlist instanceof Playlist) {
                        if (ObjectUtils.equal(
                                pPlaylist.title, this.playlist.title) &&
                                ObjectUtils.equal(pPlaylist.id, this.playlist.id) &&
                                ObjectUtils.equal(pPlaylist.expandMode, this.playlist.expandMode) &&
                                ObjectUtils.equal(pPlaylist.folder, this.playlist.folder) &&
                                ObjectUtils.equal(pPlaylist.playOrder, this.playlist.playOrder) &&
                                ObjectUtils.equal(pPlaylist.lastUpdated, this.playlist.lastUpdated) &&
                                ObjectUtils.equal(pPlaylist.repeatMode, this.playlist.repeatMode) &&
                                ObjectUtils.equal(pPlaylist.tag, this.playlist.tag) &&
                                ObjectUtils.equal(pPlaylist.items, this.playlist.items) &&
                                ObjectUtils.equal(pPlaylist.name, this.playlist.name)) {
                            identical = true;
                        }
                    }
                    if (!identical) {
                        if (pPlaylist.isSameAs(playlistToMerge)) {
                            // Keep the player's current track if it still matches the playing item.
                            int currentOrigPos = pPlaylist.getCurrentIndex();
                            // The player's old index is kept when it still points to the item
                            // being played. If not, the new list is searched first for an equal
                            // item, then for a uri equal ignoring case; for example, a playing uri
                            // "A.MP3" matches item "a.mp3" at index 4, which becomes the current
                            // index.
                            if (currentOrigPos == -1 ||
                                    !AudioItem.isSameItem(pPlaylist.getItem(currentOrigPos), player.getCurrentItem())) {
                                // Search the merged playlist for the track the player is playing.
                                currentOrigPos = -1;
                                AudioItem currentTrackItem = player.getCurrentItem();
                                if (currentTrackItem != null) {
                                    // First, search for items exactly matching the current track.
                                    int pos = -1;
                                    if (playlistToMerge.items != null &&
                                            currentTrackItem != null) {
                                        int n = playlistToMerge.items.size();
                                        for (int i = 0; i < n; i++) {
                                            if (currentTrackItem.equals(playlistToMerge.items.get(i))) {
                                                pos = i;
                                                break;
                                            }
                                        }
                                    }
                                    // If that yields no result, check if the URIs are the same, ignoring case.
                                    if (pos == -1) {
                                        String filename = currentTrackItem.uri;
                                        if (playlistToMerge.items != null && filename != null) {
                                            int n = playlistToMerge.items.size();
                                            for (int i = 0; i < n; i++) {
                                                if (filename.equalsIgnoreCase(playlistToMerge.items.get(i).uri)) {
                                                    pos = i;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    currentOrigPos = pos;
                                }
                            }
                            // A -1 or out-of-range result leaves the merged list's current index
                            // unchanged.
                            if (playlistToMerge.isValidIndex(currentOrigPos)) {
                                playlistToMerge.setCurrentIndex(currentOrigPos);
                            }
                        } else {
                            return;
                        }
                    }
                    // The list records the player's state so saveListState can store whether it
                    // was playing.
                    playlistToMerge.playerState = player.getState();
                }
                player.setPlaylist(playlistToMerge);
                player.playerType = 3;
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Autoplay starts only when the player is stopped or paused on another
     * list, so coming back to an activity whose list is already playing does not restart the
     * track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && player != null) {
            if (autoPlayTrack >= 0) {
                // A specific track was requested, so play that one.
                boolean playingThisList = playlist.isSameAs(player.getPlaylist());
                if (player.isStopped() ||
                        (player.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean playingThisList = playlist.isSameAs(player.getPlaylist());
                if (player.isStopped() ||
                        (player.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            }
            // Cleared only once both playlist and player exist, so a refresh before the player
            // connects leaves autoplay to onServiceConnected.
            autoPlayOnStart = false;
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;
        // Start the AudioService using the current playlist instance.
        playTrack(position);
        // Analytics: track clicks.
        Analytics.logEvent("Radio", "Play", "Radio267052");
    }

    @Override
    protected final boolean isNavigationDrawerEnabled() {
        return false;
    }

    /**
     * -1 means no color. A primary color paints the controls bar, and the secondary color goes to
     * applyThemeColor, which falls back to the theme color for -1.
     */
    @Override
    protected final void applyColors(int primarycolor, int secondaryColor) {
        if (primarycolor != -1) {
            controlsColor = primarycolor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    /**
     * Picks the icon and text color, either the given one or the toolbar theme's foreground color,
     * and tints the play, pause and stop icons and the title and time text with it. If the theme
     * attribute cannot be resolved and no color is given, the existing themeColor is kept.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // No color was specified so apply the theme color.
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, attr));
            }
        } else {
            themeColor = color;
        }
        themeTint = themeColor;
        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeTint = ThemeUtils.getTintColor(ThemeUtils.wrapTheme(this, attr), themeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // For TextViews.
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only valid indexes get a menu. Track info is offered only when the item exists, and the
     * ringtone entry also requires telephony, matching the check in setTrackAsSound.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index set by populateContextMenu, so -1 means a menu item not
     * built here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Storing pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // lookup for this track.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Setting sounds needs the system write-settings permission first. When it is missing
            // the user is sent to the settings screen, and onActivityResult continues with the
            // storage permission.
            case RINGTONE_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_RINGTONE_PERMISSIONS_REQUEST_CODE, index);
                    } else {
                        requestSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST_CODE, index);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, index);
                    } else {
                        requestSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE, index);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SET_ALARM_SOUND_PERMISSIONS_REQUEST_CODE, index);
                    } else {
                        requestSettingsPermission(SET_ALARM_SOUND_PERMISSIONS_REQUEST_CODE, index);
                    }
                }
                break;
            // The describeItem text is used; the source title is a fallback when that text is
            // empty.
            case SHARE_GROUP_ID:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TitleLookup.getTitle(this, sourceId));
                            }
                            intent= new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this index and wraps it in a PendingIntent, so the cache
            // service can start playback when the download finishes. It carries a load intent so
            // the player can reload this playlist by id. Each PendingIntent gets its own request
            // code from RequestCodes.next, so they do not replace each other.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Intent that starts playback once the download has finished.
                        Intent playIntent = new Intent("uk.dralarix.donmoen.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("uk.dralarix.donmoen.extra.TRACK_INDEX", index);
                        playIntent.putExtra("uk.dralarix.donmoen.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("uk.dralarix.donmoen.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("uk.dralarix.donmoen.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio267052_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("uk.dralarix.donmoen.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio267052_PlaylistManager.createLoadIntent(this,
                                "Radio267052_playlist.json");
                        playIntent.putExtra("uk.dralarix.donmoen.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound service is called directly; otherwise the service is started
                            // with the DOWNLOAD action and the same autoplay intent.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.donmoen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.donmoen.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.donmoen.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            // Analytics: track clicks.
                            Analytics.logEvent("Radio", "Play", "Radio267052");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, through the bound service or by starting it; live
            // streams and items that cannot be cached are skipped.
            case CACHE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("uk.dralarix.donmoen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.donmoen.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Only queued or downloading items can be cancelled. The cancel goes to FileDownloader
            // with a timestamp and the current cache file name.
            case CANCEL_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        if (service.audioCacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = service.audioCacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("uk.dralarix.donmoen.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", uri);
                                cancelIntent.putExtra("uk.dralarix.donmoen.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("uk.dralarix.donmoen.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups play the track through the player as started here.
            case PLAY_HERE_GROUP_ID:
            case PLAY_BACKGROUND_GROUP_ID:
                playTrack(index);
                // Analytics: track clicks.
                Analytics.logEvent("Radio", "Play", "Radio267052");
                break;
            // Pauses only when the chosen row is the current item of the list the player is
            // playing.
            case PAUSE_HERE_GROUP_ID:
                if (player != null && playlist != null) {
                    boolean playingThisList = playlist.isSameAs(player.getPlaylist());
                    if (playingThisList && playlist.isCurrent(index)) {
                        player.playerType = 3;
                        player.setAutoResume(false);
                        Intent playerIntent = new Intent(player.getActionPause(), null,
                                this, player.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            case STOP_HERE_GROUP_ID:
                if (player != null && playlist != null) {
                    boolean playingThisList = playlist.isSameAs(player.getPlaylist());
                    if (playingThisList && playlist.isCurrent(index)) {
                        player.playerType = 3;
                        player.setAutoResume(false);
                        Intent playerIntent = new Intent(player.getActionStop(), null,
                                this, player.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            // For the playing track, the loaded track is released and its saved position reset to
            // 0. For any other track only the saved position is reset, and only with a bound cache
            // service; the list is redrawn when anything changed.
            case RESTART_HERE_GROUP_ID:
                if (player != null && playlist != null) {
                    boolean updateDisplay = false;
                    boolean playingThisList = playlist.isSameAs(player.getPlaylist());
                    if (playingThisList && playlist.isCurrent(index)) {
                        player.playerType = 3;
                        player.setAutoResume(false);
                        player.releaseCurrentTrack();
                        if (cacheService != null) {
                            cacheService.savePosition(playlist.getItemUri(index), 0);
                        }
                        updateDisplay = true;
                    } else if (cacheService != null) {
                        cacheService.savePosition(playlist.getItemUri(index), 0);
                        updateDisplay = true;
                    }
                    if (updateDisplay) {
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by starting the service with
            // the DELETE action.
            case REMOVE_FROM_CACHE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("uk.dralarix.donmoen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Every handled group returns true, even when no action was taken.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Receives the playlist manager's results and installs each loaded or expanded playlist in the
     * activity, the adapter and, when it held this list or none, the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the player should take the new list is decided before this.playlist is
            // replaced, because the check compares against the old list.
            if ("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save a reference to the updated playlist.
                boolean replacePlayerPlaylist = false;
                if (player != null) {
                    Playlist pPlaylist = player.getPlaylist();
                    if (pPlaylist == null || pPlaylist.isSameAs(Radio267052.this.playlist)) {
                        replacePlayerPlaylist = true;
                    }
                } else {
                    replacePlayerPlaylist = false;
                }
                // Use any previously set repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                // The saved repeat mode and play order overwrite whatever the loaded file held.
                Playlist.PlayOrder playOrder = getCurrentPlayOrder();
                Playlist loadedPlaylist = Radio267052_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio267052.this.playlist = loadedPlaylist;
                    Radio267052.this.playlist.repeatMode = repeatMode;
                    Radio267052.this.playlist.playOrder = playOrder;
                    mergePlaylist(Radio267052.this.playlist);
                    Radio267052.this.refreshList();
                    // The loaded list is saved back so the file holds the merged state and modes.
                    savePlaylist();
                    if (replacePlayerPlaylist) {
                        // Merge the new playlist into the player.
                        player.setPlaylist(Radio267052.this.playlist);
                        player.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Blink if paused.
                    if (player != null && isPlayingThisList() && player.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save a reference to the updated playlist.
                boolean replacePlayerPlaylist = false;
                if (player != null) {
                    Playlist pPlaylist = player.getPlaylist();
                    if (pPlaylist == null || pPlaylist.isSameAs(Radio267052.this.playlist)) {
                        replacePlayerPlaylist = true;
                    }
                } else {
                    replacePlayerPlaylist = false;
                }
                // Use any previously set repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.PlayOrder playOrder = getCurrentPlayOrder();
                Playlist loadedPlaylist = Radio267052_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio267052.this.playlist = loadedPlaylist;
                    Radio267052.this.playlist.repeatMode = repeatMode;
                    Radio267052.this.playlist.playOrder = playOrder;
                    mergePlaylist(Radio267052.this.playlist);
                    Radio267052.this.refreshList();
                    if (replacePlayerPlaylist) {
                        // Merge the new playlist into the player.
                        player.setPlaylist(Radio267052.this.playlist);
                        player.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                String statusStr = intent.getStringExtra("uk.dralarix.donmoen.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // No new items, so stop the spinner.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.donmoen.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("uk.dralarix.donmoen.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    /**
     * Delegates to the shared helper with "none" as its second argument.
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.shouldShowAds(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Content ad banner, if present.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, linearLayout);
    }

    /**
     * Class names come from a string array resource rather than code.
     */
    @Override
    public final String[] getActivityClassNames() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio267052_activity_title);
    }

    /**
     * False when either side is missing; otherwise playlist equivalence is judged by
     * Playlist.isSameAs, not by identity.
     */
    private boolean isPlayingThisList() {
        return player != null && playlist != null && playlist.isSameAs(player.getPlaylist());
    }

    /**
     * The running flag keeps repeated Paused broadcasts from posting the task more than once.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * The pause button shows only when play is requested and the player is on this list; otherwise
     * the play button shows. The two buttons swap between VISIBLE and GONE, so exactly one takes
     * space.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean showPause = false;
        if (play && isPlayingThisList()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * player state name and current index. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Scroll position.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state (playing, paused, or stopped).
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file, holding the
     * repeat and play order settings.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("uk.dralarix.donmoen.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Updates the player, the activity's playlist and the stored setting, so a later load or
     * expand picks up the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (player != null) {
            player.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        return Playlist.RepeatMode.valueOf(
                getSettingsPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The stored setting wins. Without it the order comes from the activity's playlist, then the
     * player, then SEQUENTIAL.
     */
    private Playlist.PlayOrder getCurrentPlayOrder() {
        String savedOrder = getSettingsPrefs().getString(PLAY_ORDER_KEY, null);
        Playlist.PlayOrder result = savedOrder != null ? Playlist.PlayOrder.valueOf(savedOrder) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else if (player != null) {
                result = player.getPlayOrder();
            } else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The activity's and the player's playlists may be different instances, so both get the new
     * order.
     */
    private void setPlayOrder(Playlist.PlayOrder order, String msg) {
        if (playlist != null) {
            playlist.playOrder = order;
        }
        Playlist pPlaylist = null;
        if (player != null) {
            pPlaylist = player.getPlaylist();
        }
        if (pPlaylist != null) {
            pPlaylist.playOrder = order;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAY_ORDER_KEY, order.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Null counts as not new, so a null uri never starts a lookup.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Track info listeners may call this off the main thread, so the dialog work is posted to the
     * handler. infoTask and pendingItem are cleared at once so a cancel or a second callback finds
     * nothing pending.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False without a bound cache service or a tag; otherwise checks that the file at the
     * service's path for the tag exists.
     */
    private boolean hasCachedFile(String cacheFileTag) {
        if (cacheService != null && cacheFileTag != null && cacheFileTag.length() > 0) {
            String filename = cacheService.getCacheFilePath(cacheFileTag);
            return (new File(filename)).exists();
        }
        return false;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then explains why the settings screen is needed; OK opens it for
     * result, and any other answer or a cancel drops the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the Android settings for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.donmoen"));
                        startActivityForResult(intent, SHOW_SETTINGS_REQUEST);
                        break;
                    // default is placed before BUTTON_NEGATIVE so any other button falls into the
                    // clearing code.
                    default:
                        // Fall through.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio267052.this.pendingRequestCode = -1;
                        Radio267052.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio267052.this.pendingRequestCode = -1;
                Radio267052.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * After the settings screen, the pending request continues to the storage permission if the
     * write permission is now held; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SHOW_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // If there is a pending request, start the permission check.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // User denied the new permission, clear out any pending request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the request and asks for storage write permission, showing an explanation dialog
     * first when the system suggests one. The result arrives in onRequestPermissionsResult with
     * pendingRequestCode as the code, and when permission is already held the sound is set at
     * once.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission by showing the system dialog box.
                                ActivityCompat.requestPermissions(Radio267052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // Fall through.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio267052.this.pendingRequestCode = -1;
                                Radio267052.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio267052.this.pendingRequestCode = -1;
                        Radio267052.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, clickListener, cancelListener);
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Codes other than the three sound codes are ignored here, but the pending request is
            // still cleared.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSIONS_REQUEST_CODE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST_CODE:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSIONS_REQUEST_CODE:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only fully mounted storage counts; read-only storage fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones. Each failure shows a toast; on success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.donmoen.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("uk.dralarix.donmoen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.donmoen.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is saved in onSaveInstanceState and reapplied in onCreate, so the title text
     * outlives recreation.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the current index and plays it through the player service. The adapter's item only
     * confirms the index exists. Nothing is sent until the player is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && player != null) {
            player.setPlaylist(playlist);
            player.playerType = 3;
            player.setAutoResume(false);
            Intent intent = new Intent(player.getActionPlay(), null,
                    this, player.getClass());
            intent.putExtra("uk.dralarix.donmoen.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi read the now-playing text
            // again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the title, time and buttons only when the player is on this list. The title is read
     * from the player only when no title view is cached. A position of -1 shows as "0:00", and a
     * playing player starts the one-second progress updater.
     */
    private void refreshPlaybackUi() {
        if (player != null && isPlayingThisList()) {
            if (player.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(player.getNowPlayingText());
                }
                int position = player.getPosition();
                String now;
                if (position != -1) {
                    now = TimeFormatter.format(position);
                } else {
                    now = "0:00";
                }
                setTimeText(now);
                if (player.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(player.isPlaying());
        }
    }

    /**
     * Runs every 1000 ms while the player is playing, posting itself again each time and stopping
     * once playback stops. It updates the seek bar and time when a seek bar was found, and
     * otherwise the time text alone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (player != null) {
                if (seekBar != null) {
                    int position = player.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = player.getPosition();
                    String now;
                    if (position != -1) {
                        now = TimeFormatter.format(position);
                        setTimeText(now);
                    } else {
                        now = "0:00";
                        setTimeText(now);
                    }
                    if (player.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the menu item exists the spinner is shown and the flag cleared. Otherwise the flag stays
     * true, so onCreateOptionsMenu starts the spinner once the menu exists.
     */
    private void startRefreshSpinner() {
        refreshInProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }

    /**
     * The flag is cleared even when no menu item exists, so a later menu creation does not start
     * the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    // Activity overrides.

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved state, reads the autoplay extras, and either
     * starts a playlist load or builds the playlist from resources. Service binding and receivers
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Radio267052_activity_title);

        // Inflate the primary controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Stop button.
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Set up the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Load previously saved state.
        boolean gettingTrackInfo = false;
        // Restores the track info dialog data, the title, the refresh flags and the expandable
        // flag; a saved pending item means a lookup was running.
        if (savedInstanceState != null) {
            // Track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Action items.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Overall playlist.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If there is an intent extra specifying a track, then autoplay that one.
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Start the player on a fresh start, but not when coming back from the notification.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
        boolean managerPresent = false;
        // When the manager is already loading or expanding, its coming broadcast will supply the
        // playlist, so no new request is made.
        if (Radio267052_PlaylistManager.isLoadingOrExpanding(this)) {
            managerPresent = true;
        }
        if (!managerPresent) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day. While a track info dialog is open or being fetched, a
                // zero max age is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio267052/radio_playlist_19";
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
                Resources res = getResources();
                String[] fileNames = res.getStringArray(R.array.Radio267052_track_files);
                String[] titles = res.getStringArray(R.array.Radio267052_track_titles);
                String[] descriptions = res.getStringArray(R.array.Radio267052_track_descriptions);
                String[] trackTypeNames = res.getStringArray(R.array.Radio267052_track_types);

                // Build the track list from the resource arrays.
                playlistBuilder.items = null;
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;
                boolean cancelled = false;
                // All four arrays must exist and be the same length. Otherwise items stays null
                // and the playlist is built with no items.
                if (fileNames != null && titles != null && descriptions != null && trackTypeNames != null
                        && fileNames.length == titles.length && fileNames.length == descriptions.length
                        && fileNames.length == trackTypeNames.length) {
                    playlistBuilder.items = new ArrayList<>(fileNames.length);
                    for (int i = 0; i < fileNames.length; i++) {
                        if (playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        // Each type name must be an AudioItem.TrackType constant, or valueOf
                        // throws.
                        AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypeNames[i]);
                        AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                        itemBuilder.uri = fileNames[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.trackType = trackType;
                        playlistBuilder.items.add(itemBuilder.build());
                    }
                }
                if (!cancelled) {
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.DONE;
                }

                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.playOrder = getCurrentPlayOrder();
                playlistBuilder.repeatMode = getCurrentRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            // A fresh start still reads whether the list is expandable so the refresh action
            // appears; the spinner is shown if an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Radio267052_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Content ad banner, if present.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, linearLayout);
        // Reads the current screen rotation from the window manager.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * The refresh action is kept only when refreshNeeded is set. A spinner deferred by
     * startRefreshSpinner starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share menu item if permitted.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Show refresh menu item if expandable.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds each dialog once. The info dialog's OK button and cancel both clear showingTrackInfo,
     * and the progress dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // User canceled dialog.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the track fields into the views,
     * hiding empty sections. For the progress dialog it starts a new lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String text;
                    if (trackTitle != null && trackTitle.length() > 0)
                        text = trackTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    tv.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, so the saved offset
                            // applies to the measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Without a pending item only a toast is posted, and the progress dialog stays as
                // shown.
                if (pendingItem == null) {
                    // Track was removed from list.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        });
                    }
                    break;
                }
                final AudioItem item = pendingItem;
                if (item.trackType.isLiveStream()) {
                    // Stream-based track.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void updateInfo(String html, StreamStats stats) {
                                if (stats == null) {
                                    stats = StreamStats.empty();
                                }
                                final StreamStats streamStats = stats;
                                // A null result, empty stats or a zero status is remembered as
                                // bad, and the dialog still opens with whatever stats came back.
                                if (html == null || streamStats == StreamStats.empty() || streamStats.status == 0) {
                                    lastBadHtml = html;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                fillTrackInfo(item, streamStats);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                } else {
                                    // pendingItem may have been cleared by a cancel, in which case
                                    // nothing is shown.
                                    if (pendingItem != null) {
                                        showTrackInfo(pendingItem, streamStats);
                                    }
                                }
                            }
                        };
                        final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    } else {
                        // The same HTML failed last time, so just display the item.
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // File-based track.
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void updateInfo(String html, StreamStats stats) {
                            if (pendingItem != null) {
                                showTrackInfo(pendingItem, stats);
                            }
                        }
                    };
                    // Asset files are opened through the asset manager. The playlist folder is a
                    // prefix, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        // Asset-based track.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        String filename = null;
                        try {
                            filename = item.uri;
                            String baseFolder = playlist.folder;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                filename = baseFolder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                        fillTrackInfo(item, StreamStats.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other file tracks are read from their uri by a stream task.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retaining marks a configuration change and is reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the pending lookup item, the info dialog fields and scroll, the refresh flags, the
     * expandable flag and the title, and onCreate reads them back under the same keys. The scroll
     * offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        // Track info dialog.
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        // Flag for playlist expansion.
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // TextView.
        state.putString("StatusText", statusText);
    }

    /**
     * For an expandable list, a saved EXPANDED status expands again and SAVED reloads a file up to
     * one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio267052_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only if
     * not already done, then refreshes the controls with whatever the player already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Bind to the player service so that we can send commands to the mediaplayer.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent playerIntent = new Intent("uk.dralarix.donmoen.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("uk.dralarix.donmoen.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service, which keeps the list's cache states.
        if (!cacheBound) {
            bindService(new Intent("uk.dralarix.donmoen.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create and add a BroadcastListener to receive updates from AudioService.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.donmoen.broadcast.STATE_CHANGED");
            // Add other actions, if any.
            filter.addAction("uk.dralarix.donmoen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.donmoen.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.donmoen.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.donmoen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create and add a BroadcastListener to receive updates from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.donmoen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.donmoen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and add a BroadcastListener to receive updates from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.donmoen.Radio267052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retaining = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the sync task, unbinds both services, unregisters the receivers, and drops cached views so
     * later lookups find fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio267052_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Detach the broadcast receiver for the AudioService player.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Detach the broadcast receiver for the SetRingtoneService.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Detach the broadcast receiver for the PlaylistManager.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any track info lookup and drops the player reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        player = null;

        super.onDestroy();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the player service; previous and
     * next move only the local index when the player is on another list; the shuffle and repeat
     * indicators switch modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (player != null) {
                player.setPlaylist(playlist);
                player.playerType = 3;
                Intent playerIntent = new Intent(player.getActionPlay(), null,
                        this, player.getClass());
                // The play intent carries the playlist's current index, or 0 without a playlist.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playerIntent.putExtra("uk.dralarix.donmoen.extra.TRACK_INDEX", index);
                playerIntent.putExtra("uk.dralarix.donmoen.extra.PLAYER_TYPE", 3);
                startService(playerIntent);
                // Analytics: track clicks.
                Analytics.logEvent("Radio", "Play", "Radio267052");
            }
        } else if (id == R.id.pause) {
            if (player != null) {
                Intent playerIntent = new Intent(player.getActionPause(), null,
                        this, player.getClass());
                startService(playerIntent);
            }
        } else if (id == R.id.stop) {
            if (player != null) {
                Intent playerIntent = new Intent(player.getActionStop(), null,
                        this, player.getClass());
                startService(playerIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisList()) {
                Intent playerIntent = new Intent(player.getActionPrevious(), null,
                        this, player.getClass());
                startService(playerIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisList()) {
                Intent playerIntent = new Intent(player.getActionNext(), null,
                        this, player.getClass());
                startService(playerIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getCurrentPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode modeToApply = getCurrentRepeatMode();
            switch (modeToApply) {
                case OFF:
                    modeToApply = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(modeToApply, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    modeToApply = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(modeToApply, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    modeToApply = Playlist.RepeatMode.OFF;
                    setRepeatMode(modeToApply, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Any item returning false is passed to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();
            // Analytics: track clicks.
            Analytics.logEvent("Radio", "Refresh", "Radio267052");
        } else if (id == R.id.share) {
            String msg = "";
            if (player != null && player.hasTrack()) {
                String title = player.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem playingItem = player.getCurrentItem();
                if (playingItem != null && playingItem.hasPublicUri()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + playingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeItem(playlist.getCurrentItem());
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, TitleLookup.getTitle(this, sourceId));
            }
            Intent intent= new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_on) {
            setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
            result = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (id == R.id.stop) {
            if (player != null) {
                Intent playerIntent = new Intent(player.getActionStop(), null,
                        this, player.getClass());
                startService(playerIntent);
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            result = false;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
