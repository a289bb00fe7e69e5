/*
 * An IntentService, so requests are queued and run one at a time on a worker thread. Each request
 * reads one cache file, hands the resulting map to AudioCacheService and reports the outcome
 * through a local broadcast. The request's own extras are echoed back so the receiver can match
 * the reply to its request.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, one request after another, registers the map with
 * AudioCacheService under that name and then broadcasts LOADED; else FILE_NOT_FOUND or ERROR.
 * Each carries FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.quavenor.kuwaitia.aghani.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quavenor.kuwaitia.aghani.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent produces no broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when reading succeeds. On either failure the registry is
            // left unchanged.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is the suffix of the action, so receivers filter on actions such as
        // "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed back as false when the request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
