/*
 * Runs FileInfoTask and AssetInfoTask against metadata registered on ShadowMediaMetadataRetriever
 * and collects every TrackInfo passed to the callback. finish waits for the background work, then
 * idles the main looper so the result reaches the callback. Metadata is keyed by path, or by
 * descriptor plus offset and length, so each test shows which source a task hands to the
 * retriever. A source with no metadata, or one that throws, yields a single null.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TrackInfo> infos = new ArrayList<>();
    /**
     * infos::add also records null results, so the size checks prove the callback ran exactly
     * once.
     */
    private final TrackInfoCallback callback = infos::add;

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout turns a hung task into a test failure, and get rethrows anything thrown in
        // the background.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AssetFileDescriptor asset() throws Exception {
        File file = folder.newFile("song.mp3");
        // The file is empty because lookups match only the descriptor, offset 16 and length 100,
        // never the bytes.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 100);
    }

    @Test
    public void fileTagsAreRead() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdallah");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");

        finish(new FileInfoTask(callback).execute(path));

        assertEquals(1, infos.size());
        assertEquals("Abdallah", infos.get(0).artist);
        assertNull(infos.get(0).album);
        assertEquals("1985", infos.get(0).year);
    }

    @Test
    public void urlWithoutTagsGivesNull() throws Exception {
        finish(new FileInfoTask(callback).execute("http://127.0.0.1/song.mp3"));

        // The callback still runs once when nothing is tagged, with null instead of an empty
        // TrackInfo.
        assertEquals(Collections.singletonList(null), infos);
    }

    @Test
    public void assetTagsAreReadFromItsPartOfTheFile() throws Exception {
        AssetFileDescriptor asset = asset();
        // The key uses the asset's own 16 and 100, so the album is found only if the task passes
        // the offset and length, not the bare file.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Layali");

        finish(new AssetInfoTask(callback).execute(asset));

        assertEquals(1, infos.size());
        assertNull(infos.get(0).artist);
        assertEquals("Layali", infos.get(0).album);
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor asset = asset();
        // The retriever throws for this source, and the task must catch the exception and report
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(), 16, 100),
                new IllegalArgumentException("not audio"));

        finish(new AssetInfoTask(callback).execute(asset));

        assertEquals(Collections.singletonList(null), infos);
    }
}
