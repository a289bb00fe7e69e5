package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Audio600824 started as the launcher starts it, with its playlist manager, player and cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio600824Test {

    private static final String P = "com.quavenor.kuwaitia.aghani.";
    private static final String REMOTE = "http://media.example.org/kuwaitia/824/track_3.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private Audio600824_PlaylistManager manager;
    private AudioService player;
    private AudioCacheService cache;
    private Audio600824 screen;
    private int startId;

    @Before
    public void startScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The list entry's podcast feed is served on loopback in place of its web address.
        server = PlaylistTest.serve(Map.of("/podcast.rss", PlaylistTest.RSS));
        Resources res = app.getResources();
        Resources content = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = res.getStringArray(id);
                if (id == R.array.Audio600824_track_files) {
                    array[4] = PlaylistTest.base(server) + "/podcast.rss";
                }
                return array;
            }
        };
        Audio600824_PlaylistManager.setCurrentPlaylist(null);
        manager = ServiceController.of(new Audio600824_PlaylistManager() {
            @Override
            public Resources getResources() {
                return content;
            }
        }, null).create().get();
        Intent bindPlayer = new Intent(P + "audio.action.START", null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, bindPlayer).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, AudioService.class), player.onBind(bindPlayer));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));

        screen = Robolectric.buildActivity(Audio600824.class).setup().get();
        // No saved list yet: LOAD reports NOT_LOADED and the screen has the manager expand its arrays.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the manager on the screen's requests and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(Audio600824_PlaylistManager.class.getName())) {
                    manager.onStartCommand(intent, 0, ++startId);
                } else {
                    started.add(intent);
                }
            }
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last service intent the screen (or a service it drives) started to that class and action. */
    private Intent started(Class<?> service, String action) throws InterruptedException {
        Predicate<Intent> match = intent -> intent.getComponent().getClassName().equals(service.getName())
                && Objects.equals(action, intent.getAction());
        await(() -> started.stream().anyMatch(match));
        Intent found = started.stream().filter(match).reduce((a, b) -> b).get();
        started.clear();
        return found;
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

    private void playFirstRow() throws Exception {
        row(0).performClick();
        Intent play = started(AudioService.class, P + "audio.action.PLAY");
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        player.onStartCommand(play, 0, 1);
        await(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void expandedListIsShownAndATappedRowPlays() throws Exception {
        assertEquals("Ya Hadi", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        playFirstRow();
        assertTrue(player.isPlaying());
        assertEquals("Ya Hadi", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Go to current track now finds the playing row instead of the toast.
        ShadowToast.reset();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void resetPositionRewindsThePlayingTrack() throws Exception {
        playFirstRow();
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
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(REMOTE).state);
        choose(2, 13);
        assertEquals(REMOTE, started(FileDownloader.class, P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdallah");
        choose(2, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sawt Al Kuwait", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Abdallah", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }
}
