/*
 * Reads the title tag of a packaged asset on a background thread. A media metadata retriever is
 * pointed at the asset's slice of the app's packed assets.
 */
package uk.dralarix.donmoen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info of a file in assets: the title the file's own tags give, as StreamStats with only a
 * song title (StreamStats.empty() when it gives none). The descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamStats doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; the task owns it and closes it in the finally block.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor covers a slice of the
            // packed app file, not a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamStats.withSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamStats.empty();
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
