package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio600806_PlaylistManager driven with the intents and receiver of Audio600806. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Commands are this prefix plus "action." and a name, and broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    static final String ACTION = "com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.";
    static final String EXTRA = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.";
    static final String FILE = "Audio600806_playlist.json";
    /**
     * The playlist id and folder the screen uses; expanded and loaded lists are checked against
     * it.
     */
    static final String PATH = "Audio600806/playlist_1041838_889852_600806";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main thread during idle; await removes what it returns, so
     * waiting twice for one name needs two broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** The screen's four track arrays, which are app content: the manager reads them from here. */
    private final Map<Integer, String[]> arrays = new HashMap<>();
    private Audio600806_PlaylistManager manager;
    private HttpServer server;
    /**
     * Raised on every command so each gets a distinct start id, as the system would give.
     */
    private int startId;

    @Before
    public void startManager() {
        // The current playlist is static, so a list left by an earlier test would otherwise be
        // saved, expanded or reported here.
        Audio600806_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        // An IntentFilter matches only if it holds every category of the intent, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Resources res = app.getResources();
        // Reuses the app's assets, metrics and configuration and overrides only getStringArray; an
        // id missing from arrays returns null.
        Resources screenArrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.get(id);
            }
        };
        // A null intent creates the service without starting it; the getResources override is how
        // the manager reads the arrays map.
        manager = ServiceController.of(new Audio600806_PlaylistManager() {
            @Override
            public Resources getResources() {
                return screenArrays;
            }
        }, null).create().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void start(Intent intent) {
        manager.onStartCommand(intent, 0, ++startId);
    }

    /** Delivers local broadcasts until one with this name arrives from the manager's worker. */
    private Intent await(String name) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the worker roughly ten seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(ACTION + "broadcast." + name)) {
                    // Returning right after the removal means the iterator is never advanced over
                    // the changed list.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " among " + broadcasts);
    }

    private Intent send(Intent intent, String broadcast) throws InterruptedException {
        start(intent);
        return await(broadcast);
    }

    private Intent load(long maxAge) {
        // The max age is in milliseconds; 86400000 is one day.
        return new Intent(ACTION + "action.LOAD", null, app, Audio600806_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screen's expandPlaylist: an empty list with the screen's path, then EXPAND and save. */
    private Intent expand(String[] files, String[] types) {
        // Ids 1 and 2 both get the file URLs, so each entry's title is its URL.
        arrays.put(1, files);
        arrays.put(2, files);
        // A new array holds nulls, not empty strings, as descriptions.
        arrays.put(3, new String[files.length]);
        arrays.put(4, types);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = PATH;
        expander.ownerClassName = "com.quavenor.kuwaitia.aghani.Audio600806";
        // build without expand gives an empty list carrying only the path and owner; the manager's
        // EXPAND then fills this same object.
        Audio600806_PlaylistManager.setCurrentPlaylist(expander.build());
        return new Intent(ACTION + "action.EXPAND", null, app, Audio600806_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandedListIsSavedAndLoadedOnTheNextStart() throws Exception {
        // A play request from the screen's notification waits for this list.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().onStartCommand(new Intent("com.quavenor.kuwaitia.aghani.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", 0).putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_ID", PATH)
                .putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load(0), 0)), 0, 1);
        server = PlaylistTest.serve(Map.of("/live.m3u", PlaylistTest.M3U));
        Intent expand = expand(new String[] {"http://a.test/1.mp3", PlaylistTest.base(server) + "/live.m3u"},
                new String[] {"audio", "list"});
        // The expansion yields three items: 1.mp3 plus the M3U's two entries, Main and backup.
        assertEquals(PATH, send(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, Audio600806_PlaylistManager.getCurrentPlaylist().size());
        // Idling delivers the new list to the waiting audio service.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio600806_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
        audio.destroy();
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio600806_PlaylistManager.getStatus(app));

        // Clearing the list makes LOAD read the file instead of reusing the list in memory.
        Audio600806_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PATH, send(load(86400000L), "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio600806_PlaylistManager.getCurrentPlaylist();
        assertEquals(PATH, loaded.folder);
        // Item 1 is the M3U's Main entry, so the file kept both the order and the titles.
        assertEquals("Main", loaded.getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, Audio600806_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // With no file written, LOAD answers NOT_FOUND.
        assertEquals("NOT_FOUND", send(load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // A timestamp of 1 ms lies far more than a day in the past, so the one-day max age
            // reports STALE.
            out.write("{\"timestamp\":1,\"id\":\"old\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("STALE", send(load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The autoplay load intent turns the age check off.
        Intent any = Audio600806_PlaylistManager.createLoadIntent(app, FILE);
        assertEquals("old", send(any, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        // Unreadable content gives ERROR_LOADING, and the check after it shows that the busy flag
        // is also cleared on a failed load.
        assertEquals("ERROR_LOADING", send(load(0), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio600806_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void saveWritesTheScreensPlaylist() throws Exception {
        Intent save = new Intent(ACTION + "action.SAVE", null, app, Audio600806_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
        // @Before cleared the current playlist, so there is nothing to save and the manager
        // answers ERROR.
        assertEquals("ERROR_SAVING", send(save, "ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist.PlaylistExpander(PATH, "").expand(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
        // Set after build, so reading it back shows that the repeat mode itself is written to the
        // file.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Audio600806_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(FILE, send(save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loader.toPlaylist(app).repeatMode);
    }

    @Test
    public void failedExpansionSavesNothing() throws Exception {
        // An empty map makes every path answer 404.
        server = PlaylistTest.serve(Map.of());
        Intent expand = expand(new String[] {PlaylistTest.base(server) + "/gone.m3u"}, new String[] {"list"});
        assertEquals("ERROR_EXPANDING", send(expand, "ERROR").getStringExtra(EXTRA + "STATUS"));
        // SAVE_AFTER_EXPANDING was set, yet a failed expansion writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAnExpansionWhileItFetches() throws Exception {
        // fetching opens once the first line is flushed, so the manager is mid-read; release holds
        // back the rest of the list.
        CountDownLatch fetching = new CountDownLatch(1), release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.m3u", exchange -> {
            // Length 0 means a chunked reply, so the client can read the first line before the
            // body ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("first.mp3\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                fetching.countDown();
                release.await(5, TimeUnit.SECONDS);
                out.write("second.mp3\n".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        start(expand(new String[] {PlaylistTest.base(server) + "/slow.m3u"}, new String[] {"list"}));
        assertTrue(fetching.await(5, TimeUnit.SECONDS));

        start(new Intent(ACTION + "action.CANCEL", null, app, Audio600806_PlaylistManager.class));
        // Released only after CANCEL, so the expansion is still inside its fetch when the cancel
        // arrives.
        release.countDown();
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
