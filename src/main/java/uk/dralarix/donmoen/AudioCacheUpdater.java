/*
 * Records a finished download in a cache file on a foreground worker and reports the outcome by
 * local broadcast. It prefers the live map registered under the file name, so the running cache
 * sees the change. Otherwise it builds a temporary map from the file, which is never registered.
 * Either way the whole map is written back to the file.
 */
package uk.dralarix.donmoen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a key (extra KEY) as downloaded to PATH in the cache file named by extra
 * AUDIO_CACHE_FILENAME, which need not be the one in use: the registered map of that name when
 * there is one, else the file's records. The file is then written again. Broadcasts
 * {@code uk.dralarix.donmoen.AudioCacheUpdater.broadcast.SAVED} or {@code .ERROR} with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("uk.dralarix.donmoen.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A file that does not exist yet starts from an empty map, so the first update
                // creates the file.
                if (getFileStreamPath(fileName).exists()) {
                    AudioCacheLoader.read(this, fileName, map);
                }
            }
            // The path is set before the flag and status, so the status listener of a live map
            // sees a complete record. A null path is stored as an empty string.
            map.setItemPath(key, intent.getStringExtra("uk.dralarix.donmoen.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        Intent i = new Intent("uk.dralarix.donmoen.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the receiver gets back the key, path and file
        // name.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
