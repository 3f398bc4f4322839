/*
 * Keeps a map of audio items keyed by their source URI, starts downloads and cache saves and loads
 * in companion services, and turns their local broadcasts into its own AudioCache broadcasts for
 * the rest of the app. Requests arrive as onStartCommand actions or through the bound
 * AudioCacheApi methods; requestDownload queues a FileDownloader job, and four receivers
 * registered in onCreate update item states as the downloader, saver, loader and updater report
 * back. A counter and the pendingDownloads set decide when the service leaves the foreground,
 * which is also when it saves the map if a status changed since the last successful save began.
 * Maps are shared by file name through a static registry; startSaving registers the map under its
 * name before it starts the saver, and a load held in pendingLoadName starts only after the
 * running save reports its outcome.
 */
package uk.dralarix.donmoen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers below run on the main thread, where LocalBroadcastManager delivers, and no field
 * here is guarded by a lock; only the static registry uses a concurrent map.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the cache file the active map belongs to. It is set only by selectCache, is the
     * default name for SAVE_CACHE and LOAD_CACHE, goes out with each download so its reply can be
     * matched back here, and names the file saveIfChanged writes.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    private NotificationManager    notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads this service is waiting on. Every removal path sets the field back to null
     * once the set is empty, so null means nothing is pending, and isPending treats null as not
     * pending.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millisecond times compared by hasUnsavedChanges: lastChangeTime moves on item
     * status changes and after a load or merge, saveStartTime when a save is started, and
     * lastSaveTime to that start time once the save succeeds.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private int foregroundCount;

    /**
     * Name of the save in progress, or empty; startSaving drops a second save of the same name,
     * and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in progress; startLoading skips a request for this same name, and loader
     * replies other than merges are matched against it.
     */
    private String loadingFileName;
    /**
     * Name of a load to start once the running save reports back; each saver outcome starts it and
     * clears it, and startLoading and a matching LOADED also clear it.
     */
    private String pendingLoadName = "";
    private AudioCacheApi.CacheStatusListener statusListener;
    /**
     * Registry of cache maps by file name, static so it outlives any one service instance;
     * registerCache creates it on first use and getCache returns null before that.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Receives the map's own delete results and reports each as a DELETED broadcast, or as an
     * ERROR carrying the localized message with the file's path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starts with an empty map built with the same value getDefaultCacheSize returns; selectCache
     * and mergeAndDeleteCache swap it for a registered map later, and onDestroy sets it to null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(1024, deleteListener);

    /**
     * Value passed as the first constructor argument wherever this class builds a fresh
     * AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // foregroundCount counts requestDownload calls that queued a download. It is
        // lowered only by DOWNLOADED, CANCELLED and ERROR events for the current cache file or a
        // pending key. The foreground state ends only when the count is back to zero.
        ++foregroundCount;
        // Every call and every PROGRESS update use the same notification id, so concurrent
        // downloads share one notification that each event redraws.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Tracks FileDownloader events. An event concerns this service if it was sent with the current
     * cache file name or if its key is already in the current map, but the foreground counter is
     * lowered only for the current file or a pending key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.AUDIO_CACHE_FILENAME");
            // Compares the AUDIO_CACHE_FILENAME that requestDownload put into the request with the
            // file selected now; a selectCache in between makes an earlier download look like
            // another file's.
            boolean isCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            String key;
            if ("uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("uk.dralarix.donmoen.extra.TO_PATH");
                    AudioCacheService.this.audioCacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Recording the key makes isPending true for it, so the DOWNLOADED, CANCELLED
                    // or ERROR that follows takes the counting path even if requestDownload here
                    // did not queue it; the set keeps one copy of a key.
                    AudioCacheService.this.addPendingDownload(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            if ("uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String path;
                    if (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(key)) {
                        path = intent.getStringExtra("uk.dralarix.donmoen.extra.TO_PATH");
                        // Sets the flag that deleteItem clears after it removes the file, then
                        // marks the item DOWNLOADED.
                        AudioCacheService.this.audioCacheMap.setItemFlag(key, true);
                        AudioCacheService.this.audioCacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay needs both the flag and a PendingIntent in the reply; a
                        // PendingIntent cancelled by its owner is skipped without error.
                        if (intent.getBooleanExtra("uk.dralarix.donmoen.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.donmoen.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the key is removed below, since removing it first would make
                        // isPending false and the counter would not drop for a pending download of
                        // another file.
                        boolean wasForeground = isCurrent || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // The counter drops once per finished download and is clamped at zero.
                        // Example: two queued downloads give a count of 2; the first DOWNLOADED
                        // leaves 1 and the notification stays, the second reaches 0, starts a save
                        // if anything changed and removes the notification.
                        if (wasForeground && --AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("uk.dralarix.donmoen.extra.TO_PATH");
                        // The updater needs the file name, key and target path all non-empty;
                        // otherwise the event is not recorded for that other file.
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("uk.dralarix.donmoen.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, then the file name, key
                                // and path are written under the updater's own extra names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("uk.dralarix.donmoen.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("uk.dralarix.donmoen.extra.KEY", key);
                            updateIntent.putExtra("uk.dralarix.donmoen.extra.PATH", toPath);
                            // Started as a foreground service, which on Android 8 and later
                            // requires the updater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("uk.dralarix.donmoen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only redraws the shared notification; it changes no item state and no
                // counter.
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(key))) {
                    // Missing byte counts read as 0.
                    long progress = intent.getLongExtra("uk.dralarix.donmoen.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("uk.dralarix.donmoen.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("uk.dralarix.donmoen.extra.TO_PATH");
                    String fn = "";
                    if (path != null) {
                        fn = getFileName(path);
                    }
                    // The long byte counts are narrowed to int for setProgress; for example
                    // 1,500,000 of 3,000,000 bytes draws a half-full bar. The builder is shared,
                    // so the text and progress set here stay on it for later builds.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fn).setProgress((int) total, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("uk.dralarix.donmoen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel marks the item CANCELLED whenever the key belongs here, but unwinds the
                // pending set and counter only for the current file or a pending key.
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(key))) {
                    AudioCacheService.this.audioCacheMap.setItemStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Same clamp as for DOWNLOADED: reaching zero saves changes and ends the
                        // foreground state.
                        if (--AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("uk.dralarix.donmoen.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.audioCacheMap.hasItem(key))) {
                    AudioCacheService.this.audioCacheMap.setItemStatus(key, CacheItem.CacheState.ERROR);
                    // A downloader message is passed on in the FILE extra of the AudioCache ERROR
                    // broadcast; with no message, broadcastError sends the same action with an
                    // empty FILE extra.
                    String errorMessage = intent.getStringExtra("uk.dralarix.donmoen.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("uk.dralarix.donmoen.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Pending set and counter are unwound exactly as for CANCELLED.
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (--AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. Replies flagged MERGE_AND_DELETE concern another
     * cache file being folded into the current map; the others matter only when they name the
     * current or the loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("uk.dralarix.donmoen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merged result counts as a change, so lastChangeTime moves and the next
                    // saveIfChanged writes the merged map; loadingFileName is left as it is on
                    // this path.
                    if (intent.getBooleanExtra("uk.dralarix.donmoen.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDeleteCache(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Switches to the map now registered under this name and applies mergeFrom
                        // with the map held until now; lastChangeTime is set after the switch so
                        // the result counts as unsaved.
                        AudioCacheService.this.selectCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing loadingFileName lets a later startLoading of the same name go
                        // ahead.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                // Only a cancel for the load in progress is reported, and it frees loadingFileName
                // for another try.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                // For a merge source that is missing, a notfound_ flag is stored under its name in
                // the service's preferences, the same flag mergeAndDeleteCache sets once it has
                // merged a file.
                if (intent.getBooleanExtra("uk.dralarix.donmoen.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                // Errors while loading a merge source are dropped without a broadcast.
                if (!intent.getBooleanExtra("uk.dralarix.donmoen.extra.MERGE_AND_DELETE", false) && fileName != null
                        && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the three outcomes of AudioCacheSaver for the save in progress. Each clears
     * savingFileName and then starts the load held in pendingLoadName, so a queued load waits
     * until the save has finished one way or another.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("uk.dralarix.donmoen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save moves lastSaveTime, to the time that save began, so a
                    // change made while it ran is still unsaved. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded in another cache file. Only
     * keys still in pendingDownloads lower the foreground counter; a SAVED reply is announced as
     * DOWNLOADED either way, while CANCELLED and ERROR for keys not pending are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("uk.dralarix.donmoen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("uk.dralarix.donmoen.extra.PATH");
                    // Same autoplay rule as the downloader's DOWNLOADED case.
                    if (intent.getBooleanExtra("uk.dralarix.donmoen.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("uk.dralarix.donmoen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // The key is removed before the broadcast, and the counter drops only when the
                    // key was pending, matching how DOWNLOADED counts.
                    boolean wasForeground = AudioCacheService.this.isPending(key);
                    if (wasForeground) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (--AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (--AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("uk.dralarix.donmoen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("uk.dralarix.donmoen.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (--AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A null map removes the entry and an empty name is ignored. The registry is created on the
     * first registration, so getCache returns null until some map has been registered.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (AudioCacheService.audioCaches == null) {
            AudioCacheService.audioCaches = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.audioCaches != null) {
            if (map != null) {
                AudioCacheService.audioCaches.put(fileName, map);
            }
            else {
                AudioCacheService.audioCaches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or a registry not yet created; selectCache
     * answers null by creating and loading a map, mergeAndDeleteCache by giving up.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && AudioCacheService.audioCaches != null) {
            map = AudioCacheService.audioCaches.get(fileName);
        }
        return map;
    }

    /**
     * Marks a cache file as absent by storing true under notfound_ plus its name in the private
     * AudioCacheService preferences; empty names are ignored, and apply writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT; a listener's
     * IntentFilter must list that category too, since every category of an intent has to be in the
     * filter for it to match.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge is applied, with the cache file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a download started, with the source URI and the target path.
     */
    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", uri);
        intent.putExtra("uk.dralarix.donmoen.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", uri);
        intent.putExtra("uk.dralarix.donmoen.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by requestDownload instead of downloading when the item is cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", uri);
        intent.putExtra("uk.dralarix.donmoen.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for files removed by the map itself and for deleteItem.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", uri);
        intent.putExtra("uk.dralarix.donmoen.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, so listeners can't tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one item: the key goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.ERROR_MESSAGE", message);
        intent.putExtra("uk.dralarix.donmoen.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load, keyed by cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8, so older versions skip this; the id audio_cache
        // matches the one getNotificationBuilder uses. Low importance with no lights, vibration or
        // badge keeps download progress quiet, and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so this replaces it only when it is null
        // or is AudioCacheMap.defaultMap.
        if (this.audioCacheMap == null || this.audioCacheMap == AudioCacheMap.defaultMap) {
            this.audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attaching statusChangeListener lets this map's status changes move lastChangeTime and go
        // out as STATUS_CHANGE broadcasts.
        this.audioCacheMap.statusListener = statusChangeListener;
        // Each receiver is created and registered once behind its null check; onDestroy
        // unregisters it and sets the field back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.donmoen.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("uk.dralarix.donmoen.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.donmoen.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.donmoen.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("uk.dralarix.donmoen.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("uk.dralarix.donmoen.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("uk.dralarix.donmoen.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("uk.dralarix.donmoen.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("uk.dralarix.donmoen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("uk.dralarix.donmoen.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("uk.dralarix.donmoen.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("uk.dralarix.donmoen.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("uk.dralarix.donmoen.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("uk.dralarix.donmoen.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName;
        // The action picks one of six commands; START and SET_ITEM do no work beyond the service
        // being started, and an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("uk.dralarix.donmoen.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("uk.dralarix.donmoen.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
            // An empty or missing name falls back to the current cache file; if that is empty too,
            // startSaving receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status changed since the last
            // successful save began.
            boolean onlyIfChanged = intent.getBooleanExtra("uk.dralarix.donmoen.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        }
        else if (action.equals("uk.dralarix.donmoen.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoading ignores an empty result and a name already
            // loading.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            this.startLoading(fileName);
        }
        else if (action.equals("uk.dralarix.donmoen.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("uk.dralarix.donmoen.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map directly onto requestDownload's arguments; its boolean
            // result is dropped here.
            String downloadKey = intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI");
            boolean downloadOverwrite = intent.getBooleanExtra("uk.dralarix.donmoen.extra.OVERWRITE", false);
            boolean downloadAutoplay = intent.getBooleanExtra("uk.dralarix.donmoen.extra.AUTOPLAY", false);
            PendingIntent downloadAutoplayIntent = intent.getParcelableExtra("uk.dralarix.donmoen.extra.AUTOPLAY_INTENT");
            this.requestDownload(downloadKey, downloadOverwrite, downloadAutoplay, downloadAutoplayIntent);
        }
        else if (action.equals("uk.dralarix.donmoen.AudioCache.action.DELETE")) {
            // The result of deleteItem is dropped.
            this.deleteItem(intent.getStringExtra("uk.dralarix.donmoen.extra.FROM_URI"));
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind rather than onBind when a client binds again
        // after all clients had unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no reply arrives while the service is being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Any unsaved change is handed to the saver, which runs as its own foreground service.
        this.saveIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // cleared to stop it calling back into this instance; with the field null, the API methods
        // fall back to their empty results.
        if (this.audioCacheMap != null) {
            this.audioCacheMap.statusListener = null;
            this.audioCacheMap.deleteListener = null;
        }
        this.audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves the current map under fileName whether or not it changed; startSaving drops the
     * request if that name is already being saved.
     */
    final void saveCache(String fileName) {
        this.startSaving(fileName, this.audioCacheMap);
    }

    /**
     * Makes fileName the current cache file. With no registered map, a fresh empty one is
     * registered and a load is started, and merge has no effect; otherwise the registered map gets
     * this service's listeners and, when merge is set, takes mergeFrom of the map used until now.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            this.audioCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.audioCacheMap.statusListener = statusChangeListener;
            registerCache(fileName, this.audioCacheMap);
            startLoading(fileName);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (merge && this.audioCacheMap != null && map != this.audioCacheMap) {
                map.mergeFrom(this.audioCacheMap);
            }
            this.audioCacheMap = map;
        }
        // currentFileName changes last, after the map swap, so it names the map just chosen.
        this.currentFileName = fileName;
    }

    /**
     * Does nothing for an empty name or the name already loading. loadingFileName is set before
     * the loader is started, so a second request for the same name in the meantime is ignored.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("uk.dralarix.donmoen.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // A load that was waiting in pendingLoadName no longer needs to wait.
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    // merges a loaded cache into the current one, then deletes its file and forgets it
    private boolean mergeAndDeleteCache(String fileName) {
        // Refuses the current file's own name. When the named map is registered, mergeFrom is
        // applied to it with the current map, and that map becomes current and is registered under
        // currentFileName; the old file is deleted in the background and the name is marked not
        // found and removed from the registry. Returns false when nothing was merged.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName)) {
            return false;
        }
        AudioCacheMap map = getCache(fileName);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (map != this.audioCacheMap && this.audioCacheMap != null) {
                map.mergeFrom(this.audioCacheMap);
            }
            this.audioCacheMap = map;
            registerCache(this.currentFileName, this.audioCacheMap);
            // getFileStreamPath resolves the name inside the app's private files directory.
            File oldFile = this.getFileStreamPath(fileName);
            final String path = oldFile.getAbsolutePath();
            if (oldFile.exists()) {
                // The delete result is ignored, and markNotFound below runs at once, before the
                // delete has finished.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onFinished(boolean success) {
                        // result is not used
                    }
                });
                task.execute(path);
            }
            markNotFound(this, fileName);
            if (fileName != null && fileName.length() > 0 && AudioCacheService.audioCaches != null) {
                AudioCacheService.audioCaches.remove(fileName);
            }
            return true;
        }
        return false;
    }

    /**
     * Attached to whichever map is current. Each status change moves lastChangeTime, so
     * hasUnsavedChanges turns true, then sends a STATUS_CHANGE broadcast and tells statusListener
     * if one is set.
     */
    private AudioCacheApi.CacheStatusListener statusChangeListener = new AudioCacheApi.CacheStatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, state);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Saves under currentFileName only when a status changed after the last successful save began.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            startSaving(this.currentFileName, this.audioCacheMap);
        }
    }

    /**
     * Needs a name and a map, and drops the call if that name is already being saved. The map is
     * registered under the name before the saver starts, and saveStartTime is taken then, so a
     * SAVED reply can move lastSaveTime to it.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }
        if (fileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cacheMap);
        intent.putExtra("uk.dralarix.donmoen.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        this.saveStartTime = System.currentTimeMillis();
        // On Android 8 and later a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The state travels as its enum name, so a receiver can turn it back with CacheState.valueOf;
     * the item key goes in FILE.
     */
    private void broadcastStatus(String uri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.donmoen.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.donmoen.extra.STATUS", state.name());
        intent.putExtra("uk.dralarix.donmoen.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares timestamps in milliseconds. For example, a change at 5000 after a save recorded at
     * 4000 gives true. lastSaveTime is the time the last successful save began.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and kept, so settings made on it by requestDownload and PROGRESS stay for later
     * builds. Ongoing and alert-once keep it pinned and silent on each progress update, on the
     * audio_cache channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash if there is no
     * forward slash. For example /data/cache/song.mp3 gives song.mp3, a name with no separator
     * comes back unchanged, and null gives an empty string.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Creates the set on first use, since it is kept null while empty; adding a key already there
     * changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    // AudioCacheApi implementation

    public final boolean requestDownload(String fileUri, boolean doOverwrite, boolean doAutoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, so a repeated request neither starts a
        // second download nor raises the counter: two requests for one URI leave foregroundCount
        // at 1.
        if (this.isPending(fileUri)) {
            return true;
        }

        // False means nothing was started: no map, an empty URI, or further down no network.
        if (this.audioCacheMap == null || fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        // With overwrite off, a cached item whose file still exists is just marked READY and
        // announced as already in the cache. If the file is gone, the request goes on to download
        // it again.
        if (!doOverwrite && this.audioCacheMap.isCached(fileUri)) {
            String pathExisting = this.audioCacheMap.getItemPath(fileUri);
            File fe = new File(pathExisting);
            if (fe.exists()) {
                this.audioCacheMap.setItemStatus(fileUri, CacheItem.CacheState.READY);
                this.broadcastAlreadyInCache(fileUri, pathExisting);
                return true;
            }
        }

        // Checked before the counter is raised, so a refusal leaves foregroundCount unchanged.
        boolean netAvailable = NetworkUtils.isNetworkAvailable(this);
        if (!netAvailable) {
            return false;
        }

        // The foreground notification is started only for a download that is really queued, using
        // the shared builder with its content text cleared.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        this.startForegroundNotification(notification);

        // Items move to QUEUED here; the downloader's events later take them through DOWNLOADING
        // to DOWNLOADED, CANCELLED or ERROR.
        this.audioCacheMap.setItemStatus(fileUri, CacheItem.CacheState.QUEUED);

        File dir = new File(this.audioCacheMap.getCacheDirectory());
        dir.mkdirs(); // make sure it exists

        // The target path comes from the map and is stored on the item before the request is
        // built, so TO_PATH is read back from the item.
        String downloadPath = this.audioCacheMap.getDownloadPath(fileUri);
        this.audioCacheMap.setItemPath(fileUri, downloadPath);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("uk.dralarix.donmoen.extra.FROM_URI", fileUri);
        intent.putExtra("uk.dralarix.donmoen.extra.TO_PATH", this.audioCacheMap.getItemPath(fileUri));
        intent.putExtra("uk.dralarix.donmoen.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("uk.dralarix.donmoen.extra.AUTOPLAY", doAutoplay);
        // FileDownloaderReceiver compares this name on every reply to decide whether the event is
        // for the current file.
        intent.putExtra("uk.dralarix.donmoen.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("uk.dralarix.donmoen.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("uk.dralarix.donmoen.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("uk.dralarix.donmoen.extra.OVERWRITE", doOverwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("uk.dralarix.donmoen.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        AudioCacheService.this.startService(intent);

        // The key is recorded after the request is sent; isPending then makes repeat requests
        // return early and lets the end events lower the counter.
        this.addPendingDownload(fileUri);

        return true;
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean downloadItem(String itemKey) {
        return this.requestDownload(itemKey, false, false, null);
    }

    /**
     * Cache directory of the current map, or empty once the map is null after onDestroy.
     */
    public final String getCurrentPath() {
        String path = "";
        if (this.audioCacheMap != null) {
            path = this.audioCacheMap.getCacheDirectory();
        }
        return path;
    }

    /**
     * Each query here and below returns false, an empty string or CacheItem.empty() when the map
     * is null instead of throwing.
     */
    public final boolean hasItem(String itemKey) {
        boolean res = false;
        if (this.audioCacheMap != null) {
            res = this.audioCacheMap.hasItem(itemKey);
        }
        return res;
    }

    public final boolean isCached(String itemKey) {
        boolean res = false;
        if (this.audioCacheMap != null) {
            res = this.audioCacheMap.isCached(itemKey);
        }
        return res;
    }

    public final String getItemPath(String itemKey) {
        String res = "";
        if (this.audioCacheMap != null) {
            res = this.audioCacheMap.getItemPath(itemKey);
        }
        return res;
    }

    public final boolean deleteItem(String itemKey) {
        // Returns false for no map, an empty key, no network or an item that isn't cached;
        // otherwise true, even while the file delete is still running or if it later fails. An
        // empty stored path leaves the item untouched.
        if (this.audioCacheMap == null || itemKey == null || itemKey.length() <= 0) {
            return false;
        }
        final String key = itemKey;

        boolean netAvailable = NetworkUtils.isNetworkAvailable(this);
        if (!netAvailable) {
            return false;
        }

        if (!this.audioCacheMap.isCached(key)) {
            return false;
        }
        final String path = this.audioCacheMap.getItemPath(key);
        // The map is kept here, so a deletion that ends after onDestroy still updates it.
        final AudioCacheMap map = this.audioCacheMap;
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // Success clears the flag set on download and puts the item back to READY before
                // DELETED is sent; failure only sends an error naming the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onFinished(boolean success) {
                        if (success) {
                            map.setItemFlag(key, false);
                            map.setItemStatus(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                        }
                        else {
                            AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            }
            else {
                // A file already gone is treated as deleted at once, with no DELETED broadcast.
                this.audioCacheMap.setItemFlag(key, false);
                this.audioCacheMap.setItemStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * The setters below pass straight to the current map and do nothing once it is null.
     */
    public final void setItemFlag(String itemKey, boolean state) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setItemFlag(itemKey, state);
        }
    }

    public final void setItemStatus(String itemKey, CacheItem.CacheState status) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setItemStatus(itemKey, status);
        }
    }

    public final void setItemSizeAndStatus(String itemKey, int size, CacheItem.CacheState status) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setItemSizeAndStatus(itemKey, size, status);
        }
    }

    public final void setItemSize(String itemKey, int size) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setItemSize(itemKey, size);
        }
    }

    public final String getItemName(String itemKey) {
        String name = "";
        if (this.audioCacheMap != null) {
            name = this.audioCacheMap.getItemName(itemKey);
        }
        return name;
    }

    public final CacheItem getItem(String itemKey) {
        CacheItem item;
        if (this.audioCacheMap != null) {
            item = this.audioCacheMap.getItem(itemKey);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Keeps the playback position of a track, in milliseconds, as "position_" plus its URI in the
     * "AudioCacheService" preferences.
     */
    public final void savePosition(String itemUri, long positionMs) {
        // An empty URI stores nothing; apply writes in the background, so the call returns before
        // the value reaches disk.
        if (itemUri == null || itemUri.length() <= 0) {
            return;
        }
        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit()
                .putLong("position_" + itemUri, positionMs).apply();
    }

    /**
     * The full path of the cached file named fileTag in the cache directory.
     */
    public final String getCacheFilePath(String fileTag) {
        // Built on getCurrentPath, so it follows whichever map is current.
        return new File(this.getCurrentPath(), fileTag).getAbsolutePath();
    }
}
