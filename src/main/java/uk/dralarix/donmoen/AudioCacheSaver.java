/*
 * Writes an in-memory cache map back to its JSON file on a foreground worker, then reports the
 * outcome by local broadcast. Only a map that AudioCacheService already has registered under the
 * given name is saved. With none, nothing is written and ERROR is sent. The static write and
 * notification helpers are shared with the other cache file services.
 */
package uk.dralarix.donmoen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that {@link AudioCacheService} has registered under the name in extra
 * FILENAME to the file of that name in the app's files folder. Broadcasts
 * {@code uk.dralarix.donmoen.AudioCacheSaver.broadcast.SAVED} or {@code .ERROR} with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
        // With no map registered under the name, the file is left untouched and the result stays
        // ERROR.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
            }
        }
        Intent i = new Intent("uk.dralarix.donmoen.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("uk.dralarix.donmoen.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The quiet notification that the cache file services show while they run.
     */
    static android.app.Notification buildNotification(Context context) {
        // The notification is built on the audio_cache channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true).build();
    }

    /**
     * Replaces the file fileName with the records of map.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE opens the file empty, so the old records are gone as soon as it opens.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            // UTF-8 matches the charset that AudioCacheLoader.read decodes with.
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
