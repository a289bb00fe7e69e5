/*
 * Tests Playlist from end to end. PlaylistExpander turns asset, M3U and RSS entries into items,
 * fetching the lists from a local HttpServer. PlaylistLoader writes and reads the JSON file. next
 * and previous are checked under the repeat and shuffle modes, and PlaylistAdapter's rows are
 * checked as displayed. serve and base are static because PlaylistManagerTest uses the same
 * server.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The list has one EXTINF-titled absolute stream, a blank line and a relative entry without
     * EXTINF; the expansion test expects two items from it.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Main\nhttp://radio.test/main\n\nbackup.mp3\n";
    /**
     * Three items: an absolute enclosure with an HTML description, an item with no enclosure, and
     * a relative enclosure; only the two enclosures become items.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
            + "<item><title>Episode 2</title><description><![CDATA[<p>New <b>one</b></p>]]></description>"
            + "<enclosure url=\"http://cdn.test/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 1</title><enclosure url=\"/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** Serves each path's body (404 for others) on 127.0.0.1; returns the base URL. */
    static HttpServer serve(Map<String, String> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The length is -1 only for an unknown path; a known but empty body gets 0, a chunked
            // reply.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds size items whose URI, title and description are all the same URL, passing an empty
     * types array for any size.
     */
    private static Playlist build(int size) {
        String[] uris = new String[size];
        for (int i = 0; i < size; i++) {
            uris[i] = "http://a.test/" + i + ".mp3";
        }
        return new Playlist.PlaylistExpander("id", "name").expand(uris, uris, uris, new String[0]).build();
    }

    @Test
    public void expandTurnsM3uAndRssListsIntoTheirEntries() throws Exception {
        server = serve(Map.of("/radio/live.m3u", M3U, "/feed.xml", RSS));
        String base = base(server);
        Playlist playlist = new Playlist.PlaylistExpander("Audio600806/x", "").expand(
                new String[] {"song.mp3", base + "/radio/live.m3u", base + "/feed.xml"},
                new String[] {"Song", "Radio", "Podcast"},
                new String[] {"", "Live radio", ""},
                new String[] {"asset", "list", "list"}).build();

        // 5 items: the asset, the two M3U entries and the two RSS enclosures.
        assertEquals(5, playlist.size());
        assertEquals("Audio600806/x", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem main = playlist.getItem(1), backup = playlist.getItem(2);
        assertEquals("http://radio.test/main", main.uri);
        assertEquals("Main", main.title);
        assertTrue(main.type.isStream());
        // An entry without #EXTINF keeps the list's title; relative entries resolve on the list's URL.
        assertEquals(base + "/radio/backup.mp3", backup.uri);
        assertEquals("Radio", backup.title);
        assertEquals("Live radio", backup.description);
        AudioItem episode = playlist.getItem(3);
        assertEquals("http://cdn.test/2.mp3", episode.uri);
        // The description's HTML tags are stripped from the CDATA text.
        assertEquals("New one", episode.description);
        assertTrue(episode.isCacheable());
        // "/1.mp3" is resolved against the feed's URL, giving base + "/1.mp3".
        assertEquals(base + "/1.mp3", playlist.getItem(4).uri);
        assertEquals("Episode 1", playlist.getItem(4).title);
    }

    @Test
    public void listThatCannotBeFetchedBuildsNoPlaylist() throws Exception {
        server = serve(Map.of());
        // A list that answers 404 makes build return null rather than a partial list.
        assertNull(new Playlist.PlaylistExpander("id", "").expand(new String[] {base(server) + "/gone.m3u"},
                new String[] {""}, new String[] {""}, new String[] {"list"}).build());
    }

    @Test
    public void loaderSavesAndLoadsTheListWithItsOrderAndModes() throws Exception {
        Playlist saved = build(5);
        saved.getItem(2).album = "Album";
        saved.ownerClassName = "com.quavenor.kuwaitia.aghani.Audio600806";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle, so the shuffled order starts at track 3.
        saved.setCurrentIndex(3);
        saved.shuffle();
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(app, "Audio600806_playlist.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "Audio600806_playlist.json");
        Playlist loaded = reader.toPlaylist(app);
        assertFalse(reader.hasFailed());
        // The reader gets the writer's timestamp, so the timestamp is stored in the file rather
        // than taken at load time.
        assertEquals(writer.timestamp, reader.timestamp);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals("Album", loaded.getItem(2).album);
        assertTrue(loaded.getItem(2).matches(saved.getItem(2)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(3, loaded.getCurrentIndex());
        // Six manual steps through five items wrap past the end under ALL_TRACKS; matching indices
        // on every step show that the shuffled order itself was saved, not only the mode.
        for (int i = 0; i < 6; i++) {
            saved.next(Playlist.AdvanceTrigger.MANUAL);
            loaded.next(Playlist.AdvanceTrigger.MANUAL);
            assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        }
    }

    @Test
    public void badFileFailsWithoutThrowing() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // The order lists index 0 twice for a list with one item; loading flags the failure
            // and gives null instead of throwing.
            out.write("{\"timestamp\":1,\"items\":[{\"uri\":\"a\"}],\"order\":[0,0]}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.toPlaylist(app));
    }

    @Test
    public void nextAndPreviousFollowRepeatModes() {
        Playlist playlist = build(3);
        assertTrue(playlist.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // At index 0 without repeat, previous has nowhere to go and returns false.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last of 3 tracks without repeat, an automatic next returns false and stays on 2.
        assertFalse(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forwards from 2 to 0 and backwards from 0 to 2.
        assertTrue(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // One track repeats at the end of the track; the buttons still move.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = build(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting from index 5 of 8, the shuffle keeps 5 current, and the automatic steps that
        // follow must visit the other 7 once each before next returns false.
        playlist.shuffle();
        assertEquals(5, playlist.getCurrentIndex());
        List<Integer> played = new ArrayList<>();
        while (playlist.next(Playlist.AdvanceTrigger.AUTOMATIC)) {
            played.add(playlist.getCurrentIndex());
        }
        Set<Integer> rows = new HashSet<>(played);
        rows.add(5);
        assertEquals(7, played.size());
        // Adding 5 to the 7 played rows gives 8 distinct rows, so no row repeats and none is
        // skipped.
        assertEquals(8, rows.size());
        assertEquals(played.get(6), Integer.valueOf(playlist.getCurrentIndex()));
        // previous steps back along the shuffled order, from played[6] to played[5].
        playlist.previous();
        assertEquals(played.get(5), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void adapterRowsShowTheListAndReportTaps() {
        Playlist playlist = build(3);
        // The empty description must hide its view, and current index 2 decides which row shows
        // its state.
        playlist.getItem(1).description = "";
        playlist.setCurrentIndex(2);
        List<Integer> taps = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new PlaylistAdapter(app, taps::add, (menu, position) -> { }, playlist,
                R.layout.audio_list_row_audio600806));
        // An exact 480×800 measure and layout make the RecyclerView bind rows, so view holders can
        // be found by position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, recycler.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.row_state).getVisibility());
        // The tap reports adapter position 1 to the first listener.
        row.performClick();
        assertEquals(List.of(1), taps);
    }
}
