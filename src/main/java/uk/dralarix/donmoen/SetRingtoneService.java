/*
 * The work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * extras, and result holds ERROR until setSound returns normally, so exactly one local broadcast
 * follows each handled intent. setSound picks the storage folder and MediaStore flag for the sound
 * type and opens the source stream. It then inserts a MediaStore row and copies the bytes into it.
 * Only after the copy does it make that row the default sound.
 */
package uk.dralarix.donmoen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an AudioItem as the default ringtone, notification or alarm sound. The audio (a file in
 * assets, relative to the playlist folder, or a file at a URL) is copied into the shared storage
 * folder for that sound type, added to the MediaStore and made the default with RingtoneManager.
 * RINGTONE_SET is broadcast when that is done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("uk.dralarix.donmoen.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("uk.dralarix.donmoen.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to ringtone, and any type other than notification or alarm also
        // takes the ringtone branch in setSound.
        int type = intent.getIntExtra("uk.dralarix.donmoen.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "uk.dralarix.donmoen.SetRingtoneService.ERROR";
        try {
            // A missing item or uri skips the work and still ends in the ERROR broadcast, without
            // an exception.
            if (item != null && item.uri != null) {
                setSound(item, folder, type);
                result = "uk.dralarix.donmoen.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // Goes through LocalBroadcastManager, so only receivers registered with it in this app see
        // the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        String path = AudioItem.getBaseUri(item.uri);
        // name is the text after the last slash, or the whole path when there is no slash, since
        // lastIndexOf gives -1 and the substring then starts at 0. For example, "audio/a.mp3"
        // gives "a.mp3".
        String name = path.substring(path.lastIndexOf('/') + 1);
        Uri uri;
        InputStream in;
        if (item.isAsset()) {
            // As in the track info dialog: "a.mp3" in folder "audio" is the asset "audio/a.mp3".
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type is guessed from the file extension, so an unrecognised extension
            // stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(flag, true);
            // From API 29 the file is placed by a path relative to shared storage. Older versions
            // need an absolute DATA path inside a folder created here first.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert is turned into IOException, which onHandleIntent reports as ERROR.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + name);
            }
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8192-byte chunks until read returns -1. The output is closed before
                // the input, and each close happens even when the copy fails.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Runs only after both streams are closed, so the default never points at a partly written
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
