/*
 * Looks up what a stream server is playing now and hands the answer to a listener. execute takes
 * the stream URL. doInBackground builds the status-page address on the same host and port, fetches
 * it, reads at most a bounded body, and parses the one comma-separated line between the body tags.
 * It records a failure code in a field, and onPostExecute reports that code on the main thread
 * before always delivering a result. A failed lookup yields FetchResult.empty() rather than null,
 * so listeners get one onFetchResult call per run.
 */
package com.quavenor.kuwaitia.aghani;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast-style status page /7.html of the server of the stream URL given to
 * execute. Its body holds one line,
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * On failure the listener hears onFetchError with the stream URL and a code, then gets
 * FetchResult.empty(). Both callbacks come on the main thread.
 */
public class MediaFetcher extends AsyncTask<String, Void, FetchResult> implements InfoTask {

    public interface FetchListener {

        void onFetchResult(FetchResult result);

        /** code: -1 the page holds no status line, -3 HTTP error, -2 I/O error or timeout. */
        void onFetchError(String url, int code);
    }

    // SHOUTcast v1 servers answer other clients with the stream instead of the page.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:115.0) Gecko/20100101 Firefox/115.0";
    /**
     * Used for both connecting and reading, so a silent server ends the task with code -2 after
     * about 15 seconds per phase.
     */
    private static final int TIMEOUT_MS = 15000;
    // The page is one short line; a server streaming audio instead is cut off here.
    private static final int MAX_PAGE_BYTES = 16384;

    private final FetchListener listener;
    /**
     * Both fields are written by doInBackground and read by onPostExecute; AsyncTask makes
     * background writes visible to the main-thread callback.
     */
    private String url;
    /**
     * Stays 0 on success, which is how onPostExecute tells success from failure.
     */
    private int error;

    public MediaFetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        // Only the first argument is used; calling execute with no URL throws
        // ArrayIndexOutOfBoundsException here.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the scheme, host and port but replaces path and query. A port of -1 (none in
            // the URL) stays -1, which means the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200, including redirects that were not followed, counts as an
            // HTTP error (-3).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return FetchResult.empty();
            }
            // A body without a well-formed status line makes parse return null, which becomes code
            // -1.
            FetchResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                error = -1;
                return FetchResult.empty();
            }
            return result;
        } catch (IOException e) {
            error = -2;
            return FetchResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // The error callback comes first, so a listener sees the code before the empty result.
        if (error != 0) {
            listener.onFetchError(url, error);
        }
        listener.onFetchResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The limit is checked before each read, so up to 4095 bytes past MAX_PAGE_BYTES can
            // still be taken. A server sending audio endlessly is still cut off.
            while (bytes.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Bytes that are not valid UTF-8 become replacement characters rather than failing.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line inside the page's body, or null when there is none. */
    @SuppressWarnings("deprecation")
    private static FetchResult parse(String page) {
        // The lowered copy is used only to find tag positions, while the substring is taken from
        // the original so the song title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        // Skips the attributes of the body tag by looking for the '>' that closes it, then looks
        // for the closing tag only after that point.
        int start = body < 0 ? -1 : lower.indexOf('>', body);
        int end = start < 0 ? -1 : lower.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        // The limit of 7 keeps commas in the song title. For example, "12,1,40,100,9,128,Artist -
        // Song, Live" gives a seventh field "Artist - Song, Live".
        String[] fields = page.substring(start + 1, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Any non-numeric one of the first six fields makes the whole line unusable. The title
            // goes through Html.fromHtml so HTML entities in it become plain characters.
            return new FetchResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
