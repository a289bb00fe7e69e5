package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Audio600809 opened as the launcher opens it, with the services it binds and its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio600809Test {

    private static final String P = "com.quavenor.kuwaitia.aghani.";
    private static final String M = P + "Audio600809.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService audio;
    private Audio600809 screen;
    private RecyclerView list;

    @Before
    public void firstStart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio600809_PlaylistManager.setCurrentPlaylist(null);
        // The list entry of the screen's arrays names a remote PLS; here its host is a loopback server.
        server = PlaylistTest.serve(Map.of("/809/streams.pls",
                "[playlist]\nFile1=live/a\nTitle1=Channel A\nFile2=live/b\nTitle2=Channel B\nNumberOfEntries=2\n"));
        Resources res = app.getResources();
        Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = res.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("https://media.example.org/kuwaitia", PlaylistTest.base(server));
                }
                return values;
            }
        };
        Audio600809_PlaylistManager manager = ServiceController.of(new Audio600809_PlaylistManager() {
            @Override
            public Resources getResources() {
                return arrays;
            }
        }, null).create().get();
        audio = (AudioService) bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        screen = Robolectric.buildActivity(Audio600809.class).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // No saved list yet: LOAD answers PLAYLIST_NOT_LOADED, and the screen asks for the expansion.
        manager.onStartCommand(started(M + "LOAD"), 0, 1);
        manager.onStartCommand(started(M + "EXPAND"), 0, 2);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Connects bindService calls with this intent to a created instance of the service. */
    private Service bind(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The next service start with this action, or to this class when the intent has no action. */
    private Intent started(String name) throws InterruptedException {
        List<Intent> seen = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; seen.add(intent)) {
                String key = intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName();
                if (key.equals(name)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " among " + seen);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and returns its context menu entry of that group. */
    private MenuItem menuItem(int row, int group, List<Integer> cacheGroups) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(row, item.getItemId());
            if (item.getGroupId() >= 11) {
                cacheGroups.add(item.getGroupId());
            }
            if (item.getGroupId() == group) {
                found = item;
            }
        }
        return found;
    }

    @Test
    public void expandedListIsShownAndATappedRowPlays() throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        assertEquals(Arrays.asList("Tone A", "Tone E", "Sawt Al Kuwait", "Kuwait Radio Live", "Channel A", "Channel B"), titles);
        assertEquals("Live stream", text(list.getChildAt(3), R.id.row_description));

        list.getChildAt(1).performClick();
        Intent play = started(P + "audio.action.PLAY");
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        audio.onStartCommand(play, 0, 1);
        until(audio::isPlaying);
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        screen.onContextItemSelected(menuItem(0, 6, new ArrayList<>()));
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Short tone, 440 Hz", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void remoteTrackOffersCachingAndDownloads() throws Exception {
        List<Integer> assetGroups = new ArrayList<>();
        menuItem(0, 15, assetGroups);
        assertEquals(Arrays.asList(15), assetGroups);
        List<Integer> groups = new ArrayList<>();
        MenuItem download = menuItem(2, 12, groups);
        assertEquals(Arrays.asList(11, 12, 13, 15, 18, 19), groups);

        screen.onContextItemSelected(download);
        Intent request = started(P + "FileDownloader");
        assertEquals(PlaylistTest.base(server) + "/809/track_3.mp3", request.getStringExtra(P + "extra.FROM_URI"));
    }
}
