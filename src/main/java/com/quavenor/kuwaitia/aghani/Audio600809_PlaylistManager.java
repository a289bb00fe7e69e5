/*
 * Runs playlist loading, expansion and saving as queued background work, reports each outcome as a
 * local broadcast, and records progress in a status that is also persisted to shared preferences
 * so other components can query it. A LOAD intent reads a stored playlist through a loader and
 * keeps it only if it is recent enough. An EXPAND intent builds a full playlist from the current
 * playlist plus four string-array resources and can then save it, while SAVE writes the current
 * playlist to a file. The static current playlist is shared with callers and replaced whenever a
 * load or expansion succeeds. A CANCEL intent is acted on as it arrives, flagging and cancelling
 * whichever loader or expander is active.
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

public class Audio600809_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it and setPlaylist
     * replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread by onHandleIntent. Nothing in this class resets this flag, so once a
     * CANCEL arrives, later LOAD and EXPAND intents handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status that setStatus also persists; getStatus reads the persisted
     * copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio600809_PlaylistManager() {
        super("Audio600809_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only when the status is not SAVING and it is still
        // loading or saving.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is pending or running.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
        // while onHandleIntent is still busy with earlier work. The CANCEL intent still passes to
        // super and is queued, where onHandleIntent ignores it.
        if (!(intent == null || !"com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    setPlaylist(getActionPrefix() + "broadcast.PLAYLIST_LOADED", playlist, filename);
                } else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra tells
                    // receivers which one loadPlaylist set.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared static field, so the work below uses one playlist even if
                // the field is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String expandedPlaylistId = null;
                if (playlistToExpand != null) {
                    expandedPlaylistId = playlistToExpand.id;
                    // A missing resource ID extra defaults to 0.
                    int filesResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME");
                    // Saving follows expansion only when the flag is set and the filename is not
                    // the empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a CANCEL on the main thread can reach it
                            // mid-expansion; the source playlist's metadata is copied onto it
                            // before expanding.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] categories = resources.getStringArray(trackTypesResId);
                                this.expander.artwork = playlistToExpand.artwork;
                                this.expander.author = playlistToExpand.author;
                                this.expander.description = playlistToExpand.description;
                                this.expander.genre = playlistToExpand.genre;
                                playlist = this.expander.expand(filenames, titles, descriptions, categories).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result and reports CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order matters: AudioService is told first, then the playlist becomes
                        // current and is broadcast, and only then is it saved, which moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        setPlaylist(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", playlist, null);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME"));
            } else if (!"com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or,
     * for a cancelled loader, with the status left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Time is taken before loading, so the load's own duration is not added to the
                // age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTime - this.loader.timestamp;
                    // A max age of zero or less turns the check off, as createLoadIntent does.
                    // Otherwise the age must lie between 0 and the limit, so a timestamp in the
                    // future counts as stale. Example with the one-day default of 86400000: data
                    // saved 3600000 ms ago is FRESH, while data saved 90000000 ms ago is STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        try {
            if (!(playlistToSave == null || filename == null || "".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared field; because the status is already SAVING, onDestroy
                // leaves this loader uncancelled.
                this.loader = new Playlist.PlaylistLoader(playlistToSave);
                if (this.loader == null) {
                    return;
                }
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The static current playlist is replaced before the broadcast is sent, so receivers calling
     * getCurrentPlaylist see the new one. A null playlist sends nothing.
     */
    private void setPlaylist(String broadcastAction, Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastAction);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(playlist);
            if (filename != null) {
                broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", filename);
            }
            broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager", Context.MODE_PRIVATE);
        return settings != null && settings.contains("STATUS") ? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio600809_PlaylistManager.class);
        load.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * The status extra is taken from the current status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
