/*
 * Drives each Audio600 screen through its user-facing jobs: playing, seeking, modes, menus, info
 * dialogs, sounds, sharing, caching and rotation. It runs against the app's real services, while
 * network answers come from an in-memory map keyed by path. The constructor resolves the screen
 * class and its resource arrays from the parameter number. setUp serves the list and track three,
 * builds the Host on that map, and registers a receiver that sorts local broadcasts into heard and
 * told. Tests open screens through open() and act through helpers that call host.settle()
 * afterwards. They then check views, the AudioService and the recorded broadcasts, and tearDown
 * destroys every opened screen before unregistering and closing the host.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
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
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * The jobs of each screen, started from its launcher entry, each done from the screen
 * with the real services. Each screen's tracks are its own arrays: two assets, an http track, a live
 * stream and a list entry, whose server sends an RSS feed or (809) a PLS list; 831's fifth track is a
 * plain http track, so its list is built from the resources and never loaded, expanded or refreshed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Package prefix: it builds the screen class name in the constructor, and the receiver strips
     * it from non-playlist actions, so
     * "com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET" is recorded as
     * "SetRingtoneService.RINGTONE_SET".
     */
    static final String P = "com.quavenor.kuwaitia.aghani.";
    /** How a list entry's server sends it: its head, one entry (number, address), its tail and an entry's title. */
    private static final String[] RSS = {"<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Aghani Podcast</title>",
            "<item><title>Episode %1$d</title><enclosure url=\"%2$s\" type=\"audio/mpeg\"/></item>", "</channel></rss>", "Episode %d"};
    /**
     * Same four-slot layout as RSS, with index 1 formatted as (number, address), so File1/Title1
     * carry entry 1; the tail is empty and index 3 gives titles such as "Channel 2", which entry()
     * reproduces to match the rows.
     */
    private static final String[] PLS = {"[playlist]\n", "File%1$d=%2$s\nTitle%1$d=Channel %1$d\n", "", "Channel %d"};

    /**
     * The runner builds one instance per row, named for example "Audio600806". The second value is
     * the list format, and null marks 831, whose fifth track is never fetched as a list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio600{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{806, RSS}, {809, PLS}, {822, RSS}, {823, RSS}, {824, RSS}, {831, null}});
    }

    /**
     * All resource lookups, file checks and broadcast registration go through this one
     * application, so state written by one screen is seen by the next screen opened in the same
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test, loaded by name; asSubclass throws ClassCastException at construction
     * if the class is not an AndromoActivity.
     */
    private final Class<? extends AndromoActivity> type;
    /**
     * Null only for 831; entry(), address() and serveList() all branch on it.
     */
    private final String[] form;
    private final String[] titles;
    private final String[] files;
    /**
     * The third track, the plain http one; setUp serves its path with a short body so downloads
     * and cache copies can be compared byte for byte.
     */
    private final String track3;
    /**
     * Expected row titles after a normal open: the first four resource titles, then the list's
     * entries as served by setUp (two entries), or for 831 just its own fifth title.
     */
    private final List<String> listed;
    /** The address the network answers half a second late. */
    private volatile String late;
    /**
     * Path-to-body table handed to the Host as the network; the override delays only the lookup
     * whose key equals late, so one download can be caught mid-flight while the others answer at
     * once.
     */
    private final Map<String, String> served = new HashMap<String, String>() {
        @Override
        public String get(Object path) {
            // equals is called on the requested path, so a null late never matches, and a null
            // path would throw here rather than return null.
            if (path.equals(late)) {
                LockSupport.parkNanos(500000000L);
            }
            return super.get(path);
        }
    };
    /**
     * Every controller opened by open(); tests that close a screen themselves remove it first, so
     * tearDown never pauses a destroyed activity twice.
     */
    private final List<ActivityController<? extends AndromoActivity>> screens = new ArrayList<>();
    /**
     * Local broadcasts other than the playlist manager's, in arrival order, with the package
     * prefix stripped.
     */
    private final List<String> heard = new ArrayList<>();
    /** What the screen's playlist manager broadcast. */
    private final List<String> told = new ArrayList<>();
    /**
     * Action prefix of the screen's own playlist manager, e.g.
     * "com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.broadcast.PLAYLIST_", so
     * PLAYLIST_SAVED is recorded in told as "SAVED".
     */
    private final String manager;
    private final BroadcastReceiver ear = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager prefix also starts with P, so it must be tested first; otherwise
            // playlist actions would land in heard.
            if (action.startsWith(manager)) {
                told.add(action.substring(manager.length()));
            } else {
                heard.add(action.substring(P.length()));
            }
        }
    };
    private Host host;
    private AudioService audio;

    /**
     * For 831 listed ends with titles[4] alone; for the feed screens it ends with entry(1) and
     * entry(2), matching serveList(2) in setUp.
     */
    public ScreenJobsTest(int number, String[] form) throws ClassNotFoundException {
        type = Class.forName(P + "Audio600" + number).asSubclass(AndromoActivity.class);
        this.form = form;
        titles = array("_track_titles");
        files = array("_track_files");
        track3 = files[2];
        manager = P + type.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_";
        listed = new ArrayList<>(Arrays.asList(titles).subList(0, 4));
        listed.addAll(form == null ? Arrays.asList(entry(1)) : Arrays.asList(entry(1), entry(2)));
    }

    /** The screen's own resource of that name suffix. */
    private int id(String name, String kind) {
        // Looks up "<screen simple name><suffix>", e.g. "Audio600806_track_titles" of kind array;
        // getIdentifier returns 0 when no such resource exists, and the later getStringArray then
        // throws Resources.NotFoundException.
        return app.getResources().getIdentifier(type.getSimpleName() + name, kind, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(id(name, "array"));
    }

    /** The title and the address of the list's nth entry. */
    private String entry(int n) {
        // The n is ignored for 831 because its single list row is the resource's fifth title; for
        // feeds, form[3] with n = 3 gives "Episode 3" or "Channel 3".
        return form == null ? titles[4] : String.format(form[3], n);
    }

    private String address(int n) {
        return form == null ? files[4] : URI.create(files[4]).resolve("entry_" + n + ".mp3").toString();
    }

    /** Serves the list entry with n entries. */
    private void serveList(int n) {
        if (form == null) {
            return;
        }
        StringBuilder body = new StringBuilder(form[0]);
        for (int i = 1; i <= n; i++) {
            body.append(String.format(form[1], i, address(i)));
        }
        served.put(path(files[4]), body.append(form[2]).toString());
    }

    /**
     * Keys in served are bare paths, so host and query are dropped; the "/7.html" key used for
     * stream status follows the same rule.
     */
    private static String path(String address) {
        return URI.create(address).getPath();
    }

    @Before
    public void setUp() throws Exception {
        // The list and track three must be in the map before the Host is built on it and before
        // any screen opens, because opening a feed screen fetches its list.
        serveList(2);
        served.put(path(track3), "ID3 track three");
        host = new Host(app).network(served);
        audio = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        for (String status : Arrays.asList("LOADED", "NOT_LOADED", "EXPANDED", "SAVED")) {
            filter.addAction(manager + status);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it match as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(ear, filter);
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the receiver is unregistered and the host closed, so
        // broadcasts sent while screens shut down still reach ear without error.
        for (ActivityController<? extends AndromoActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(ear);
        host.close();
    }

    /** Starts the screen from its launcher entry, with AutoPlayTrack when not -1. */
    private AndromoActivity open(int autoPlayTrack) throws Exception {
        // Looking the screen up among launcher activities makes a screen without a launcher entry
        // fail at findFirst().get() with NoSuchElementException.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .filter(found -> found.activityInfo.name.equals(type.getName())).findFirst().get();
        // setClassName changes and returns the same launcher intent, so start keeps the MAIN
        // action and LAUNCHER category.
        Intent start = launcher.setClassName(app, entry.activityInfo.name);
        if (autoPlayTrack != -1) {
            start.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup() takes the activity through create, start, post-create, resume and visible;
        // settle then lets services connect and lists load before the caller looks at views.
        ActivityController<? extends AndromoActivity> screen = Robolectric.buildActivity(type, start).setup();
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

    /**
     * Reads only the rows laid out at 1920 pixels high, which is enough for every row a test
     * compares, including the seventh after a refresh.
     */
    private static List<String> rows(Activity screen) {
        RecyclerView list = list(screen, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so asking
        // for a row beyond the 1920-pixel layout fails with NullPointerException.
        return list(screen, 1920).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row in full view once the window is laid out. */
    private static int firstShown(Activity screen) {
        // The main looper is run first so a pending scrollToPosition or state restore is applied
        // before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static String text(Activity screen, int id) {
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
    private static ContextMenu longPress(Activity screen, int position) throws Exception {
        // ContextMenu is only an interface, so the platform's internal builder is created by
        // reflection; createContextMenu then fills it the way a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids in menu order, so tests can check which entries each row offers before and after
     * it plays.
     */
    private static List<Integer> groups(Activity screen, int position) throws Exception {
        ContextMenu menu = longPress(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and chooses its context menu entry of the group. */
    private static void choose(Activity screen, int group, int position) throws Exception {
        ContextMenu menu = longPress(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails the test when the row lacks the group, instead of selecting nothing and letting a
        // later assertion fail for an unclear reason.
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    private void context(Activity screen, int group, int position) throws Exception {
        choose(screen, group, position);
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Drags the seek bar to the position. */
    private void drag(Activity screen, int position) throws Exception {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a finger drag would, without moving
        // the bar's own progress; settle then lets the service seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        host.settle();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so two shares in a row are read in
        // the order they were sent.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheExpandedListAndComesBackToTheSavedListAndRow() throws Exception {
        AndromoActivity screen = open(-1);
        assertEquals(listed, rows(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(app.getString(id("_activity_title", "string")), screen.getSupportActionBar().getTitle().toString());

        // Left scrolled to the end, then come back to after the list's server is gone.
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(5);
        // With five or more rows and the list scrolled to position 5, the first fully shown row is
        // past 0 for feed screens.
        int first = firstShown(screen);
        // 831's five rows all fit: nothing to scroll.
        assertTrue(first > 0 || form == null);
        // The list server is taken away before leaving, so the reopened screen can only show entry
        // rows from what was saved on leaving.
        served.remove(path(files[4]));
        screens.get(0).pause().stop();
        host.settle();
        // Only a fetched list leaves a saved playlist file; 831 builds its list from resources and
        // writes none.
        assertEquals(form != null, app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
        screens.get(0).restart().resume();
        host.settle();
        assertEquals(first, firstShown(screen));
        screens.remove(0).pause().stop().destroy();
        host.settle();
        AndromoActivity again = open(-1);
        assertEquals(first, firstShown(again));
        assertEquals(listed, rows(again));
        // Opened, left, back, closed, reopened
        assertEquals(form == null ? Arrays.asList() : Arrays.asList("NOT_LOADED", "EXPANDED", "SAVED", "SAVED", "LOADED", "SAVED", "SAVED", "LOADED", "SAVED"), told);
    }

    @Test
    public void tappedRowPlays() throws Exception {
        AndromoActivity screen = open(-1);
        row(screen, 0).performClick();
        host.settle();

        assertTrue(audio.isPlaying());
        assertEquals(titles[0], audio.getCurrentItem().title);
        assertEquals(titles[0], text(screen, R.id.track_title));
        assertEquals("3:00", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void buttonsPlayPauseSkipAndTheBarSeeks() throws Exception {
        AndromoActivity screen = open(-1);
        row(screen, 1).performClick();
        host.settle();

        tap(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks; while playing it follows the track each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // One second of playback advances the clock from 0:00 to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(titles[1], text(screen, R.id.track_title));
        tap(screen, R.id.next);
        assertEquals(titles[2], text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals(titles[1], text(screen, R.id.track_title));

        // 65000 milliseconds is 65 seconds, which the time view shows as 1:05; the position check
        // uses at least because playback may have moved on.
        drag(screen, 65000);
        assertTrue(audio.getCurrentPosition() >= 65000);
        assertEquals("1:05", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenusAndAreKept() throws Exception {
        AndromoActivity screen = open(-1);
        // The shuffle indicator both changes the service mode and announces it with a toast, and
        // the options menu can set it back.
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // Only the toast after the second tap is checked, and by then the mode has reached all
        // tracks.
        tap(screen, R.id.indicator_repeat);
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The next screen starts with the stored modes, and its menu shows them.
        screens.remove(0).pause().stop().destroy();
        host.settle();
        AndromoActivity next = open(-1);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        Menu options = ((Toolbar) next.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsShareStopGoToCurrentAndRefresh() throws Exception {
        AndromoActivity screen = open(-1);
        // With nothing playing, going to the current track only raises a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Row 4 is the first list entry, so sharing while it plays gives its title and its
        // resolved address.
        row(screen, 4).performClick();
        host.settle();
        menu(screen, R.id.share);
        assertEquals("Listening to " + entry(1) + " " + address(1), sharedText());

        // A list one pixel high shows the row it is scrolled to.
        RecyclerView list = list(screen, 1);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // Called without settling; laying the list out again applies the scroll to row 4.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(4, ((LinearLayoutManager) list(screen, 1).getLayoutManager()).findFirstVisibleItemPosition());

        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));

        // 831 never loads its list, so its toolbar has no refresh entry and the test ends here.
        if (form == null) {
            assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
            return;
        }
        // Three entries are served before refreshing, and the toolbar entry's action view stays
        // expanded until settle finishes the reload.
        serveList(3);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded());
        // Rows 0 to 3 are the fixed tracks and rows 4 to 6 the three entries, so row 6 is entry 3.
        assertEquals(entry(3), rows(screen).get(6));
    }

    @Test
    public void streamInfoShowsTheServersStatus() throws Exception {
        // Served under the path the live stream's info dialog fetches; the expected title joins
        // the track title and the page's last value with a blank line.
        served.put("/7.html", "<html><body>12,1,40,500,9,128,Fijri</body></html>");
        AndromoActivity screen = open(-1);
        context(screen, 6, 3);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[3] + "\n\nFijri", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\n"));
        assertFalse(shown(info, R.id.artist_text));
    }

    @Test
    public void fileInfoShowsItsTags() throws Exception {
        // Tags are tied to track three's data source, so only its info dialog shows the artist;
        // with no album tag the album line stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(track3, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Abdallah Al Rowaished");
        AndromoActivity screen = open(-1);
        context(screen, 6, 2);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], text(info, R.id.title_text));
        assertEquals("Abdallah Al Rowaished", text(info, R.id.artist_text));
        assertFalse(shown(info, R.id.album_text));
        assertEquals(array("_track_descriptions")[2], text(info, R.id.description_text));
    }

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        // Asset tags are supplied through the host before the screen opens, and row 0, an asset,
        // shows the album and year; the stream status line is hidden because the row is not a
        // stream.
        host.assetTags("Awad Doukhi", "Sawt Al Bahr", "1970");
        AndromoActivity screen = open(-1);
        context(screen, 6, 0);

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Sawt Al Bahr", text(info, R.id.album_text));
        assertEquals("1970", text(info, R.id.year_text));
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneAfterTheSettingsScreenAndThePermission() throws Exception {
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts out refused, so setting the ringtone must first ask, then
        // send the user to the system settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        AndromoActivity screen = open(-1);
        context(screen, 1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.quavenor.kuwaitia.aghani", settings.intent.getDataString());

        // Access is allowed before the result comes back, so the screen moves on to request
        // storage, and only after that grant is the ringtone written and announced.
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
        AndromoActivity screen = open(-1);
        // With storage already granted, the notification sound is set at once and the new row
        // carries the track's title.
        context(screen, 2, 1);
        assertTrue(SetRingtoneServiceTest.MediaStoreStandIn.row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(titles[1], SetRingtoneServiceTest.MediaStoreStandIn.row.getAsString(MediaStore.MediaColumns.TITLE));

        // A live stream is refused with a toast and no broadcast, which is why heard ends with
        // exactly two entries.
        context(screen, 3, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied and the rationale flag is set, so the alarm request first shows the
        // reason dialog; its positive button leads to the permission request.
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
        AndromoActivity screen = open(-1);
        context(screen, 4, 2);
        // The http row's shared text carries a fixed title and the track's address, while the
        // asset row's text has a title and no address.
        assertEquals("Listening to Sawt Al Kuwait " + track3, sharedText());
        context(screen, 4, 0);
        assertEquals("Listening to " + titles[0], sharedText());
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopyWhichAlsoMakesTheSound() throws Exception {
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AndromoActivity screen = open(-1);
        // Download-and-play must fetch track three, keep its uri as the current item, and play
        // from the local copy, shown by the last data source the player received.
        context(screen, 11, 2);

        AudioCacheService cache = host.service(AudioCacheService.class);
        String copy = cache.getPath(track3);
        assertEquals("ID3 track three", new String(Files.readAllBytes(new File(copy).toPath())));
        assertTrue(audio.isPlaying());
        assertEquals(track3, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertEquals(DataSource.toDataSource(copy), host.played.get(host.played.size() - 1));
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());

        // The network is emptied, so the notification sound set next can only come from the cached
        // copy, and its file must hold the served bytes.
        served.clear();
        context(screen, 2, 2);
        assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET"), heard);
        File sound = new File(SetRingtoneServiceTest.MediaStoreStandIn.row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("ID3 track three", new String(Files.readAllBytes(sound.toPath())));
    }

    @Test
    public void queueCancelAndDeleteKeepTheCacheColumnInStep() throws Exception {
        AndromoActivity screen = open(-1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Cancelled while queued or while its server has not answered, then downloaded.
        late = path(track3);
        choose(screen, 12, 2);
        context(screen, 13, 2);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(track3).state);
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());
        late = null;
        // With the delay removed, queueing again downloads the file, and the row's cache marker
        // appears.
        context(screen, 12, 2);
        assertTrue(cache.getItem(track3).downloaded);
        assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());

        String copy = cache.getPath(track3);
        // Deleting removes the copy, sends one DELETED broadcast and hides the row's cache marker.
        context(screen, 19, 2);
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED"), heard);
        assertFalse(new File(copy).exists());
        assertEquals(View.GONE, row(screen, 2).findViewById(R.id.row_cache).getVisibility());
    }

    @Test
    public void rowEntriesPlayPauseResetAndStop() throws Exception {
        AndromoActivity screen = open(-1);
        // The asset and live rows offer the same six groups; the http row adds the cache groups,
        // and once it plays, group 15 is replaced by 14, 16 and 17.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15), groups(screen, 0));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15), groups(screen, 3));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 15, 18, 19), groups(screen, 2));
        context(screen, 15, 2);
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 14, 16, 17, 18, 19), groups(screen, 2));
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        drag(screen, 90000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Stored cache progress is set to match the 90-second seek, so the reset entry must bring
        // both the player and the stored progress back to zero.
        cache.setItemProgress(track3, 90000);

        context(screen, 18, 2);
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(track3).progress);
        context(screen, 16, 2);
        assertTrue(audio.isPaused());
        context(screen, 14, 2);
        assertTrue(audio.isPlaying());
        context(screen, 17, 2);
        assertTrue(audio.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndNeverInterrupts() throws Exception {
        // Starting with AutoPlayTrack 1 plays the second track as soon as the screen opens.
        open(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles[1], audio.getCurrentItem().title);

        // The list 831 builds from its resources is ready before the service connects, which then
        // plays the requested track whatever the service was doing (onServiceConnected).
        AndromoActivity second = open(0);
        assertEquals(titles[form == null ? 0 : 1], audio.getCurrentItem().title);

        // Turned while another track plays, the screen does not ask for its track again.
        row(second, 2).performClick();
        host.settle();
        screens.get(1).recreate();
        host.settle();
        assertEquals(titles[2], audio.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheInfoDialogTheStatusTextAndTheList() throws Exception {
        host.assetTags("Awad Doukhi", "Sawt Al Bahr", "1970");
        // Track three's data source is made to fail, so tapping its row leaves the error text in
        // the title view, which must survive recreation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(track3), new IOException("not audio"));
        AndromoActivity screen = open(-1);
        row(screen, 2).performClick();
        host.settle();
        assertEquals("Unable to play the track", text(screen, R.id.track_title));
        // Opens the info dialog for row 1, an asset, so the dialog shown again after rotation
        // carries the asset artist.
        context(screen, 6, 1);

        screens.get(0).recreate();
        host.settle();
        AndromoActivity turned = screens.get(0).get();
        assertEquals(listed, rows(turned));
        assertEquals("Unable to play the track", text(turned, R.id.track_title));
        // What Android does for a managed dialog that was showing
        turned.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals("Awad Doukhi", text(info, R.id.artist_text));
    }
}
