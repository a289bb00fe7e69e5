package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

/** Audio600824 started as the launcher starts it, with the services it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio600824Test {

    private static final String P = "com.quavenor.kuwaitia.aghani.";
    private static final String REMOTE = "http://media.example.org/kuwaitia/824/track_3.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityController<Audio600824> launch;
    private Audio600824 screen;

    @Before
    public void startScreen() throws Exception {
        host = new Host(app).network(Map.of("/kuwaitia/824/podcast.rss", LauncherStart.FEED));
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio600824.class.getName());
        launch = Robolectric.buildActivity(Audio600824.class, start).setup();
        screen = launch.get();
        // No saved list yet: LOAD reports NOT_LOADED and the screen has the manager expand its arrays.
        host.settle();
    }

    @After
    public void stopHost() {
        launch.pause().stop().destroy();
        host.close();
        AudioCacheService.registerMap("audio_cache.dat", null); // the shared cache map is process-wide
    }

    private View row(int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context-menu entry of the group, as the menu does. */
    private void choose(int position, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no group " + group + " for row " + position);
    }

    /** The last intent started to that service with that action (not run). */
    private Intent started(Class<?> service, String action) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName()) && Objects.equals(action, intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private void playFirstRow() throws Exception {
        row(0).performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void expandedListIsShownAndATappedRowPlays() throws Exception {
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ya Hadi", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        playFirstRow();
        assertEquals("Ya Hadi", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Go to current track now finds the playing row instead of the toast.
        ShadowToast.reset();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void resetPositionRewindsThePlayingTrack() throws Exception {
        playFirstRow();
        AudioService player = host.service(AudioService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.getCurrentPosition() >= 400);
        choose(0, 18);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 100);
    }

    @Test
    public void stopCachingCancelsTheQueuedDownload() throws Exception {
        choose(2, 12);
        assertEquals(REMOTE, started(FileDownloader.class, null).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.QUEUED, host.service(AudioCacheService.class).getItem(REMOTE).state);
        choose(2, 13);
        assertEquals(REMOTE, started(FileDownloader.class, P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdallah");
        choose(2, 6);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sawt Al Kuwait", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Abdallah", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}
