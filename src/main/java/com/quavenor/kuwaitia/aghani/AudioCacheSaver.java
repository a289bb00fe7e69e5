/*
 * An IntentService that moves itself to the foreground on every start and then handles requests
 * one at a time. Each request writes the map registered in AudioCacheService under the given name
 * to the file of that name and reports the outcome through a local broadcast. AudioCacheUpdater
 * reuses enterForeground for its own starts.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app-private file and
 * broadcasts SAVED or ERROR with FILENAME. Started in the foreground by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.quavenor.kuwaitia.aghani.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued. Waiting until
        // onHandleIntent could miss the deadline while earlier requests are still being handled.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** startForegroundService requires this within 5 s of every start of the saver and the updater. */
    static void enterForeground(Service service) {
        // Every call uses the same notification id, so repeated starts update one notification
        // instead of adding more.
        service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Starts as ERROR, so a name with no registered map is reported as ERROR and the file is
        // not touched.
        String result = "ERROR";
        if (map != null) {
            try {
                // Any IOException leaves the previous file contents, because write replaces the
                // file through a temp file.
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
