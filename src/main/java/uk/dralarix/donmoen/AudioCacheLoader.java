/*
 * Runs on an IntentService worker thread to fill an in-memory cache map from its JSON file, then
 * announces the outcome with a local broadcast. The map already registered under the file name is
 * filled in place. When there is none, a fresh map of the default size is made and registered only
 * after a read that succeeds. The MERGE_AND_DELETE flag is passed back unchanged for the receiver
 * to act on.
 */
package uk.dralarix.donmoen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from its file in the app's files folder (extra FILENAME) into the map that
 * {@link AudioCacheService} has registered under that name, or into a new map that it registers.
 * Broadcasts {@code uk.dralarix.donmoen.AudioCacheLoader.broadcast.LOADED}, {@code .FILE_NOT_FOUND}
 * or {@code .ERROR} with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("uk.dralarix.donmoen.extra.FILENAME");
        // Stays ERROR for a missing or empty name and for a read that throws, so every request
        // ends in exactly one broadcast.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            if (!getFileStreamPath(fileName).exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                try {
                    read(this, fileName, map);
                    // Reached only after read returns, so a failed read never registers a new map.
                    // An existing map may still keep the records added before the failure.
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                } catch (IOException | JSONException | IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Intent i = new Intent("uk.dralarix.donmoen.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("uk.dralarix.donmoen.extra.FILENAME", fileName);
        i.putExtra("uk.dralarix.donmoen.extra.MERGE_AND_DELETE", intent.getBooleanExtra("uk.dralarix.donmoen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Adds the records kept in the file fileName to map.
     */
    static void read(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is gathered into memory before parsing, because readJson takes the full
        // text at once.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        map.readJson(bytes.toString("UTF-8"));
    }
}
