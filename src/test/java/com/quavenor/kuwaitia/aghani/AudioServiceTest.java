/*
 * Exercises AudioService against Robolectric's ShadowMediaPlayer, whose media info provider makes
 * every source one second long and schedules a decode error in one URL. Each test reaches the
 * service as the screens do, through the LocalBinder, sends commands through onStartCommand and
 * advances the main looper by chosen amounts, so preparation, completion and errors happen at
 * known virtual times. A receiver collects the local state, text, position and error broadcasts.
 * states() drains the STATE_CHANGED ones into a space-separated string such as Preparing Playing.
 */
package com.quavenor.kuwaitia.aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.quavenor.kuwaitia.aghani.";
    private static final String FOLDER = "Audio600806/playlist_1041838_889852_600806";
    /**
     * The one source the provider below makes fail.
     */
    private static final String BROKEN = "http://127.0.0.1:9/broken.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Each track lasts a second; the decoder fails 100 ms into the broken one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 1000 ms long with no preparation delay, so prepare completes at once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (source.equals(DataSource.toDataSource(BROKEN))) {
                // 100 ms in, the player reports MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_MALFORMED as
                // the extra.
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            return info;
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so broadcasts arrive only when
        // it is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // As the screens bind: START intent, the service through the LocalBinder
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's reference is the service under test; commands go straight to it rather than
        // through the controller.
        service = (AudioService) ((LocalBinder<?>) created.onBind(bind)).serviceRef.get();
    }

    private static Playlist twoAssetTracks() {
        // Two asset tracks in FOLDER; their titles are what the now-playing text reports.
        return new Playlist.PlaylistExpander(FOLDER, "")
                .expand(new String[] {"song_1.wav", "song_2.wav"}, new String[] {"Ya Bahr", "Track 2"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Index -2 sends no TRACK_INDEX extra, for commands that take no track.
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs everything already posted, including broadcasts, without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor moves the shadow clock, which is what lets the player reach its completion and
        // scheduled error times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts since the last call. */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.append(intent.getStringExtra(P + "extra.STATE")).append(' ');
            }
        }
        // Removing the consumed broadcasts makes each call report only the states since the
        // previous one.
        received.removeIf(intent -> (P + "broadcast.STATE_CHANGED").equals(intent.getAction()));
        return states.toString().trim();
    }

    private Intent last(String name) {
        // Keeps the latest match, or null if none arrived.
        Intent found = null;
        for (Intent intent : received) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playIntentPlaysAssetTracksAndFollowsPauseNextStop() {
        Playlist playlist = twoAssetTracks();
        service.setPlaylist(playlist);
        service.resumePosition = 0;
        service.setAutoResume(false);
        command(service.getPlayAction(), 0);

        // With no preparation delay, Preparing and Playing both arrive within one idle.
        assertEquals("Preparing Playing", states());
        assertEquals("Ya Bahr", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isTrackLoaded());
        assertEquals(1000, service.getDuration());
        assertFalse(shadowOf(service).isForegroundStopped());

        idle(300);
        // 300 ms into the track, a seek to 600 ms; the POSITION_CHANGED broadcast carries the
        // target.
        service.seekTo(600);
        idle(0);
        assertEquals(600, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        command(service.getPauseAction(), -2);
        // Pause is reported, recorded on the playlist, and takes the service out of the
        // foreground.
        assertEquals("Paused", states());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The play button sends the list's current index: the paused track resumes where it was.
        command(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("Playing", states());
        // Resuming continues from the seek point instead of restarting the track.
        assertTrue(service.getCurrentPosition() >= 600);

        command(service.getNextAction(), -2);
        // Next prepares the second track afresh, hence Preparing again.
        assertEquals("Preparing Playing", states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());

        command(service.getStopAction(), -2);
        // Stop ends with stopSelf and clears the current item and text, but the playlist stays
        // set.
        assertEquals("Stopped", states());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("", service.getNowPlayingText());
        assertNull(service.getCurrentItem());
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void endOfTrackMovesOnAndTheLastOneStops() {
        Playlist playlist = twoAssetTracks();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // Drains the states from the first start so the checks below see only what completion
        // causes.
        states();

        // After one second the first track completes and the second is prepared and played.
        idle(1000);
        assertEquals("Preparing Playing", states());
        assertEquals("Track 2", service.getCurrentItem().title);
        idle(1000);
        // Completing the last track stops playback rather than wrapping to the first.
        assertEquals("Stopped", states());
    }

    @Test
    public void trackThatCannotPlayStopsAndReportsTheError() {
        // A one-track playlist of type audio whose only source is BROKEN.
        service.setPlaylist(new Playlist.PlaylistExpander("broken", "")
                .expand(new String[] {BROKEN}, new String[] {"Broken"}, new String[] {""}, new String[] {"audio"})
                .build());
        command(service.getPlayAction(), 0);
        // 200 ms passes the error scheduled at 100 ms.
        idle(200);

        // last, after Stopped, so the screens keep the message shown
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_play_track), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The error followed Preparing, Playing and Stopped.
        assertEquals("Preparing Playing Stopped", states());
        assertTrue(service.isStopped());
    }

    @Test
    public void autoplayForAnotherPlaylistLoadsItAndPlaysWhenTheManagerHandsItOver() throws Exception {
        // A plain service start as the load intent, so the test can see the load request without a
        // playlist manager.
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent autoplay = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        autoplay.putExtra(P + "extra.TRACK_INDEX", 1);
        autoplay.putExtra(P + "extra.PLAYER_TYPE", 0);
        autoplay.putExtra(P + "extra.PLAYLIST_ID", FOLDER);
        autoplay.putExtra(P + "extra.TITLE", "Track 2");
        autoplay.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // A play for a playlist the service does not hold: it sends the load intent and stays
        // stopped.
        service.onStartCommand(autoplay, 0, 1);
        idle(0);

        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = twoAssetTracks();
        // playlistLoaded is called from another thread; the handover runs on the main looper when
        // idle(0) follows.
        Thread worker = new Thread(() -> AudioService.playlistLoaded(loaded));
        worker.start();
        worker.join();
        idle(0);

        assertSame(loaded, service.getPlaylist());
        assertEquals("Preparing Playing", states());
        // The TRACK_INDEX of 1 from the earlier autoplay intent is applied to the loaded playlist.
        assertEquals(1, loaded.getCurrentIndex());
    }
}
