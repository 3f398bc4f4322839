/*
 * Runs the deletions in doInBackground and hands the combined result to the listener in
 * onPostExecute, which AsyncTask calls on the main thread once every path has been tried.
 */
package uk.dralarix.donmoen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports, on the main thread, whether every one of them
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFinished(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File f = new File(path);
            // A path with no file counts as deleted, so success turns false only when an existing
            // file refuses to go, and one failure does not stop the remaining paths.
            if (f.exists() && !f.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener is allowed; the deletions still run and the result is dropped.
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
