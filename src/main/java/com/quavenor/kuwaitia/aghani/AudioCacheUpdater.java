/*
 * An IntentService that moves itself to the foreground on every start, as AudioCacheSaver does,
 * and handles only SET_DOWNLOADED requests, one at a time. Each request finds the map for the
 * named file: the registered one, else the one read from the file, else a new one. It marks the
 * key downloaded at the given path, writes the whole file and reports the outcome through a local
 * broadcast.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: in the map registered
 * under AUDIO_CACHE_FILENAME, else the one read from that file (or a new one), KEY is marked
 * downloaded at PATH, and the file is written. Broadcasts SAVED with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT...), or ERROR with KEY. Started in the foreground by
 * AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.quavenor.kuwaitia.aghani.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Prefix for extra names: EXTRA + "KEY" gives "com.quavenor.kuwaitia.aghani.extra.KEY". It is
     * the same prefix the loader and saver use for FILENAME.
     */
    private static final String EXTRA = "com.quavenor.kuwaitia.aghani.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents produce no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as ERROR. The action changes to SAVED only after the file has been written.
        Intent broadcast = new Intent("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    // A file that exists but is corrupt throws IOException and ends as ERROR. Only
                    // a missing file starts a fresh map.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A map made here is never registered with AudioCacheService; it lives only
                    // for this write.
                    map = new AudioCacheMap(null);
                }
            }
            // Each setter notifies the map's status listener, if it has one. The status is set
            // last, so the final notification carries DOWNLOADED.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, so other unsaved entries of a registered map are saved as
            // well.
            map.write(this, filename);
            broadcast.setAction("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.SAVED");
            // Copies all of the request's extras, so receivers get KEY, PATH, AUTOPLAY and
            // anything else the sender added.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            // The failure broadcast carries KEY but none of the request's other extras.
            broadcast.putExtra(EXTRA + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
