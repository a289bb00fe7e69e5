package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The jobs of GAPS §8 on Audio600806, each done from the screen with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio600806Test {

    static final String P = "com.quavenor.kuwaitia.aghani.";
    static final String TRACK_3 = "http://media.example.org/kuwaitia/806/track_3.mp3";
    static final List<String> ROWS = Arrays.asList("Ya Bahr", "Layali Al Kuwait", "Sawt Al Kuwait",
            "Kuwait Radio Live", "Episode 1", "Episode 2");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> served = new HashMap<>();
    private final List<ActivityController<Audio600806>> screens = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver ear = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(P.length()));
        }
    };
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        served.put("/kuwaitia/806/podcast.rss", LauncherStart.FEED);
        served.put("/kuwaitia/806/track_3.mp3", "ID3 track three");
        host = new Host(app).network(served);
        audio = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio600806> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
        host.close();
    }

    /** Starts the screen as the launcher does, with AutoPlayTrack when not -1. */
    private Audio600806 open(int autoPlayTrack) throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio600806.class);
        if (autoPlayTrack != -1) {
            start.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<Audio600806> screen = Robolectric.buildActivity(Audio600806.class, start).setup();
        screens.add(screen);
        host.settle();
        return screen.get();
    }

    /** The list laid out in the given height. */
    private static RecyclerView list(Activity screen, int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    static List<String> rows(Activity screen) {
        RecyclerView list = list(screen, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity screen, int position) {
        return list(screen, 1920).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(Activity screen, int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    /** The context menu a long press on the row brings up. */
    static ContextMenu longPress(Activity screen, int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static List<Integer> groups(Activity screen, int position) throws Exception {
        ContextMenu menu = longPress(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and chooses its context menu entry of the group. */
    static void choose(Activity screen, int group, int position) throws Exception {
        ContextMenu menu = longPress(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    private void context(Activity screen, int group, int position) throws Exception {
        choose(screen, group, position);
        host.settle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Drags the seek bar to the position. */
    private void drag(Activity screen, int position) throws Exception {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        host.settle();
    }

    private String sharedText() {
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheExpandedListAndReopensFromTheSavedOne() throws Exception {
        Audio600806 screen = open(-1);
        assertEquals(ROWS, rows(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("Kuwaiti Songs 1", screen.getSupportActionBar().getTitle().toString());

        screens.remove(0).pause().stop().destroy();
        host.settle();
        served.remove("/kuwaitia/806/podcast.rss");
        assertEquals(ROWS, rows(open(-1)));
    }

    @Test
    public void tappedRowPlays() throws Exception {
        Audio600806 screen = open(-1);
        row(screen, 0).performClick();
        host.settle();

        assertTrue(audio.isPlaying());
        assertEquals("Ya Bahr", audio.getCurrentItem().title);
        assertEquals("Ya Bahr", text(screen, R.id.track_title));
        assertEquals("3:00", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void buttonsPlayPauseSkipAndTheBarSeeks() throws Exception {
        Audio600806 screen = open(-1);
        row(screen, 1).performClick();
        host.settle();

        tap(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Layali Al Kuwait", text(screen, R.id.track_title));
        tap(screen, R.id.next);
        assertEquals("Sawt Al Kuwait", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Layali Al Kuwait", text(screen, R.id.track_title));

        drag(screen, 65000);
        assertTrue(audio.getCurrentPosition() >= 65000);
        assertEquals("1:05", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenusAndAreKept() throws Exception {
        Audio600806 screen = open(-1);
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        tap(screen, R.id.indicator_repeat);
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The next screen starts with the stored modes, and its menu shows them.
        screens.remove(0).pause().stop().destroy();
        host.settle();
        Audio600806 next = open(-1);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        Menu options = ((Toolbar) next.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsShareStopGoToCurrentAndRefresh() throws Exception {
        Audio600806 screen = open(-1);
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(screen, 4).performClick();
        host.settle();
        menu(screen, R.id.share);
        assertEquals("Listening to Episode 1 http://media.example.org/kuwaitia/806/episode_1.mp3", sharedText());

        // A list one pixel high shows the row it is scrolled to.
        RecyclerView list = list(screen, 1);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(4, ((LinearLayoutManager) list(screen, 1).getLayoutManager()).findFirstVisibleItemPosition());

        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));

        served.put("/kuwaitia/806/podcast.rss", LauncherStart.FEED.replace("</channel>",
                "<item><title>Episode 3</title><enclosure url=\"http://media.example.org/e3.mp3\" type=\"audio/mpeg\"/></item></channel>"));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 3", rows(screen).get(6));
    }

    @Test
    public void streamInfoShowsTheServersStatus() throws Exception {
        served.put("/7.html", "<html><body>12,1,40,500,9,128,Fijri</body></html>");
        Audio600806 screen = open(-1);
        context(screen, 6, 3);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Kuwait Radio Live\n\nFijri", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\n"));
        assertFalse(shown(info, R.id.artist_text));
    }

    @Test
    public void fileInfoShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK_3, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdallah Al Rowaished");
        Audio600806 screen = open(-1);
        context(screen, 6, 2);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sawt Al Kuwait", text(info, R.id.title_text));
        assertEquals("Abdallah Al Rowaished", text(info, R.id.artist_text));
        assertFalse(shown(info, R.id.album_text));
        assertEquals("Remote track", text(info, R.id.description_text));
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        host.assetTags("Awad Doukhi", "Sawt Al Bahr", "1970");
        Audio600806 screen = open(-1);
        context(screen, 6, 0);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Ya Bahr", text(info, R.id.title_text));
        assertEquals("Sawt Al Bahr", text(info, R.id.album_text));
        assertEquals("1970", text(info, R.id.year_text));
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneAfterTheSettingsScreenAndThePermission() throws Exception {
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio600806 screen = open(-1);
        context(screen, 1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.quavenor.kuwaitia.aghani", settings.intent.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();

        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET"), heard);
        assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        assertTrue(SetRingtoneServiceTest.MediaStoreStandIn.row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void notificationAtOnceAndAlarmAfterTheReasonIsGiven() throws Exception {
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio600806 screen = open(-1);
        context(screen, 2, 1);
        assertTrue(SetRingtoneServiceTest.MediaStoreStandIn.row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals("Layali Al Kuwait", SetRingtoneServiceTest.MediaStoreStandIn.row.getAsString(MediaStore.MediaColumns.TITLE));

        context(screen, 3, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        context(screen, 3, 0);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), text(reason, android.R.id.message));
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();

        assertTrue(SetRingtoneServiceTest.MediaStoreStandIn.row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.RINGTONE_SET"), heard);
    }

    @Test
    public void shareTrackSendsItsTitleAndAddress() throws Exception {
        Audio600806 screen = open(-1);
        context(screen, 4, 2);
        assertEquals("Listening to Sawt Al Kuwait " + TRACK_3, sharedText());
        context(screen, 4, 0);
        assertEquals("Listening to Ya Bahr", sharedText());
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopyWhichAlsoMakesTheSound() throws Exception {
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio600806 screen = open(-1);
        context(screen, 11, 2);

        AudioCacheService cache = host.service(AudioCacheService.class);
        String copy = cache.getPath(TRACK_3);
        assertEquals("ID3 track three", new String(Files.readAllBytes(new File(copy).toPath())));
        assertTrue(audio.isPlaying());
        assertEquals(TRACK_3, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertEquals(DataSource.toDataSource(copy), host.played.get(host.played.size() - 1));
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());

        served.clear();
        context(screen, 2, 2);
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET"), heard);
        File sound = new File(SetRingtoneServiceTest.MediaStoreStandIn.row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("ID3 track three", new String(Files.readAllBytes(sound.toPath())));
    }

    @Test
    public void queueCancelAndDeleteKeepTheCacheColumnInStep() throws Exception {
        Audio600806 screen = open(-1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String episode1 = "http://media.example.org/kuwaitia/806/episode_1.mp3";
        String episode2 = "http://media.example.org/kuwaitia/806/episode_2.mp3";
        served.put("/kuwaitia/806/episode_1.mp3", "ID3 episode one");
        served.put("/kuwaitia/806/episode_2.mp3", "ID3 episode two");
        context(screen, 12, 2);
        assertTrue(cache.getItem(TRACK_3).downloaded);
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());

        // The second episode waits behind the first and is cancelled before its turn.
        choose(screen, 12, 4);
        choose(screen, 12, 5);
        context(screen, 13, 5);
        assertTrue(cache.getItem(episode1).downloaded);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(episode2).state);
        assertEquals(View.GONE, row(screen, 5).findViewById(R.id.row_cache).getVisibility());

        String copy = cache.getPath(TRACK_3);
        context(screen, 19, 2);
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), heard);
        assertFalse(new File(copy).exists());
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());
    }

    @Test
    public void rowEntriesPlayPauseResetAndStop() throws Exception {
        Audio600806 screen = open(-1);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15), groups(screen, 3));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 15, 18, 19), groups(screen, 2));
        context(screen, 15, 2);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 16, 17, 18, 19), groups(screen, 2));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        drag(screen, 90000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemProgress(TRACK_3, 90000);

        context(screen, 18, 2);
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(TRACK_3).progress);
        context(screen, 16, 2);
        assertTrue(audio.isPaused());
        context(screen, 14, 2);
        assertTrue(audio.isPlaying());
        context(screen, 17, 2);
        assertTrue(audio.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNeverInterrupts() throws Exception {
        open(1);
        assertTrue(audio.isPlaying());
        assertEquals("Layali Al Kuwait", audio.getCurrentItem().title);

        open(0);
        assertEquals("Layali Al Kuwait", audio.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheInfoDialogTheStatusTextAndTheList() throws Exception {
        host.assetTags("Awad Doukhi", "Sawt Al Bahr", "1970");
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK_3), new IOException("not audio"));
        Audio600806 screen = open(-1);
        row(screen, 2).performClick();
        host.settle();
        assertEquals("Unable to play the track", text(screen, R.id.track_title));
        context(screen, 6, 1);

        screens.get(0).recreate();
        host.settle();
        Audio600806 turned = screens.get(0).get();
        assertEquals(ROWS, rows(turned));
        assertEquals("Unable to play the track", text(turned, R.id.track_title));
        // What Android does for a managed dialog that was showing
        Dialog info = turned.onCreateDialog(2);
        turned.onPrepareDialog(2, info);
        info.show();
        assertEquals("Layali Al Kuwait", text(info, R.id.title_text));
        assertEquals("Awad Doukhi", text(info, R.id.artist_text));
    }
}
