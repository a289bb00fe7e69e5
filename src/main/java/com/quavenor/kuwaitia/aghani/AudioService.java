/*
 * Plays one playlist's tracks through a single MediaPlayer that is rebuilt for every track.
 * Commands arrive through onStartCommand, while screens bound through LocalBinder read the state
 * and call the public setters. Each change goes out as a local broadcast from setState or
 * startTrack. A play request for a list the service does not hold waits in pendingPlaylistId until
 * playlistLoaded or playlistExpanded posts the loaded list to the main thread. setState keeps the
 * service in the foreground while Preparing or Playing and copies the state into the playlist.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens start it with commands (play,
 * pause, stop, next, previous) and bind to it to read its state; it answers with local
 * broadcasts. While a track prepares or plays, the service runs in the foreground.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.quavenor.kuwaitia.aghani.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * The foreground notification and the waiting-for-playlist title notification share this id,
     * so one replaces the other and stop cancels both.
     */
    private static final int NOTIFICATION_ID = 600800;

    /** The running instance, for the managers' hand-offs from their worker threads. */
    private static volatile AudioService instance;

    /** Milliseconds at which the next newly prepared track starts. */
    public int resumePosition;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only between onPrepared and releasePlayer; duration, position and seek give answers
     * only while it holds.
     */
    private boolean trackLoaded;
    /**
     * Set for each track in startTrack: true for an http(s) source not taken from the download
     * cache, false for assets and downloaded copies.
     */
    private boolean streaming;
    private boolean autoResume;
    /** A play request waiting for its playlist to be loaded by the manager. */
    private String pendingPlaylistId;
    /**
     * The track to play once the list named by pendingPlaylistId arrives; -1 means the first or
     * the paused track, as play reads it.
     */
    private int pendingIndex;

    /**
     * Called from a manager's worker thread; the post moves the hand-off onto the main thread,
     * where all other state changes happen. The list is ignored if its id differs, or if a later
     * command has already cleared the request.
     */
    public static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    public static void playlistExpanded(Playlist expanded) {
        // An expanded list answers a waiting play request as a loaded one does.
        playlistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the main looper, so posted hand-offs run on the same thread as onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on; on earlier versions the builders ignore the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, so the static hand-offs reach the service only after its handler and managers
        // exist.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a hand-off that arrives during teardown finds no service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any later command replaces a play request still waiting for its playlist.
        pendingPlaylistId = null;
        // PLAY names a list and a track index. A list other than the held one is requested from
        // its manager; otherwise the index plays at once. Example: while holding list "a", PLAY
        // with PLAYLIST_ID "b" and index 3 waits for "b", then plays track 3.
        if (getPlayAction().equals(action)) {
            String listId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
                awaitPlaylist(listId, index, intent.getStringExtra(EXTRA + "TITLE"),
                        (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing while preparing only changes the state; onPrepared then sees no Preparing
            // and leaves the track unstarted.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When next or previous reports no move, nothing changes and the current track goes
            // on.
            if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the given object itself; starts nothing unless auto-resume is on and the player is idle. */
    public void setPlaylist(Playlist list) {
        // Example: with auto-resume on, the player stopped, and a new list whose current index 2
        // is valid, track 2 starts. Passing the list already held starts nothing.
        boolean resume = autoResume && list != null && list != playlist && state == PlayerState.Stopped
                && list.isValidIndex(list.getCurrentIndex());
        playlist = list;
        if (resume) {
            startTrack(list.getCurrentIndex());
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isStreaming() {
        // The flag survives stop, so the state check makes a stopped service report false.
        return streaming && state != PlayerState.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        // -1 means no prepared track; the MediaPlayer is asked only after onPrepared.
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            // Screens learn the new position from this broadcast, because MediaPlayer seeks
            // asynchronously.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Changes the held Playlist object itself, so the list's own next and previous use the
            // new mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** PLAY for the held list: -1 or the paused track resumes; -1 when idle plays the first item. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only when paused and the request names no track or the paused one, compared with
        // AudioItem.sameTrack; any other index starts over through startTrack.
        if (state == PlayerState.Paused && (index == -1 || AudioItem.sameTrack(playlist.getItem(index), currentItem))) {
            if (trackLoaded) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // The track is still preparing, so going back to Preparing lets onPrepared start
                // it.
                setState(PlayerState.Preparing);
            }
        } else {
            startTrack(index == -1 ? 0 : index);
        }
    }

    /** Remembers a request for a list the service does not hold and has its manager load it. */
    private void awaitPlaylist(String listId, int index, String title, PendingIntent loadIntent) {
        // Without a load intent, or when sending it fails because it was cancelled, the request is
        // dropped and nothing is remembered.
        if (loadIntent == null) {
            return;
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            return;
        }
        // Saved only after the send succeeds; the notification then shows the given title while
        // the list loads.
        pendingPlaylistId = listId;
        pendingIndex = index;
        if (title != null) {
            notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .build());
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // When getItem gives no item, nothing changes: not the index, the player or the
        // broadcasts.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time and trackLoaded stays false until this track prepares.
        releasePlayer();
        currentItem = item;
        // An empty or missing title falls back to the uri, for both the screens and the
        // notification.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                trackLoaded = true;
                // resumePosition applies only once: it is cleared after the first prepared track,
                // so later tracks start at 0.
                if (resumePosition > 0) {
                    mp.seekTo(resumePosition);
                }
                resumePosition = 0;
                if (state == PlayerState.Preparing) {
                    mp.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // ONE_TRACK holds the index, so the same track plays again.
                if (playlist != null && playlist.next(Playlist.AdvanceTrigger.AUTOMATIC)) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so the MediaPlayer does not also call
                // the completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one; for example,
                // folder "songs" and uri "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource, which takes what it
                    // needs from it.
                    fd.close();
                }
                streaming = false;
            } else {
                // The download cache's copy, else a local path or an http(s) URL, live streams included
                AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
                String local = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
                // The cache's path is used only when the file really exists; otherwise the uri
                // plays, from the network if it is http(s).
                boolean downloaded = local.length() > 0 && new File(local).isFile();
                player.setDataSource(downloaded ? local : item.uri);
                streaming = !downloaded && item.uri.startsWith("http");
            }
            // Preparing is set before prepareAsync, so onPrepared finds it and starts playback
            // unless a pause came first.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open the source ends in the same stop and error broadcast as a player
            // error.
            fail();
        }
    }

    /** Stopped first, then the message, so the screens keep the message shown. */
    private void fail() {
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        // also a title shown while waiting for a playlist
        notificationManager.cancel(NOTIFICATION_ID);
        // Keeps running while a screen is bound; ends once none is.
        stopSelf();
    }

    private void releasePlayer() {
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state for whatever reads the list.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            // Runs on every change to Preparing or Playing, which also refreshes the notification
            // text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused and Stopped both leave the foreground and remove the notification.
            stopForeground(true);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // The player type's ordinal goes out with every state change.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // A tap opens the activity named by the playlist's ownerClassName, marked
        // fromNotification; without that name, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every broadcast here carries CATEGORY_DEFAULT, so receivers' filters must list that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
