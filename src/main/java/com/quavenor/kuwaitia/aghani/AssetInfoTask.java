/*
 * Reads metadata from an asset's byte range on a background thread and hands the resulting
 * TrackInfo, or null, to the callback on the main thread. The task takes over the descriptor it is
 * given: the retriever is released and the asset closed on every outcome.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads artist, album and year of an asset and closes it; null when none or on error. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoTask {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read and closed.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's slice of the underlying file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                asset.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
