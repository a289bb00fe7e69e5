/*
 * Deletes the given paths on a background thread and hands the callback one boolean on the main
 * thread.
 */
package com.quavenor.kuwaitia.aghani;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on it whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted; only a failed delete makes the result
            // false, and an empty list of paths gives true.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
