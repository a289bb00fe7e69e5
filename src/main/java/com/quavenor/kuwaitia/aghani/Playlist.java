/*
 * Holds a fixed array of tracks together with a play order, a current row and repeat and shuffle
 * modes. next and previous move through that order. PlaylistExpander builds a Playlist on a worker
 * thread from a screen's resource arrays, fetching remote M3U, PLS or RSS lists where an entry
 * asks for it. PlaylistLoader saves a Playlist to a private JSON file and reads it back, including
 * the order and current row. Both helpers publish progress through volatile flags or a state field
 * that the main thread polls or sets to cancel.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A screen's track list. Rows keep their positions; the play order (shuffled or not), the current
 * index and the modes live in the object, so whoever holds the same object shares them.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: a button or menu; AUTOMATIC: the end of a track. */
    public enum AdvanceTrigger { MANUAL, AUTOMATIC }

    /**
     * Descriptive fields are copied in by PlaylistExpander.build or PlaylistLoader.load; any of
     * them may be null.
     */
    String id, name, folder, ownerClassName, description, author, artwork, genre;
    PlaylistSource source;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state while it holds this list; not saved. */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed at construction, so row positions never change. Only order and currentIndex change
     * afterwards.
     */
    private final AudioItem[] items;
    /** Play order under SHUFFLE: order[n] is the row played n-th. */
    private int[] order;
    /**
     * A row index into items, not a position in the play order. It is either -1 or a valid row.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so a list that is never shuffled plays rows in array order
     * even under SHUFFLE.
     */
    private Playlist(List<AudioItem> tracks) {
        items = tracks.toArray(new AudioItem[0]);
        order = new int[items.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether any entry of the screen's arrays is a {@code list} that needs expanding. */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        // Only entries that also have a file are counted, so extra type entries never make a list
        // expandable.
        int count = Math.min(types.length, resources.getStringArray(filesId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.LIST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to check: items, order and index are kept consistent by this class itself. */
    static void checkIntegrity() {
    }

    int size() {
        return items.length;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.length;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items[index] : null;
    }

    /** −1 when no track is current. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** −1 clears the current track; any other invalid index is ignored. */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // The -1 check keeps a caller passing -1 from matching a list that has no current track.
        return index != -1 && index == currentIndex;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Returns the first row that matches, so with duplicates later rows are never found. Returns
     * -1 when none matches.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        // A null uri ends the loop at once and gives -1.
        for (int i = 0; uri != null && i < items.length; i++) {
            if (uri.equals(items[i].uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list (equal id), whichever object holds it. */
    boolean isSamePlaylist(Playlist other) {
        // Two lists whose ids are both null count as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** The play order lives in the object, so only the object itself shares it. */
    boolean sharesOrderWith(Playlist other) {
        return this == other;
    }

    /** A new random play order that starts with the current track, so all others follow it. */
    void shuffle() {
        Random random = new Random();
        // Fisher–Yates pass: every permutation of the rows is equally likely before the current
        // track is moved to the front.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int row = order[i];
            order[i] = order[j];
            order[j] = row;
        }
        // Swaps the current row into position 0. For example, order [2,0,3,1] with current row 3
        // becomes [3,0,2,1]. With currentIndex -1 nothing matches and the order stays fully
        // random.
        for (int p = 1; p < order.length; p++) {
            if (order[p] == currentIndex) {
                order[p] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next track of the play order. At the end it wraps only under ALL_TRACKS; at the
     * end of a track (AUTOMATIC) ONE_TRACK keeps the current one. Returns whether there is a track
     * to play at the current index afterwards (false at the end of the list, or when empty).
     */
    boolean next(AdvanceTrigger trigger) {
        // Only an automatic advance repeats a single track; a button press still moves on under
        // ONE_TRACK.
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** As {@link #next} for a MANUAL step backwards. */
    boolean previous() {
        return move(-1);
    }

    /**
     * Finds where the current row sits in the play order, steps from there, then maps the new
     * position back to a row. When it returns false, currentIndex is unchanged.
     */
    private boolean move(int step) {
        if (items.length == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int position = -1;
        // Without shuffle the position is the row itself; with shuffle it is searched in order.
        // The loop stops at the first match.
        for (int p = 0; p < items.length && position == -1; p++) {
            if ((shuffled ? order[p] : p) == currentIndex) {
                position = p;
            }
        }
        // Without a current track the first track of the play order is next, either way.
        int target = position == -1 ? 0 : position + step;
        // For example, with 4 rows the step from position 3 gives 4, and from 0 backwards gives
        // -1. Under ALL_TRACKS these wrap to (4+4)%4=0 and (-1+4)%4=3; otherwise the move fails.
        if (target < 0 || target >= items.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            target = (target + items.length) % items.length;
        }
        currentIndex = shuffled ? order[target] : target;
        return true;
    }

    /**
     * Builds a playlist from a screen's parallel arrays (files, titles, descriptions, types). The
     * manager's worker runs {@link #expand}, which fetches each {@code list} entry over HTTP.
     */
    public static class PlaylistExpander {

        /**
         * Set by the screen before build, which copies them onto the playlist. path stands in for
         * a missing id and the other way round.
         */
        String id, name, path, ownerClassName, description, author, artwork, genre;
        PlaylistSource source;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Written by the worker and read by the main thread (or the reverse for cancelled), so
         * each is volatile for visibility.
         */
        private volatile boolean cancelled, entered, running;
        /**
         * Read and written only on the thread running expand and then build.
         */
        private boolean failed;

        /** Screens pass themselves; the arrays come through {@link #fromResources}. */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** One item per array entry, no network (for lists without {@code list} entries). */
        PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] uris = resources.getStringArray(files);
            String[] names = resources.getStringArray(titles);
            String[] texts = resources.getStringArray(descriptions);
            String[] kinds = resources.getStringArray(types);
            for (int i = 0; i < uris.length; i++) {
                items.add(entry(uris, names, texts, kinds, i));
            }
            return this;
        }

        /**
         * One item per plain entry; a {@code list} entry becomes the entries of the remote M3U or
         * PLS list (streams) or RSS feed (enclosures). An I/O failure stops here and makes
         * {@link #build} return null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // entered is set before running, so once isPending turns false, isRunning reports the
            // live state of the run.
            entered = true;
            running = true;
            try {
                // Stops at the first failed list or on cancellation, keeping items fetched so far.
                // After a failure, build returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem entry = entry(files, titles, descriptions, types, i);
                    if (entry.type != AudioItem.TrackType.LIST) {
                        items.add(entry);
                        continue;
                    }
                    try {
                        fetch(entry);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Missing titles or descriptions become empty strings, so the arrays may be shorter than
         * files without errors.
         */
        private static AudioItem entry(String[] uris, String[] titles, String[] descriptions, String[] types, int i) {
            return new AudioItem(uris[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.fromString(i < types.length ? types[i] : null));
        }

        private void fetch(AudioItem list) throws IOException, XmlPullParserException {
            // The loop follows up to five redirects by hand and resolves a relative Location
            // against the current URL. On the sixth 3xx response the loop stops and the non-200
            // check below throws.
            URL base = new URL(list.uri);
            HttpURLConnection connection;
            int code;
            // HttpURLConnection does not follow a redirect from http to https (common for feeds).
            for (int hops = 0; ; hops++) {
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code / 100 != 3 || location == null || hops == 5) {
                    break;
                }
                connection.disconnect();
                base = new URL(base, location);
            }
            try {
                if (code != HttpURLConnection.HTTP_OK) {
                    // base is the last URL reached, which also serves as the base for relative
                    // entries in the body.
                    throw new IOException("HTTP " + code + " from " + base);
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
                reader.close();
                // Removes byte order marks anywhere in the text and trims, so the format test
                // below sees the first real character.
                String body = text.toString().replace("\uFEFF", "").trim();
                // The format is chosen from the body, not from the URL or headers: markup is RSS,
                // a "[playlist]" header (any case) is PLS, and anything else is read as M3U.
                if (body.startsWith("<")) {
                    readFeed(body, base);
                } else if (body.regionMatches(true, 0, "[playlist]", 0, 10)) {
                    readPls(body, base, list);
                } else {
                    readM3u(body, base, list);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** #EXTINF titles name the next entry; other # lines are skipped. */
        private void readM3u(String body, URL base, AudioItem list) throws IOException {
            // title carries an #EXTINF name forward to the next entry line only.
            String title = null;
            for (String line : body.split("\n")) {
                line = line.trim();
                // For example, "#EXTINF:-1,Morning Show" gives "Morning Show". A line without a
                // comma after the prefix is skipped like any other # line.
                if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries resolve against the list's own URL. Entries without an
                    // #EXTINF line take the title and description of the list entry itself.
                    items.add(new AudioItem(new URL(base, line).toString(), title != null ? title : list.title,
                            list.description, AudioItem.TrackType.STREAM));
                    title = null;
                }
            }
        }

        /** FileN / TitleN pairs, in the order of the FileN lines. */
        private void readPls(String body, URL base, AudioItem list) throws IOException {
            // The insertion order of the LinkedHashMap fixes the track order. A repeated FileN
            // replaces the address but keeps its first position.
            Map<String, String> files = new LinkedHashMap<String, String>();
            Map<String, String> titles = new HashMap<String, String>();
            for (String line : body.split("\n")) {
                int equals = line.indexOf('=');
                // Keys are matched case-insensitively. Lines without '=' get an empty key and are
                // ignored, as are keys such as NumberOfEntries.
                String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                if (key.startsWith("file")) {
                    // "File2=..." gives the index "2", which pairs it with "Title2=..." regardless
                    // of line order.
                    files.put(key.substring(4), line.substring(equals + 1).trim());
                } else if (key.startsWith("title")) {
                    titles.put(key.substring(5), line.substring(equals + 1).trim());
                }
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                String title = titles.get(file.getKey());
                items.add(new AudioItem(new URL(base, file.getValue()).toString(), title != null ? title : list.title,
                        list.description, AudioItem.TrackType.STREAM));
            }
        }

        /** Each RSS item with an enclosure becomes an audio item with the item's title and text. */
        private void readFeed(String body, URL base) throws IOException, XmlPullParserException {
            // Only item, enclosure, title and description are acted on. The channel's own title
            // and description are ignored because no item is open then.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            AudioItem item = null;
            String text = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Clearing the text at every start tag means an end tag sees only the last
                    // text event inside it.
                    text = "";
                    if ("item".equals(tag)) {
                        // Every feed item becomes an AUDIO track, unlike M3U and PLS entries,
                        // which become STREAM tracks.
                        item = new AudioItem(null, "", "", AudioItem.TrackType.AUDIO);
                    } else if (item != null && "enclosure".equals(tag) && parser.getAttributeValue(null, "url") != null) {
                        item.uri = new URL(base, parser.getAttributeValue(null, "url").trim()).toString();
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText();
                } else if (event == XmlPullParser.END_TAG && item != null) {
                    if ("title".equals(tag)) {
                        item.title = text.trim();
                    } else if ("description".equals(tag)) {
                        item.description = Html.fromHtml(text).toString().trim();
                    } else if ("item".equals(tag)) {
                        // Items without an enclosure URL are dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            }
        }

        /** Called on the main thread while {@link #expand} runs on the manager's worker. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** {@link #expand} not entered yet. */
        boolean isPending() {
            return !entered;
        }

        boolean isRunning() {
            return running;
        }

        /** The playlist, possibly empty; null when a {@code list} entry could not be fetched. */
        Playlist build() {
            // A partly expanded list is not built after a failure; a cancelled run still builds
            // with the items gathered so far.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            // With both id and path null, id and folder are both null.
            playlist.id = id != null ? id : path;
            playlist.folder = path != null ? path : id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.source = source;
            // Modes left null keep the Playlist defaults OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as one JSON object in an app-private file. The
     * manager's worker runs it; the main thread may set {@link #state} to CANCELLED meanwhile.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Moves PENDING → LOADING or SAVING → DONE or FAILED on the worker. The main thread may
         * set CANCELLED at any time, and load then leaves it that way.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch); 0 if it does not say. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist leaves the
         * loader FAILED without throwing.
         */
        void load(Context context, String fileName) throws IOException {
            // Any earlier state, including CANCELLED, is replaced when a load starts.
            state = LoaderState.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    // Cancellation is checked between lines, so a cancel stops reading at the next
                    // line.
                    for (String line; state != LoaderState.CANCELLED && (line = reader.readLine()) != null; ) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // Returning here keeps CANCELLED, because the finally block only rewrites LOADING.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // An empty or malformed file throws JSONException and ends FAILED. A track without
                // "uri" does the same, through getString.
                JSONObject json = new JSONObject(text.toString());
                JSONArray list = json.optJSONArray("items");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject track = list.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.fromString(track.optString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                Playlist loaded = new Playlist(tracks);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.genre = json.optString("genre", null);
                loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // Called after the tracks exist so the saved row is range-checked. An out-of-range
                // index leaves the list with no current track.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    // Only a permutation of the rows is an order.
                    boolean[] seen = new boolean[tracks.size()];
                    for (int p = 0; p < seen.length; p++) {
                        int row = order.length() == seen.length ? order.getInt(p) : -1;
                        if (row < 0 || row >= seen.length || seen[row]) {
                            throw new JSONException("bad order");
                        }
                        seen[row] = true;
                        loaded.order[p] = row;
                    }
                }
                // optLong gives 0 when the file has no timestamp.
                timestamp = json.optLong("timestamp");
                playlist = loaded;
                // A cancel during parsing leaves CANCELLED, though the parsed playlist is still
                // kept.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            } finally {
                // Any exception that escapes, such as an IOException from opening or reading the
                // file, leaves FAILED rather than LOADING.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String fileName) throws IOException {
            // Cancellation is never checked while saving; the state goes from SAVING to DONE or
            // FAILED.
            state = LoaderState.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                // With org.json, putting null removes the key, so null fields are simply absent.
                // load then reads them back as null through optString(key, null).
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // The current row and the play order are saved, so a reloaded list continues the
                // same shuffle at the same track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int row : playlist.order) {
                    order.put(row);
                }
                json.put("order", order);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("genre", playlist.genre);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name().toLowerCase(Locale.ROOT))
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", list);
                // MODE_PRIVATE replaces any earlier file of the same name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                // Reached only after the writer closed without error.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // An IOException from opening or writing the file propagates but still leaves
                // FAILED.
                if (state == LoaderState.SAVING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /** The playlist read by {@link #load}, or the one given to be saved. */
        Playlist toPlaylist(Context context) {
            // Null until a load gets as far as parsing; a loader made with a playlist returns that
            // one.
            return playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
