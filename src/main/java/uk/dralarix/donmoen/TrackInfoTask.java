/*
 * Base class for background lookups that end in StreamStats. Subclasses implement doInBackground
 * and may set html there. onPostExecute then passes both to the listener on the main thread.
 */
package uk.dralarix.donmoen;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to its Listener on the main thread. A
 * cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamStats> {

    public interface Listener {
        /**
         * html is the statistics page as fetched (null when there is none or it could not be
         * fetched); stats is what was found, or StreamStats.empty().
         */
        void updateInfo(String html, StreamStats stats);
    }

    private final Listener listener;
    /**
     * Volatile because it is written on the worker thread and read on the main thread. It stays
     * null unless a subclass sets it.
     */
    protected volatile String html;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null) {
            listener.updateInfo(html, stats);
        }
    }
}
