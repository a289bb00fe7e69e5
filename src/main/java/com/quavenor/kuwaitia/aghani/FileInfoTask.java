/*
 * Reads a track's metadata with MediaMetadataRetriever on a background thread and passes the
 * resulting TrackInfo, or null, to the callback on the main thread.
 */
package com.quavenor.kuwaitia.aghani;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/** Reads artist, album and year of a file path or http(s) URL; null when none or on error. */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoTask {

    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read; any further ones are ignored.
        String uri = uris[0];
        String lower = uri.toLowerCase(Locale.US);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The scheme test ignores case; network URLs use the overload that takes a header map,
            // and anything else is opened as a path.
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs after both a result and a failure; release is wrapped because it can
                // declare IOException.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
