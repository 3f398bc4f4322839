/*
 * Owns one MediaPlayer and drives it through Stopped, Preparing, Playing and Paused for the
 * current playlist. Commands arrive as start intents. Each new track releases the old player and
 * prepares a new one asynchronously, and it starts only once preparation is done and audio focus
 * is granted. Every state change is copied into the playlist, broadcast locally and shown in the
 * foreground notification. While playing, a position broadcast goes out every second. A request
 * for a playlist that is not loaded sends its load intent, and playback continues from the static
 * onPlaylistLoaded callback.
 */
package uk.dralarix.donmoen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Screens bind it (with the START action) to hand
 * it their playlist and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports
 * through local broadcasts and shows a now-playing notification that reopens the screen the
 * playlist belongs to.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "uk.dralarix.donmoen.audio.action.PLAY";
    static final String ACTION_PAUSE = "uk.dralarix.donmoen.audio.action.PAUSE";
    static final String ACTION_STOP = "uk.dralarix.donmoen.audio.action.STOP";
    static final String ACTION_PREVIOUS = "uk.dralarix.donmoen.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "uk.dralarix.donmoen.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "uk.dralarix.donmoen.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "uk.dralarix.donmoen.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "uk.dralarix.donmoen.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "uk.dralarix.donmoen.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "uk.dralarix.donmoen.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "uk.dralarix.donmoen.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "uk.dralarix.donmoen.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "uk.dralarix.donmoen.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "uk.dralarix.donmoen.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "uk.dralarix.donmoen.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "uk.dralarix.donmoen.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "uk.dralarix.donmoen.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "uk.dralarix.donmoen.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "uk.dralarix.donmoen.audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist manager's callbacks. */
    private static AudioService instance;
    /**
     * Runs on the main thread, where the position ticks, the playlist callbacks and the service's
     * own callbacks all run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Which kind of screen drives the player (3: a radio screen). */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Decides whether a short focus loss is followed by resuming play.
     */
    private boolean autoResume;
    /**
     * Set when focus is lost while playing and cleared on the next gain.
     */
    private boolean resumeOnFocusGain;
    /**
     * Id and track of a playlist that was asked for but is not yet loaded; cleared once it plays
     * or its load intent fails.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every second only while Playing, so a pause or stop ends the loop;
     * releasePlayer also removes any pending run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The playlist manager has loaded a playlist: a player waiting for it plays on.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread because the caller may be on another thread. When no service
        // instance is running, the loaded playlist is ignored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) instance.playAwaited(playlist);
            }
        });
    }

    /**
     * The playlist manager has built a playlist afresh: a player waiting for it plays on.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored so that the static callbacks can reach the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Intents without an action, including a restart with a null intent, are ignored;
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        if (action == null) return START_NOT_STICKY;
        // Keeps the previous player type when the extra is missing.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: while playlist "A" is loaded, PLAY arrives for "B" with a load intent, so
            // the index is saved and the load intent is sent instead of playing now.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this playlist: have it loaded, and play once it is there.
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no callback will come, so the wait is dropped.
                    awaitedPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrent(index))) {
                // A paused player resumes in place when the request names no track or the current
                // one; any other index restarts from the beginning.
                resume();
            } else {
                // A missing index falls back to the playlist's current track. With no playlist, -1
                // makes play report that there is no track.
                play(index >= 0 ? index : playlist != null ? playlist.getCurrentIndex() : -1);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist decides whether there is a previous track; false leaves playback as it
            // is.
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a skip by the user, unlike the TRACK_ENDED that onCompletion passes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only while it still points at this instance.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void playAwaited(Playlist loaded) {
        // Ignores loads for other playlists and empty playlists, and any load that arrives after
        // the wait was cleared.
        if (loaded != null && loaded.size() > 0 && loaded.id != null && loaded.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            // awaitedTrackIndex may be -1, which play rejects with a no-track error.
            play(awaitedTrackIndex);
        }
    }

    /**
     * Starts the playlist's track at index from the beginning.
     */
    private void play(int index) {
        // An invalid index sends an error and leaves the current player untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.no_track));
            return;
        }
        // Releasing the old player first also gives up focus and stops the position ticks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "radio" and uri "a.mp3" open the asset "radio/a.mp3"; with no
                // folder, the uri itself is the asset path.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                fd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once and onPrepared starts playback later, so the state set
            // below is only Preparing.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened ends in Stopped, with an error that names the track.
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.audio_error_playing, currentItem.title));
            return;
        }
        // Broadcasts go out in this order: track changed, then the title, then Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);
    }

    private void resume() {
        // Resuming needs focus; if focus is refused, the track stays paused.
        if (mediaPlayer != null && state == PlaybackState.Paused && requestFocus()) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (mediaPlayer != null && state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Lets go of the current track; playing it again starts it from the beginning.
     */
    public void releaseCurrentTrack() {
        stop();
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionUpdater);
        // Focus is given up only when a player existed, so repeated calls have no further effect.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    private boolean requestFocus() {
        // Only a granted request counts; any other result returns false.
        return ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a late callback from a player that another track has already replaced.
        if (mp != mediaPlayer) return;
        // Without focus the prepared track is stopped rather than played.
        if (!requestFocus()) {
            stop();
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A track that ends moves the playlist on by its repeat mode and play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's next method decides by repeat mode and play order; false at the end stops
        // and releases the player.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // currentItem survives stop, so the null check matters only before any track has been
        // chosen.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        sendError(getString(R.string.audio_error_playing, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A call or another player pauses the track; it plays on after a short interruption when
     * autoResume is set.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // On regaining focus, only a pause caused by a focus loss is resumed, and the flag is
        // cleared either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnFocusGain) resume();
            resumeOnFocusGain = false;
        } else if (state == PlaybackState.Playing) {
            // Any loss while playing pauses the track. Resuming later needs autoResume and a short
            // loss, not a permanent AUDIOFOCUS_LOSS. Example: a short call pauses the track and,
            // with autoResume set, play continues when it ends.
            resumeOnFocusGain = autoResume && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copies the state into the playlist so that screens reading it agree with the service.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Removing first keeps a single tick chain running even when Playing is set twice.
            mainHandler.removeCallbacks(positionUpdater);
            mainHandler.postDelayed(positionUpdater, 1000);
        }
        // Every state change, including a change to Stopped, refreshes or removes the
        // notification.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // With this category on the intent, a receiver's filter must list CATEGORY_DEFAULT to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track is on, the service runs in the foreground with a notification that reopens
     * the playlist's screen (the playlist id is its class name).
     */
    private void updateNotification() {
        // When stopped, or when there is no playlist id, foreground mode is dropped and the
        // notification is removed.
        if (state == PlaybackState.Stopped || playlist == null || playlist.id == null) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating an existing id again keeps the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // playlist.id is used as an activity class name, so it must name an activity of this app.
        Intent open = new Intent().setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        // SINGLE_TOP reuses the screen when it is already on top instead of stacking a copy.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 gives one shared pending intent, which FLAG_UPDATE_CURRENT refreshes each
        // time.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_paused : R.string.audio_playing))
                .setContentIntent(content)
                .setOngoing(state != PlaybackState.Paused)
                .build();
        // Called on every state change, which both enters foreground mode and updates the
        // notification shown.
        startForeground(NOTIFICATION_ID, notification);
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes the player's current state at once.
        if (playlist != null) playlist.playerState = state;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Has no effect until a playlist is set.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * Milliseconds into the track, or -1 before it is ready.
     */
    public int getPosition() {
        // Only a prepared player has a position; during Preparing or Stopped the answer is -1.
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            return mediaPlayer.getCurrentPosition();
        return -1;
    }

    public boolean isPlaying() {
        // Preparing counts as playing, so callers treat a track as playing before its sound
        // starts.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Playing over the network rather than from a file on the device.
     */
    public boolean isStreaming() {
        // True for web URIs only; assets and other schemes count as local.
        return currentItem != null && currentItem.hasPublicUri();
    }
}
