/*
 * Drives AudioCacheService end to end under Robolectric. A loopback HTTP server serves one fake
 * song and answers 404 for every other path, and a local receiver records the suffix of each
 * AudioCache broadcast. The worker services the cache service starts, the downloader, loader and
 * saver, are run by hand on the test thread in start order. AsyncTasks run inline, so each test is
 * single-threaded and its broadcast order is fixed. Tests cover download with autoplay, a repeated
 * download and an offline delete, saving and reloading across two service instances, merging an
 * older cache file, and a failed download.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared prefix: actions are P + AudioCache.action., broadcasts P + AudioCache.broadcast.,
     * extras P + extra.
     */
    private static final String P = "com.quavenor.kuwaitia.aghani.";
    private static final String EXTRA = P + "extra.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The bytes the server returns for the song; the cached file is compared against them.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> heardIntents = new ArrayList<>();
    /**
     * Every controller created, so tearDown can destroy them all.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private String song;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the name after the broadcast prefix, e.g. DOWNLOADED, so tests compare
            // short lists.
            heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            heardIntents.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port on the loopback address; the actual port is read back for the
        // song URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only /song.mp3 succeeds; any other path gets a 404 with an HTML body, which the
            // failed-download test relies on.
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            byte[] body = found ? SONG : "<html>gone</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Listing the default category lets broadcasts that carry it match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTask work runs on the calling thread, so it has finished before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: no receiver may stay registered
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Clears the map registered under the cache file name, so the next test starts without
        // one.
        AudioCacheService.registerMap(CACHE_FILE, null);
    }

    /**
     * An explicit start for the cache service, with the track URI in the FROM_URI extra.
     */
    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /** Creates the service, and starts it with the intent if one is given. */
    private ServiceController<AudioCacheService> start(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        // Recorded before starting, so tearDown destroys it even if the start throws.
        services.add(controller);
        return intent == null ? controller : controller.startCommand(0, 1);
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // The binder holds the service in serviceRef; bound tests call its methods directly
        // instead of sending intents.
        return binder.serviceRef.get();
    }

    /** Runs the started worker services in order, as the system would; returns the other starts. */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        // Idling first runs posted work, so the services it starts are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Each queued start is taken once, in start order; a worker that starts more services has
        // them picked up by the same loop.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // onHandleIntent is called directly, so the worker runs synchronously on the test
                // thread.
                Robolectric.buildIntentService(FileDownloader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
            } else {
                // Starts of any other service, such as the cache service's own START or a play
                // request, are returned for the test to check.
                others.add(next);
            }
            // Idling after each worker delivers its result to the cache service before the next
            // start is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    @Test
    public void downloadLandsInCacheAndStartsPlayback() throws Exception {
        // The play request the service should send once the download is done, wrapped below in a
        // PendingIntent.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent download = request("DOWNLOAD", song).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
        AudioCacheService cache = start(download).get();

        List<Intent> started = runStartedServices();

        // Exactly one broadcast, the download's.
        assertEquals(Arrays.asList("DOWNLOADED"), heard);
        CacheItem item = cache.getItem(song);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
        // kept started while downloading, then the play request; at the end it leaves the foreground
        assertEquals(P + "AudioCache.action.START", started.get(0).getAction());
        assertEquals(P + "audio.action.PLAY", started.get(1).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(cache).isStoppedBySelf());
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndDeletesOffline() {
        // The first download goes through the server; the file's path is taken afterwards so its
        // deletion can be checked.
        ServiceController<AudioCacheService> controller = start(request("DOWNLOAD", song));
        AudioCacheService cache = controller.get();
        runStartedServices();
        File file = new File(cache.getPath(song));

        // The same URI again starts no worker, answers ALREADY_IN_CACHE and still leaves the
        // foreground.
        controller.withIntent(request("DOWNLOAD", song)).startCommand(0, 2);
        assertTrue(runStartedServices().isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the delete must still succeed, as it works on the local file and
        // map only.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.withIntent(request("DELETE", song)).startCommand(0, 3);
        // Delete needs no worker service, so idling the main looper is enough for it to finish.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), heard);
        assertFalse(file.exists());
        assertFalse(cache.getItem(song).downloaded);
        // The entry stays in the map after delete, back in READY with downloaded cleared.
        assertEquals(CacheItem.Status.READY, cache.getItem(song).state);
    }

    @Test
    public void savedCacheComesBackInNewService() {
        // Created without a start, so this service is reached only through its binder.
        ServiceController<AudioCacheService> first = start(null);
        AudioCacheService cache = bind(first);
        cache.setCacheFile(CACHE_FILE);
        // Runs whatever setCacheFile started while the cache file does not exist yet; its
        // broadcasts are cleared from heard further down.
        runStartedServices(); // no file yet
        // PAUSED is the state the reload must bring back.
        cache.setItemState(song, CacheItem.Status.PAUSED);
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", CACHE_FILE)).startCommand(0, 1);
        // The saver has written the file; a change comes before its report does.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The service stamps changes with the wall clock, which the shadow clock does not move.
        long written = System.currentTimeMillis();
        // Spinning until the clock moves makes the progress change at least one millisecond newer
        // than the save.
        while (System.currentTimeMillis() == written) {
            Thread.yield();
        }
        // Changed after the save, so it reaches the file only through the save that destroy starts
        // and the next call runs.
        cache.setItemProgress(song, 4200);
        shadowOf(Looper.getMainLooper()).idle();
        first.destroy();
        runStartedServices();
        // Already destroyed, so it is removed to keep tearDown from destroying it a second time.
        services.remove(first);
        AudioCacheService.registerMap(CACHE_FILE, null); // as in a new process
        // Only the second service's broadcasts are checked.
        heard.clear();

        ServiceController<AudioCacheService> second = start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FILENAME", CACHE_FILE));
        AudioCacheService reloaded = bind(second);
        reloaded.setCacheFile(CACHE_FILE);
        runStartedServices();

        // A single LOADED means the file loaded without error.
        assertEquals(Arrays.asList("LOADED"), heard);
        assertEquals(CacheItem.Status.PAUSED, reloaded.getItem(song).state);
        // 4200 shows that the change made after the first save was written too.
        assertEquals(4200, reloaded.getItem(song).progress);
    }

    @Test
    public void oldScreenCacheIsMergedOnceAndDeleted() throws Exception {
        // An older cache file with one QUEUED entry, written directly through AudioCacheMap under
        // another name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(song, CacheItem.Status.QUEUED);
        old.write(app, "Audio600806_cache.dat");
        AudioCacheService cache = bind(start(null));
        cache.setCacheFile(CACHE_FILE);
        // Loads that file and merges its entries into the current map.
        cache.loadAndMerge("Audio600806_cache.dat");
        runStartedServices();

        assertEquals(Arrays.asList("ERROR", "LOADED"), heard); // no audio_cache.dat yet, then the merge
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(song).state);
        // The old file is deleted once merged.
        assertFalse(app.getFileStreamPath("Audio600806_cache.dat").exists());
        cache.loadAndMerge("Audio600806_cache.dat");
        // A second merge starts no service, because the old file is gone.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void failedDownloadReportsErrorAndTakesNotificationDown() {
        // The same server under a path it answers with 404.
        String missing = song.replace("song", "missing");
        AudioCacheService cache = start(request("DOWNLOAD", missing)).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is up as soon as the service starts.
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        runStartedServices();

        assertEquals(Arrays.asList("ERROR"), heard);
        // The message begins with the HTTP status from the server's 404.
        assertTrue(heardIntents.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).state);
        // After the failure the notification is removed and the service stops itself.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(cache).isStoppedBySelf());
    }
}
