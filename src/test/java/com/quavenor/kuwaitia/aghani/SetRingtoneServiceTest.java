/*
 * Runs SetRingtoneService inside Robolectric and checks what it leaves behind. MediaStoreStandIn
 * is registered under the media store authority, so the service's insert lands there, and the test
 * can read back the row and the id 7. A local receiver records every broadcast action.
 * setAsRingtone runs the intent to completion and then drains the main looper, and only after both
 * steps are the copied file, the row, the default ringtone URI and the broadcasts checked.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra name is this prefix plus a suffix, so these keys must match the
     * service's fully qualified class name.
     */
    private static final String P = "com.quavenor.kuwaitia.aghani.SetRingtoneService.";

    /** The media store: keeps the inserted row, answers its MIME type. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        /**
         * This field is static because Robolectric creates the provider instance, and the test
         * reads the row through the class. setUp clears it so that one test's insert cannot show
         * up in the next.
         */
        static ContentValues row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // The fixed id 7 becomes the inserted URI, and the first test expects the default
            // ringtone to end with that id.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // The uri argument is ignored: any URI reports the MIME type of the last inserted row,
            // or null before any insert.
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor has no columns and no rows, so every query finds nothing.
            return new MatrixCursor(new String[0]);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        MediaStoreStandIn.row = null;
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter without this category would reject broadcasts that carry CATEGORY_DEFAULT,
        // while intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are stored in arrival order, so the tests compare the whole list and
                // catch both extra and missing broadcasts.
                received.add(intent.getAction());
            }
        }, filter);
    }

    private void setAsRingtone(String uri) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Ya Bahr", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio600806/playlist_1041838_889852_600806");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so the copy and the insert
        // finish before it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // received list would still be empty at the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheRingtone() {
        setAsRingtone("song_1.wav");

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song_1.wav");
        // An exact byte count proves the whole asset was copied, not just part of it.
        assertEquals(2044, copy.length());
        ContentValues row = MediaStoreStandIn.row;
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ya Bahr", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(7, ContentUris.parseId(ringtone));
        assertEquals(List.of(P + "RINGTONE_SET"), received);
    }

    @Test
    public void missingAssetReportsAnError() {
        setAsRingtone("missing.wav");

        // Only ERROR arrives, which shows that RINGTONE_SET is not sent after the asset fails to
        // open.
        assertEquals(List.of(P + "ERROR"), received);
    }
}
