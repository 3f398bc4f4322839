/*
 * Reads the title tag of a media source in the background with the platform's
 * MediaMetadataRetriever and hands it to the listener as title-only stats. It never sets html, so
 * listeners receive null for the page.
 */
package uk.dralarix.donmoen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Track info of a file at a URL: the title the file's own tags give, as StreamStats with only a
 * song title (StreamStats.empty() when it gives none or cannot be read).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers. An unreadable source makes
            // setDataSource throw a runtime exception, which is caught below.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return StreamStats.withSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamStats.empty();
        } finally {
            try {
                // Runs on success and on failure alike, so the native retriever is always freed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
