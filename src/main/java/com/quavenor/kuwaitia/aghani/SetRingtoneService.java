/*
 * Each start runs on the IntentService worker thread. onHandleIntent reads the item, asset folder
 * and ringtone type from prefixed extras. setSound picks the public folder for the type and copies
 * the bytes there from the stream that open chooses. It then replaces the file's media store row
 * and points the system default for that type at the new row. Any IOException or RuntimeException
 * on that path ends in an ERROR answer instead of RINGTONE_SET, and both answers are local
 * broadcasts, so only receivers in this process see them.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with a local RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and answer actions share this prefix: callers send PREFIX plus AUDIO_ITEM,
     * AUDIO_FOLDER and RINGTONE_TYPE, and listen for PREFIX plus RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.quavenor.kuwaitia.aghani.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure answer, so an exception before the assignment below leaves ERROR.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // A missing type extra means a ringtone. A missing item makes setSound throw a
            // NullPointerException, which is caught like any other failure.
            setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(PREFIX + result);
        // The answer carries the default category, so a receiver's filter must list that category
        // to match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types map to their own folders; any other type value goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory is reused; if a missing one cannot be made, the method stops
        // before any input is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The file takes the last path segment of the item's URI, e.g. a.wav for a URI ending in
        // /a.wav. An empty or missing segment becomes sound, and an existing file of that name is
        // overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "sound");

        // The input is opened only once the target path is known. The nested finally blocks close
        // the output and then the input, even when the copy fails part way.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        // The MIME type comes from the file's extension; an extension the map does not know falls
        // back to audio/mpeg below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Each flag is true only for its own type, matching the folder chosen above, and the sound
        // is kept out of the music list.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A file set before keeps one media store row.
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath picks the internal or external audio table from the path, so the
        // delete and insert below hit the same table.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by DATA first means setting the same file name again leaves only the new row,
        // which gets a fresh URI.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri sound = resolver.insert(table, values);
        // A null insert means no row exists, so the default is left as it was and the caller hears
        // ERROR.
        if (sound == null) {
            throw new IOException("Media store refused " + path);
        }
        // A RuntimeException thrown while changing the system default is also caught in
        // onHandleIntent and reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /** The asset under the playlist's folder, else the downloaded copy, the URL or the local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are opened relative to the folder when one is given, e.g. folder list/a and uri
        // x.wav open list/a/x.wav; a null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The map is looked up by cache file name and may be null, in which case the cached copy
        // is skipped.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // A cached copy is used only when the map marks it downloaded and the file still exists,
        // so a deleted file falls through to the URL or path below.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // The prefix test also admits https URLs, which are streamed straight from the connection.
        if (item.uri.startsWith("http")) {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return connection.getInputStream();
        }
        // Anything else is read as a local file, from the path part of the URI.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
