/*
 * Keeps a cache of downloaded audio files, keyed by source URI, and ties each cache to a named
 * cache file that can be saved, loaded, switched and merged. Clients either send action intents to
 * onStartCommand or bind and call the public methods directly. The service hands the real work to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and four inner
 * receivers listen for their local broadcasts to update the current AudioCacheMap, count active
 * downloads and rebroadcast AudioCache events. A static registry keyed by cache file name lets
 * code outside this instance reach a map by the name sent in an intent. While downloads run, the
 * service stays started in the foreground with a progress notification; when the last one ends it
 * saves unsaved changes and stops itself.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works in both modes: started through onStartCommand actions, and bound through onBind, where
 * callers use the AudioCacheInterface methods on this instance directly.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    // ===== Actions =====
    private static final String AudioCache_ACTION = "com.quavenor.kuwaitia.aghani.AudioCache.action.START";
    /**
     * onStartCommand compares the incoming action with these strings and with AudioCache_ACTION
     * and the SET_ITEM literal. An action that matches none of them falls through to
     * START_NOT_STICKY without doing anything.
     */
    private static final String AudioCache_SAVE_ACTION = "com.quavenor.kuwaitia.aghani.AudioCache.action.SAVE_CACHE";
    private static final String AudioCache_LOAD_ACTION = "com.quavenor.kuwaitia.aghani.AudioCache.action.LOAD_CACHE";
    private static final String AudioCache_DOWNLOAD_ACTION = "com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD";
    private static final String AudioCache_DELETE_ACTION = "com.quavenor.kuwaitia.aghani.AudioCache.action.DELETE";

    // ===== Extras =====
    private static final String AudioCache_FILENAME_EXTRA = "com.quavenor.kuwaitia.aghani.extra.FILENAME";
    /**
     * Extra keys shared by the intents sent to and received from the helper services. The
     * DOWNLOADED forward copies every extra of a downloader broadcast into the updater intent, so
     * both sides read the same keys.
     */
    private static final String AudioCache_FROM_URI_EXTRA = "com.quavenor.kuwaitia.aghani.extra.FROM_URI";
    private static final String AudioCache_TO_PATH_EXTRA = "com.quavenor.kuwaitia.aghani.extra.TO_PATH";
    private static final String AudioCache_OVERWRITE_EXTRA = "com.quavenor.kuwaitia.aghani.extra.OVERWRITE";
    private static final String AudioCache_AUTOPLAY_EXTRA = "com.quavenor.kuwaitia.aghani.extra.AUTOPLAY";
    private static final String AudioCache_AUTOPLAY_INTENT_EXTRA = "com.quavenor.kuwaitia.aghani.extra.AUTOPLAY_INTENT";
    private static final String AudioCache_MERGE_AND_DELETE_EXTRA = "com.quavenor.kuwaitia.aghani.extra.MERGE_AND_DELETE";
    private static final String AudioCache_ONLY_IF_CHANGED_EXTRA = "com.quavenor.kuwaitia.aghani.extra.ONLY_IF_CHANGED";
    private static final String AudioCache_AUDIO_CACHE_FILENAME_EXTRA = "com.quavenor.kuwaitia.aghani.extra.AUDIO_CACHE_FILENAME";
    private static final String AudioCache_FILE_EXTRA = "com.quavenor.kuwaitia.aghani.extra.FILE";
    private static final String AudioCache_ERROR_MESSAGE_EXTRA = "com.quavenor.kuwaitia.aghani.extra.ERROR_MESSAGE";
    private static final String AudioCache_TIMESTAMP_EXTRA = "com.quavenor.kuwaitia.aghani.extra.TIMESTAMP";
    private static final String AudioCache_KEY_EXTRA = "com.quavenor.kuwaitia.aghani.extra.KEY";
    private static final String AudioCache_PATH_EXTRA = "com.quavenor.kuwaitia.aghani.extra.PATH";

    /**
     * startForeground and each progress notify use this same id, so every progress update replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int ONGOING_NOTIFICATION_ID = R.id.audio_download_notification;

    // Maps registered by cache file name
    private static Map<String, AudioCacheMap> cachesByName = null;

    /**
     * Turns AudioCacheMap deletion results into local broadcasts: DELETED on success, otherwise
     * ERROR with a localized message naming the local path. switchCache and the merge branch
     * attach it to whichever map becomes current, and onDestroy detaches it.
     */
    final private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String originalPath, String localPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(originalPath, localPath);
            } else {
                broadcastErrorMessage(originalPath, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };
    /**
     * The map for currentFileName. onCreate replaces it when it is null or the shared EMPTY
     * instance. onDestroy sets it to null, which is why each public accessor checks for null
     * first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Every status change records lastChangeTime, the value hasChangedSinceSave compares against
     * lastSaveTime. It then broadcasts STATUS_CHANGE with the status name and the item key, and
     * finally passes the change on to statusListener when one is set.
     */
    private AudioCacheInterface.StatusListener mapStatusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quavenor.kuwaitia.aghani.extra.STATUS", status.name());
            intent.putExtra(AudioCache_FILE_EXTRA, key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Downloads this instance started and has not yet seen end. startDownload raises it, and
     * DOWNLOADED, CANCELLED, ERROR and the updater results lower it. Each decrement clamps it at
     * zero before the service saves, leaves the foreground and stops.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last status change, or of a forced resave after a load. It
     * starts at 0.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, copied from pendingSaveTime.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until setCacheFile or
     * switchCache sets it. SAVE and LOAD actions use it as their default name, and startDownload
     * sends it with each download so the receivers can tell whether a result belongs to the
     * current cache.
     */
    private String currentFileName = "";
    /**
     * A load waiting to run. When a save ends with any outcome, the saver receiver starts this
     * load and clears the name, and startLoading clears it when it starts a load of the same name.
     */
    private String queuedFileName = "";

    /**
     * Name of the save in flight. startSaving refuses a second save of the same name, and the
     * saver receiver ignores broadcasts for any other name. It is cleared to "" when that save
     * ends.
     */
    private String pendingSaveFile;
    /**
     * Start time of the save in flight. It becomes lastSaveTime only if that save reports SAVED.
     */
    private long pendingSaveTime;
    /**
     * Name of the plain load in flight. startLoading refuses a second load of the same name, and
     * the CANCELLED, FILE_NOT_FOUND and ERROR results are matched against it.
     */
    private String pendingLoadFile;

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and then changed in place, so text set by one
     * progress update stays until another call replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose downloads this instance is tracking. The set is created on first add and dropped
     * back to null once it empties, and isQueued treats null as empty.
     */
    private Set<String> queuedUrls;

    /**
     * In-process broadcasts only: helper results arrive through it and AudioCache events leave
     * through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is registered in onCreate and unregistered and set to null in onDestroy. The
     * null checks in onCreate rely on that pairing.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener. When set, mapStatusListener calls it after sending the
     * STATUS_CHANGE broadcast.
     */
    private AudioCacheInterface.StatusListener statusListener;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later need a channel before any notification can be posted. Its id
        // "audio_cache" must match the id getNotificationBuilder uses. The channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // Attached here so changes made through the initial map are timestamped and broadcast,
        // just like changes made after a switch.
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            // Progress and results of FileDownloader, handled by FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The service starts with no save in flight, so the first startSaving call for any
                // name goes through.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, the service starts with no load in flight.
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads made for a cache file other
            // than the current one.
            IntentFilter updaterFilter = new IntentFilter(
                    "com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder built around this instance, so bound clients call its public
        // methods directly instead of sending intents.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        String action = intent.getAction();
        if (action.equals(AudioCache_ACTION)) {
            // Nothing to do. Just use this to start the service.
        }
        else if (action.equals(AudioCache_SAVE_ACTION)) {
            // An empty or missing name falls back to currentFileName. If both are empty,
            // startSaving receives no usable name and does nothing.
            String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last successful save started.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCache_ONLY_IF_CHANGED_EXTRA, false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals(AudioCache_LOAD_ACTION)) {
            String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(filename);
        }
        else if (action.equals("com.quavenor.kuwaitia.aghani.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals(AudioCache_DOWNLOAD_ACTION)) {
            String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
            boolean overwrite = intent.getBooleanExtra(AudioCache_OVERWRITE_EXTRA, false);
            boolean autoplay = intent.getBooleanExtra(AudioCache_AUTOPLAY_EXTRA, false);
            // The download's boolean result is not reported back to whoever sent this intent.
            // Callers learn the outcome from the broadcasts instead.
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCache_AUTOPLAY_INTENT_EXTRA);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCache_DELETE_ACTION)) {
            String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves under currentFileName. Before any cache file is set, the name is empty and startSaving
     * ignores the request.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A save of a name already in flight is dropped. For example, two SAVE actions for "a" in a
     * row start one saver, and a later save of "a" only goes through after SAVED, CANCELLED or
     * ERROR for "a" clears pendingSaveFile. The map is registered before the saver starts so it
     * can be found by that name.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        // The map is registered by file name rather than passed in the Intent
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra(AudioCache_FILENAME_EXTRA, filename);
                pendingSaveFile = filename;
                // The time is taken before the saver starts, so status changes made while it runs
                // stay newer than lastSaveTime and count as unsaved.
                pendingSaveTime = System.currentTimeMillis();
                // Started as a foreground service so it may run while the app is in the background
                // on Android 8.0 and later. ContextCompat uses a plain startService on older
                // versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. A save started below therefore
        // reports to no receiver of this instance, and pendingSaveFile, now "", cannot block it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // Detach the listeners from the map.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * The registry is static, so its entries outlive any single instance of the service. An empty
     * or null name is ignored, a null map removes the entry, and a later put replaces the earlier
     * map for that name. The ConcurrentHashMap is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (map != null) {
                    cachesByName.put(filename, map);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            return cachesByName.get(filename);
        }
        return null;
    }

    /**
     * Starts AudioCacheLoader with a plain startService call and records the name as in flight. If
     * the name is empty or the same load is already pending, the method returns before touching
     * queuedFileName. Otherwise a queued load of the same name is cleared, because it is now
     * running.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCache_FILENAME_EXTRA, filename);
            pendingLoadFile = filename;
            startService(intent);
        } else {
            return;
        }
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current one and its
     * file deleted; the result comes back as LOADED with MERGE_AND_DELETE set. The request is
     * skipped for the current file, which would merge a cache into itself, and for a name already
     * flagged as not found.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean isKnownNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    // The flag is written by markNotFound after a merge completes or after a merge
                    // load reports FILE_NOT_FOUND.
                    isKnownNotFound = sharedPrefs.getBoolean("notfound_"+filename, false);
                }
            }

            if (!isKnownNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCache_FILENAME_EXTRA, filename);
                intent.putExtra(AudioCache_MERGE_AND_DELETE_EXTRA, true);
                startService(intent);
            }
        }
    }

    /**
     * Writes a "notfound_" plus name flag to the private "AudioCacheService" preferences. apply()
     * writes to disk asynchronously, but later reads in this process already see the new value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * When no map is registered under the name, it starts a fresh empty map, registers it, makes
     * it current and starts a load. The LOADED result then calls this again and takes whatever map
     * is registered under that name at that moment. When a map is registered, it takes over the
     * listeners and, with load true, absorbs the current map's items.
     */
    private void switchCache(String filename, boolean load) {
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // Just transfer the reference to the new AudioCacheMap
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = mapStatusListener;
            if (load && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Three cases. A call with the current name returns at once. With no current name, it switches
     * with merging, so items gathered before any file was chosen carry over. Otherwise, with
     * current "a" and a call for "b", the map is registered and saved as "a", and the service then
     * switches to "b" without merging.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    // Already up to date
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Save the cache that is being switched away from
                registerMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Both times start at 0, so a fresh instance reports no change. Example: a status change at
     * 1000 and a save started at 1500 give false; another change at 1600 gives true again.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Each downloader broadcast carries the cache file name the download was started under. A
     * result counts for this service when that name is the current one or when the current map has
     * the URI marked; any other result is left to the DOWNLOADED forward further down, or ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(AudioCache_AUDIO_CACHE_FILENAME_EXTRA);
            boolean matchCurrentCacheFile = (filename != null && filename.equals(currentFileName));
            if ("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    // The item enters queuedUrls here as well. This covers downloads this instance
                    // did not start itself, so later CANCELLED and ERROR results for the item
                    // still reach the bookkeeping.
                    if (matchCurrentCacheFile || cacheMap.isMarked(fromUri)) {
                        String localPath = intent.getStringExtra(AudioCache_TO_PATH_EXTRA);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addQueued(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(AudioCache_FROM_URI_EXTRA, fromUri);
                        downloadingIntent.putExtra(AudioCache_TO_PATH_EXTRA, localPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // A separate if, not an else: only one branch can match because the action strings
            // differ, and the DOWNLOADED forward below relies on being reached from here.
            if ("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (matchCurrentCacheFile || cacheMap.isMarked(fromUri)) {
                    String localPath = intent.getStringExtra(AudioCache_TO_PATH_EXTRA);
                    // The downloaded flag is set before the status, so anything reacting to the
                    // DOWNLOADED status already sees the flag.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(AudioCache_AUTOPLAY_EXTRA, false);
                    if (autoplay) {
                        // The PendingIntent travels from startDownload through the downloader's
                        // extras. If its sender has cancelled it, send throws and the download
                        // still completes normally.
                        PendingIntent pIntent = intent.getParcelableExtra(AudioCache_AUTOPLAY_INTENT_EXTRA);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Worked out before the URI leaves queuedUrls, because the removal changes
                    // what isQueued reports.
                    boolean thisWasQueued = matchCurrentCacheFile || isQueued(fromUri);
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, localPath);
                    if (thisWasQueued) {
                        activeDownloads--;
                        // The count is kept from going negative. When the last download ends,
                        // unsaved changes are saved first, then stopForeground(true) removes the
                        // progress notification and stopSelf() ends the start the download made.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }

                // This runs whenever the download was made for another cache file, including when
                // the marked branch above has already handled it. The updater gets every
                // downloader extra plus the cache file name, key and path, and returns early if
                // any of the three is empty. Its SAVED, CANCELLED or ERROR broadcast then reaches
                // AudioCacheUpdaterReceiver.
                if (!matchCurrentCacheFile) {
                    // Downloaded for another cache file: let the updater record it there
                    final String toPath = intent.getStringExtra(AudioCache_TO_PATH_EXTRA);
                    if (filename == null || filename.isEmpty()) return;
                    if (fromUri == null || fromUri.isEmpty()) return;
                    if (toPath == null || toPath.isEmpty()) return;
                    Intent updaterIntent = new Intent("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra(AudioCache_AUDIO_CACHE_FILENAME_EXTRA, filename);
                    updaterIntent.putExtra(AudioCache_KEY_EXTRA, fromUri);
                    updaterIntent.putExtra(AudioCache_PATH_EXTRA, toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if ("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchCurrentCacheFile || cacheMap.isMarked(fromUri)) {
                        // Byte counts default to 0 when the downloader leaves them out.
                        long progress = intent.getLongExtra("com.quavenor.kuwaitia.aghani.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.quavenor.kuwaitia.aghani.extra.TOTAL_BYTES", 0);

                        String notificationText = "";
                        String localPath = intent.getStringExtra(AudioCache_TO_PATH_EXTRA);
                        if (localPath != null) {
                            // Shows only the last path segment. For example, "/cache/a/song.mp3"
                            // shows "song.mp3", a backslash path falls back to '\\', and a path
                            // with neither separator is shown whole.
                            int filenameSeparator = localPath.lastIndexOf('/');
                            if (filenameSeparator < 0) {
                                filenameSeparator = localPath.lastIndexOf('\\');
                            }
                            if (filenameSeparator >= 0) {
                                notificationText = localPath.substring(filenameSeparator + 1);
                            } else {
                                notificationText = localPath;
                            }
                        }
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so the ongoing notification is
                        // updated in place.
                        notificationManager.notify(ONGOING_NOTIFICATION_ID, progressNotification);
                    }
                }
            } else if ("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel gives the item the CANCELLED status and ends the download like
                // DOWNLOADED does, but sends no event of its own beyond the status broadcast.
                String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchCurrentCacheFile || cacheMap.isMarked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (matchCurrentCacheFile || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            } else if ("com.quavenor.kuwaitia.aghani.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCache_FROM_URI_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchCurrentCacheFile || cacheMap.isMarked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // With a message, ERROR is sent carrying the message and the URI; without
                        // one, broadcastError sends ERROR with an empty FILE extra.
                        String errorMessage = intent.getStringExtra(AudioCache_ERROR_MESSAGE_EXTRA);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCache_ERROR_MESSAGE_EXTRA, errorMessage);
                            errorIntent.putExtra(AudioCache_FILE_EXTRA, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (matchCurrentCacheFile || isQueued(fromUri)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(fromUri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                }
            }
        }
    }

    private void addQueued(String fromUri) {
        if (queuedUrls == null) {
            // ArraySet keeps the usually small set compact. It is created lazily and set back to
            // null whenever it empties.
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        // Null-safe for both the set and the URI, so startDownload can call it before validating
        // its argument.
        return queuedUrls != null && fromUri != null && queuedUrls.contains(fromUri);
    }

    /**
     * The builder is created once on the "audio_cache" channel as an ongoing, silent-after-first
     * download notification, and later calls change only its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean downloadFile(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already being downloaded, is already cached with its file
     * present, or has just been handed to the downloader. It returns false for a missing map or
     * URI and when there is no connection; in that case nothing is queued and no status changes.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isQueued(fromUri)) {
            // Already downloading
            return true;
        }

        // Built here with empty text so the foreground notification does not show the file name
        // left over from an earlier download's progress.
        Notification progressNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        boolean waitForConnection = false;

        // Skipped when overwrite is set. A flagged item whose file no longer exists falls through
        // and is downloaded again.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            // Check if it's missing from the filesystem
            String localPath = cacheMap.getPath(fromUri);
            File file = new File(localPath);
            if (file.exists()) {
                // Already downloaded
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                final Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra(AudioCache_FROM_URI_EXTRA, fromUri);
                cachedIntent.putExtra(AudioCache_TO_PATH_EXTRA, localPath);
                broadcastManager.sendBroadcast(cachedIntent);
                return true;
            }
        }

        if (ConnectionCheck.isConnected()) {
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            // Make sure the cache directory exists
            new File(cacheMap.getDirectory()).mkdirs();
            // The path is stored in the map first and then read back for the intent, so the
            // downloader and later getPath calls agree on it.
            String localPath = cacheMap.makeLocalPath(fromUri);
            cacheMap.setPath(fromUri, localPath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(AudioCache_FROM_URI_EXTRA, fromUri);
            downloaderIntent.putExtra(AudioCache_TO_PATH_EXTRA, cacheMap.getPath(fromUri));
            downloaderIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra(AudioCache_AUTOPLAY_EXTRA, autoplay);
            // Lets the receiver match the result to the cache file that was current when the
            // download started, even if the current file has changed since.
            downloaderIntent.putExtra(AudioCache_AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
            downloaderIntent.putExtra(AudioCache_TIMESTAMP_EXTRA, System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra(AudioCache_AUTOPLAY_INTENT_EXTRA, autoplayIntent);
            }
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cached-file check above is skipped.
            downloaderIntent.putExtra(AudioCache_OVERWRITE_EXTRA, false);
            ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
            // Rejects HTML responses, such as error or login pages, instead of caching them as
            // audio.
            unacceptableContentTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.quavenor.kuwaitia.aghani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
            startService(downloaderIntent);
            // Only a download that was started raises the count and enters the foreground. The
            // count drops when a downloader or updater broadcast reports its end; at zero the
            // service leaves the foreground and stops. Being started, it outlives the screens'
            // unbinding until then.
            startService(new Intent(AudioCache_ACTION, null, this, AudioCacheService.class));
            activeDownloads++;
            // The download is marked queued last. A DOWNLOADING broadcast for it adds the same URI
            // again, which a set ignores.
            startForeground(ONGOING_NOTIFICATION_ID, progressNotification);
            addQueued(fromUri);
        } else {
            waitForConnection = true;
        }
        return !waitForConnection;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a CANCEL request. The downloader's CANCELLED
     * broadcast then updates the status and the download count through FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.quavenor.kuwaitia.aghani.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),FileDownloader.class);
                downloaderIntent.putExtra(AudioCache_FROM_URI_EXTRA, fromUri);
                downloaderIntent.putExtra(AudioCache_TIMESTAMP_EXTRA, System.currentTimeMillis());
                downloaderIntent.putExtra(AudioCache_AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
                startService(downloaderIntent);
            }
        }
    }

    public final boolean deleteCached(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // This returns false without touching the file when the item is not flagged as downloaded.
        if (cacheMap.isDownloaded(fromUri)) {
            final String cachedFilename = cacheMap.getPath(fromUri);
            // An item flagged as downloaded but without a path still returns true, and nothing
            // changes.
            if (cachedFilename != null && cachedFilename.length() > 0) {
                File file = new File(cachedFilename);
                if (file.exists()) {
                    // The deletion runs through FileDeleteTask, and this method returns true
                    // before it finishes. The callback then clears the flag and resets the status
                    // on success, or reports the failure as ERROR.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onFinished(boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, cachedFilename);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachedFilename));
                            }
                        }
                    });
                    deleteTask.execute(cachedFilename);
                } else {
                    // File is already gone; just reset the item.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Every accessor below checks for a null map, which is the state after onDestroy. Reads fall
     * back to an empty item, false or "", and writes are dropped.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean getItemMarked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isMarked(fromUri);
        }
        return false;
    }

    public final boolean getItemDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    final void broadcastDownloaded(String fromUri, String localPath) {
        // Every helper below sets CATEGORY_DEFAULT and sends through the LocalBroadcastManager, so
        // only receivers in this process see the event.
        final Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCache_FROM_URI_EXTRA, fromUri);
        intent.putExtra(AudioCache_TO_PATH_EXTRA, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCache_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCache_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCache_FROM_URI_EXTRA, fromUri);
        intent.putExtra(AudioCache_TO_PATH_EXTRA, localPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks an error that is not tied to any particular item.
        intent.putExtra(AudioCache_FILE_EXTRA, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCache_ERROR_MESSAGE_EXTRA, errorMessage);
        intent.putExtra(AudioCache_FILE_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only results for pendingSaveFile count. Whatever the outcome, the in-flight save is cleared
     * and a queued load, if any, is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    return;
                }
                // The time is the save's start, so changes made while the saver was running
                // still count as unsaved. CANCELLED and ERROR leave lastSaveTime alone, so the
                // next check still sees the unsaved changes.
                lastSaveTime = pendingSaveTime;
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(AudioCache_FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(savedIntent);
                pendingSaveFile = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    return;
                }
                broadcastCancelled(filename);
                pendingSaveFile = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.quavenor.kuwaitia.aghani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                if (filename == null || !filename.equals(pendingSaveFile)) {
                    return;
                }
                broadcastError();
                pendingSaveFile = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoading(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of loads. Plain loads come from startLoading and are tracked by
     * pendingLoadFile. Merge loads come from loadAndMerge and carry MERGE_AND_DELETE; they are not
     * tracked by pendingLoadFile, and their failures only set the not-found flag or are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCache_MERGE_AND_DELETE_EXTRA, false);
                if (mergeAndDelete) {
                    // The merge only proceeds when a map is registered under the loaded name. For
                    // example, with current "b" and a merge of "a", the items from "a" and "b" end
                    // up in one map registered as "b".
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName) && getMap(filename) != null) {
                        AudioCacheMap newMap = getMap(filename);
                        if (newMap != null) {
                            if (newMap != null) {
                                // Just transfer the reference to the new AudioCacheMap
                                newMap.deleteListener = mapDeleteListener;
                                newMap.statusListener = mapStatusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                registerMap(currentFileName, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the cache file loaded for the merge is kept.
                            File backupFile = getFileStreamPath(filename);
                            String backupFileName = backupFile.getAbsolutePath();
                            if (backupFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onFinished(boolean deleted) {
                                    }
                                });
                                deleteTask.execute(backupFileName);
                            }
                            // Once merged, the old file is flagged, so loadAndMerge does not
                            // request it again, and its entry is removed from the registry.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cachesByName != null) {
                                cachesByName.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis(); // make sure it gets resaved
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // Load the cache that was just switched to, merging it with the current one
                    if (filename.equals(currentFileName)) {
                        // A result that arrives after the current file has changed is not applied
                        // here.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // make sure it gets saved
                        broadcastLoaded(filename);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                // Only the pending plain load can be cancelled through this branch.
                if (filename == null || !filename.equals(pendingLoadFile)) {
                    return;
                }
                broadcastCancelled(filename);
                pendingLoadFile = "";
            } else if ("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCache_MERGE_AND_DELETE_EXTRA, false);
                // A missing file for a merge load is recorded, so loadAndMerge stops asking for
                // it, and no error is reported.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(pendingLoadFile)) {
                        return;
                    }
                    broadcastError();
                    pendingLoadFile = "";
                }
            } else if ("com.quavenor.kuwaitia.aghani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCache_FILENAME_EXTRA);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCache_MERGE_AND_DELETE_EXTRA, false);
                // Errors from merge loads are dropped. Plain-load errors are reported only for the
                // pending load.
                if (!mergeAndDelete) {
                    if (filename == null || !filename.equals(pendingLoadFile)) {
                        return;
                    }
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Results for downloads recorded into a cache file other than the current one. SAVED runs
     * autoplay and always rebroadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each end the
     * download's bookkeeping, but only for a URI this instance still has queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCache_KEY_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra(AudioCache_PATH_EXTRA);

                    boolean autoplay = intent.getBooleanExtra(AudioCache_AUTOPLAY_EXTRA, false);
                    if (autoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra(AudioCache_AUTOPLAY_INTENT_EXTRA);
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        // The event is sent before the count drops, so listeners get it before the
                        // service may stop itself.
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.CANCELLED".equals(action) || "com.quavenor.kuwaitia.aghani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // CANCELLED and ERROR send no event of their own; they only release the queued
                // download.
                String fromUri = intent.getStringExtra(AudioCache_KEY_EXTRA);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
        }
    }
}
