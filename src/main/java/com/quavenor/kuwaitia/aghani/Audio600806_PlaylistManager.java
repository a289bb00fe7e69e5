/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast carrying a file name, playlist id or
 * status name. The static currentPlaylist links the jobs: a successful LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist call. setStatus records each step both in a field and in SharedPreferences,
 * where the static getStatus helpers read it. CANCEL is acted on in onStartCommand, which flags
 * the service, loader and expander so the running job can notice and report the cancellation.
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

public class Audio600806_PlaylistManager extends IntentService
{

    /**
     * Names the worker thread. The in-memory status starts at UNKNOWN, while the stored status
     * that getStatus reads keeps whatever an earlier instance last wrote.
     */
    public Audio600806_PlaylistManager()
    {
        super("Audio600806_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast helpers can
        // rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is flagged cancelled unless the status is SAVING, so a save under way is left
        // to finish; an expander that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here because onStartCommand runs on the main thread, while
        // onHandleIntent works through queued intents one by one on the worker thread; handled
        // there, it would wait behind the very job it is meant to stop.
        if (intent != null && "com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Only ever set to true, so it stays set for the rest of this instance.
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still queued by IntentService; the queued CANCEL does
        // nothing when onHandleIntent reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME");
            // The default 0x5265c00 is 86,400,000 ms, one day. A value of 0 or less turns off the
            // age check, as createLoadIntent does.
            long maxAgeMillis = intent.getLongExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A null name sends the error with no FILENAME extra; an empty name sends it with the
            // empty string.
            if (fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading returns, so a cancel that lands mid-load
                // replaces whatever status loadPlaylist set with CANCELLED_LOADING and drops the
                // result.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Only a successful load replaces currentPlaylist; failed loads keep the
                        // earlier one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else
                {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            return;
        }
        if ("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a local copy of the reference, so a setCurrentPlaylist call during
            // expansion doesn't change the playlist being expanded.
            Playlist original = currentPlaylist;
            if (original == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            // All four array ids must be supplied, because getStringArray throws
            // Resources.NotFoundException for an unknown id such as the default 0.
            int filesResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null file name passes this test, since "".equals(null) is false; savePlaylist then
            // rejects it and reports ERROR_SAVING.
            if (!"".equals(fileName) && intent.getBooleanExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            Playlist expanded;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else
            if (original != null)
            {
                Resources resources = getResources();
                expanded = null;
                if (resources != null)
                {
                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = original.description;
                        playlistExpander.author = original.author;
                        playlistExpander.artwork = original.artwork;
                        playlistExpander.genre = original.genre;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            } else
            {
                expanded = null;
            }
            // Checked after expand returns, so cancelling during expansion discards the result and
            // leaves currentPlaylist unchanged.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null)
            {
                // The order of effects is: status EXPANDED, AudioService told, currentPlaylist
                // replaced, EXPANDED broadcast, then an optional save, which moves the status on
                // to SAVING and then to SAVED or ERROR_SAVING with its own broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.playlistExpanded(expanded);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, fileName);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; with no playlist or no file name this ends in
            // ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Reached by the queued copy of a CANCEL already handled in onStartCommand.
        if ("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.action.CANCEL".equals(action))
        {
            return;
        }
    }

    /**
     * Returns the playlist only when it loaded, wasn't cancelled and is fresh. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING
     * after a cancel without failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        // A new loader is made for each load and kept in the field, so onStartCommand and
        // onDestroy flag the one in use.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load, so the age is counted from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: a maxAgeMillis of 86,400,000 and a timestamp 172,800,000 ms before
                    // now give an age of 172,800,000, which is over the limit, so the outcome is
                    // STALE and null.
                    long age = now - playlistLoader.timestamp;
                    // a negative age means the stored timestamp lies in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or
     * an IOException sets ERROR_SAVING and broadcasts the error.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while the status is SAVING, the state under which onDestroy leaves
            // the loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached only by invalid arguments or a failed save, since success returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds broadcastError and onDestroy in this instance; the stored copy is what
     * getStatus reads from other components.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit writes synchronously, so getStatus sees the new
        // status once setStatus returns.
        SharedPreferences preferences = getSharedPreferences("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text isn't a current PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return status;
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING count as busy; any other stored status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service, under which the stored playlist is accepted
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.action.LOAD", null, context, Audio600806_PlaylistManager.class);
        intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra comes from the status field, so call this after setStatus; FILENAME and
     * PLAYLIST_ID are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.quavenor.kuwaitia.aghani.Audio600806.PlaylistManager.";
    }

    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread; onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Both are replaced on the worker thread and flagged from the main thread by onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
}
