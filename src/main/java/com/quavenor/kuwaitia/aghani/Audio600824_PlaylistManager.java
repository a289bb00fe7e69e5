/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent
 * dispatches on the action, and every step records a PlaylistStatus twice: in the volatile status
 * field and in private SharedPreferences, where static helpers such as isExpanding can read it
 * from any ContextWrapper. The last loaded or expanded playlist sits in a static field, and expand
 * and save both take it as their input, so a load or setCurrentPlaylist must come first. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the running loader or
 * expander.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600824_PlaylistManager extends IntentService {

    /**
     * Every action, every broadcast and the preferences file name are built from this prefix, so
     * changing it renames all of them; the extras use their own literal strings.
     */
    public static String getActionPrefix() {
        return "com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.";
    }

    /**
     * Reads the value last written by setStatus and falls back to UNKNOWN when the preferences are
     * absent or hold no "STATUS" key. valueOf throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The status is read once, so both comparisons test the same value.
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent to this service. A max age of 0 makes loadPlaylist skip its
     * staleness test, because that test only runs when maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio600824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // Always load, ignore a possible time-out
        return intent;
    }

    /**
     * The field is static, so the playlist outlives any one service instance, and ACTION_EXPAND
     * and ACTION_SAVE read it as their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static Playlist currentPlaylist = null;

    /**
     * These are sent with LocalBroadcastManager, so only receivers in this process that registered
     * for these actions get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * The same keys are used in request intents and in result broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The prefix without its trailing dot, i.e.
     * "com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0,
            getActionPrefix().lastIndexOf('.'));
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening to long. It
     * applies when a load intent has no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the loader or expander of the current request so that cancel and destroy can
     * reach them from the main thread. Each load or save replaces the loader, and each expand
     * replaces the expander.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL and never cleared, so any later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio600824_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio600824_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It must exist before onHandleIntent runs, because every branch ends in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Let a running save finish
        if (status != PlaylistStatus.SAVING) {
            // Only when no save is running is a loader that is still loading or saving marked
            // CANCELLED, by writing its state directly. The expander below is cancelled whatever
            // the status.
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    // Try to cancel the loading of a playlist
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Try to cancel the expanding of a playlist
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so it is the one
        // place that can reach work already running on the worker thread. The cancel intent still
        // goes to super, which queues it, and it later reaches the empty ACTION_CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                // Try to cancel the loading of a playlist
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Try to cancel the expanding of a playlist
                expander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancel attempts under its own rules.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                // A missing or empty filename is reported as ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist filePlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation beats the load result: if any flag is set, CANCELLED_LOADING is
                    // broadcast even when a playlist came back. An expander left over from an
                    // earlier expand request also counts here.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (filePlaylist != null) {
                            if (filePlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = filePlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, filePlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, and it is sent as EXTRA_STATUS so receivers can tell
                            // why nothing loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot, so a setCurrentPlaylist during expansion does not
                // change its input.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistID = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // A missing resource ID arrives as 0, which getStringArray cannot resolve, so
                    // callers must supply all four IDs.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameAfterExpanding =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean isSaveAfterExpanding = "".equals(filenameAfterExpanding) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before any resource work, and the method returns
                    // without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source playlist's id, name and
                            // metadata; expand() adds the four parallel arrays and build()
                            // produces the new playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                expander.description =
                                        playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre =
                                        playlist.genre;

                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResID);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResID);
                                expandedPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // As with loading, a cancelled expander wins over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: AudioService is notified, the shared playlist is replaced
                        // and broadcast, then the optional save runs. The status therefore moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and the saved
                        // broadcast follows the expanded one.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.
                                    putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (isSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameAfterExpanding);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment; savePlaylist treats a null playlist or
                // filename as an error.
                final Playlist curPlaylist = currentPlaylist;
                savePlaylist(curPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Gets called here when trying to cancel the intentService that is waiting in the
                // queue.
            }
        }
    }

    /**
     * A fresh loader is stored in playlistStore so cancel can reach it. A playlist is returned
     * only when loading neither failed nor was cancelled and the data is not stale; every other
     * path returns null with the status already set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load, so the time spent reading does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Nothing more to do when loading was stopped; a failed read is an error.
                    if (playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistStore.timestamp;
                    // Example with the default maxAge of 86,400,000: a timestamp 90,000,000 ms
                    // before now gives an age above maxAge, so the status is STALE and null is
                    // returned. A negative age, meaning a timestamp in the future, is also stale,
                    // and maxAge 0 accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only the success path returns early. Every other path falls through to ERROR_SAVING and an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the new loader in playlistStore lets onStartCommand flag it, while onDestroy
            // leaves it alone as long as the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first. commit() writes synchronously on the calling thread, so
        // getStatus from another component sees the new value once this returns.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus before this. The
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
