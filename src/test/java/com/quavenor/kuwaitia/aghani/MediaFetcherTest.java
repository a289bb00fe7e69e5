/*
 * Tests MediaFetcher against a local HttpServer that imitates a stream server's status page. Each
 * test serves a body, runs the fetcher as an AsyncTask and blocks on its background result. It
 * then idles the main looper so the listener callbacks arrive in calls. A parsed page yields one
 * FetchResult; every failure yields the URL with a negative code, followed by FetchResult.empty().
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFetcherTest {

    private HttpServer server;
    /**
     * Holds the callbacks in arrival order, either a FetchResult or an "url code" string.
     */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body with code at /7.html to a browser, like a SHOUTcast v1 server; 404 otherwise. */
    private String serve(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only /7.html with a Mozilla agent gets the chosen code. The returned stream URL has
            // the path "/;stream.mp3", so a success shows that the fetcher rewrote it to that page
            // and sent a browser agent.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html")
                    && agent != null && agent.startsWith("Mozilla/");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A 404 still sends the body, so the error code, not the content, is what the fetcher
            // must act on.
            exchange.sendResponseHeaders(page ? code : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void fetch(String url) throws Exception {
        MediaFetcher fetcher = new MediaFetcher(new MediaFetcher.FetchListener() {
            @Override
            public void onFetchResult(FetchResult result) {
                calls.add(result);
            }

            @Override
            public void onFetchError(String errorUrl, int code) {
                calls.add(errorUrl + " " + code);
            }
        });
        fetcher.execute(url);
        // get waits for the background work only; the listener runs on the main thread.
        fetcher.get(30, TimeUnit.SECONDS);
        // Confirms that no callback has arrived before the looper runs, so both results and errors
        // are posted to the main thread.
        assertEquals(0, calls.size());
        // Idling runs the posted callbacks, filling calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertFailure(String url, int code) {
        assertEquals(2, calls.size());
        assertEquals(url + " " + code, calls.get(0));
        // assertSame shows that the failure path hands over the shared empty instance, not a fresh
        // one.
        assertSame(FetchResult.empty(), calls.get(1));
    }

    @Test
    public void statusPageOfTheStreamsServerIsParsed() throws Exception {
        // The six numbers map in order to current listeners, status, peak, max, unique and
        // bitrate. Everything after the sixth comma is the title, with its own comma kept and
        // &amp; unescaped.
        fetch(serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Tom &amp; Jerry, Live</body></html>"));

        assertEquals(1, calls.size());
        FetchResult result = (FetchResult) calls.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(result.currentListeners,
                result.status, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        assertEquals("Tom & Jerry, Live", result.getSongTitle());
    }

    @Test
    public void pageWithoutStatusLineReportsMinusOneWithTheStreamUrl() throws Exception {
        String url = serve(200, "<html><body>It works!</body></html>");
        fetch(url);
        assertFailure(url, -1);
    }

    @Test
    public void httpErrorReportsMinusThree() throws Exception {
        // The body holds a valid status line, so the code -3 comes from the 500 status alone.
        String url = serve(500, "<html><body>1,1,1,1,1,1,x</body></html>");
        fetch(url);
        assertFailure(url, -3);
    }

    @Test
    public void refusedConnectionReportsMinusTwo() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        fetch(url);
        assertFailure(url, -2);
    }
}
