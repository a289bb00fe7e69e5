/*
 * Keeps per-track cache entries in a HashMap guarded by the object's own monitor. Getters hand out
 * copies, and setters create an entry on first use and then notify statusListener outside the
 * lock. Entries are saved to and read from an app-private JSON file holding key, path, downloaded,
 * status and progress. merge copies another map's entries in. makeLocalPath picks a file name
 * under the app's files directory that no other file or entry holds.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. Thread-safe. Every change to an
 * entry is passed to statusListener with the entry's status.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String originalPath, String localPath, boolean deleted);
    }

    /**
     * A shared instance with no entries and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read into a local before each use, so another thread may replace or clear it at any time.
     */
    volatile AudioCacheInterface.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Guarded by this. Every access is inside a synchronized method or block, except while read
     * builds a map that nothing else can see yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isMarked(String key) {
        // A null key is never reported as marked.
        return key != null && items.containsKey(key);
    }

    /**
     * These getters go through getItem, so an unknown or null key yields the empty item's values
     * instead of a NullPointerException.
     */
    public CacheItem.Status getStatus(String key) {
        return getItem(key).state;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getPath(String key) {
        return getItem(key).fileName;
    }

    /** A copy of the entry, or the shared empty item; never null. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        // Copied field by field, so callers cannot change the stored entry without taking the lock
        // or triggering a notification.
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).state = status;
        }
        // The lock is released first, so the listener never runs while holding this map's monitor.
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            entry(key).downloaded = downloaded;
        }
        changed(key);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            // After this setter, fileName never holds null.
            entry(key).fileName = path == null ? "" : path;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        changed(key);
    }

    /**
     * The caller must hold the lock, or own a map no other thread can reach. An unknown key gets a
     * new blank entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // The field is copied once, so clearing it between the check and the call cannot cause a
        // NullPointerException.
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            // getStatus takes the lock again, so the status passed is the one current at notify
            // time, which may already include a later change from another thread.
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    /** Takes in all entries of other; where both hold a track, other's entry wins. */
    public void merge(AudioCacheMap other) {
        // Entries are copied under other's lock and then added under this one. The two locks are
        // never held together, so two maps merging into each other at once cannot deadlock. No
        // listener is told about merged entries.
        Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                taken.put(e.getKey(), other.getItem(e.getKey()));
            }
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    public String getDirectory() {
        // Only builds the path; the directory is not created here. AudioApplication must already
        // have run onCreate.
        return AudioApplication.getAppContext().getFilesDir() + "/audio_cache";
    }

    /**
     * A path in the cache directory named after the URL's last segment, made unique against the
     * files there and the paths of the other entries: "song.mp3", else "song-1.mp3" and so on.
     */
    public synchronized String makeLocalPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // The segment arrives decoded. Any character that is not a letter, digit, dot, underscore
        // or hyphen becomes '_', so ".../my%20song?.mp3" first yields "my song" and then
        // "my_song".
        name = name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
        // An empty name, or one made only of dots such as "." or "..", would not name a file, so
        // "track" is used instead.
        if (name.replace(".", "").isEmpty()) {
            name = "track";
        }
        // With dot > 0, a leading dot stays in the base: ".hidden" has no extension and its next
        // candidate is ".hidden-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        // Tries n = 0, 1, 2… and stops at the first free name. Only finitely many files and
        // entries exist, so the loop ends.
        for (int n = 0; ; n++) {
            String path = directory + "/" + (n == 0 ? name : base + "-" + n + extension);
            boolean taken = new File(path).exists();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                // The track's own entry does not count as taken, so asking again for the same URI
                // can give back the path it already holds, unless a file now sits there.
                taken |= !e.getKey().equals(fromUri) && path.equals(e.getValue().fileName);
            }
            if (!taken) {
                return path;
            }
        }
    }

    /**
     * Reads an app-private cache file. A download that was running when it was saved comes
     * back as QUEUED. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException, which passes straight
        // out to the caller.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject o = entries.getJSONObject(i);
                // A repeated key reuses the same entry, so the later JSON object's fields win.
                CacheItem item = map.entry(o.getString("key"));
                item.fileName = o.optString("path", "");
                item.downloaded = o.optBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below.
                item.state = CacheItem.Status.valueOf(o.optString("status", "NONE"));
                if (item.state == CacheItem.Status.DOWNLOADING) {
                    item.state = CacheItem.Status.QUEUED;
                }
                // A missing progress value reads as 0.
                item.progress = o.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapped so that a corrupt file reaches callers as a plain IOException rather than
            // FileNotFoundException. AudioCacheLoader reports it as ERROR, not FILE_NOT_FOUND.
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    /** Writes the entries to an app-private file, replacing it whole. */
    public void write(Context context, String filename) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The lock is held only while the JSON is built; file I/O happens after it is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    entries.put(new JSONObject()
                            .put("key", e.getKey())
                            .put("path", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("status", item.state.name())
                            .put("progress", item.progress));
                }
            }
            File file = context.getFileStreamPath(filename);
            // The JSON goes to a ".tmp" sibling first and is then renamed over the target, so a
            // failed write leaves the previous file in place.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("entries", entries).toString().getBytes("UTF-8"));
            }
            if (!temp.renameTo(file)) {
                // The leftover temp file is removed, and the previous file stays as it was.
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            // Wrapped so that IOException is the only way write can fail.
            throw new IOException(e);
        }
    }
}
