/*
 * Runs playlist load, expand and save requests on the worker thread of an IntentService, one
 * intent at a time, and reports each outcome as an app-local broadcast. A load reads a file
 * through Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. An
 * expand builds a new playlist from string-array resources, using the current playlist's metadata.
 * A save writes the current playlist to a file. The static current playlist links these steps, so
 * expand and save act on whatever the last successful load or expand stored, or whatever
 * setCurrentPlaylist set. Each step records its status in a field and in private shared
 * preferences, which the static query methods read without needing a service instance; a cancel
 * intent is handled at once in onStartCommand, flagging the running loader or expander through
 * volatile fields.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600831_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; it is replaced on a successful load or expand
     * and read by the next EXPAND or SAVE intent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears this flag, so once a cancel arrives, later loads and expands in
     * the same instance report as cancelled.
     */
    private volatile boolean cancelled = false;

    private android.support.v4.content.LocalBroadcastManager broadcastManager = null; // used for intra-application intent handling



    // Constructor.
    //
    public Audio600831_PlaylistManager()
    {
        // Names the IntentService worker thread.
        super("Audio600831_PlaylistManager");
    }



    // Allow static access to the current playlist.
    //
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }



    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }



    // Initialisation.
    //
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers in the same app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }



    // Clean up.
    //
    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is not cancelled, so the write runs to
        // completion; the expander is cancelled whatever the status.
        if ( status != PlaylistStatus.SAVING )
        if ( loader != null && ( loader.isLoading() || loader.isSaving() ))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ( expander != null && ( expander.isPending() || expander.isRunning() ))
            expander.cancel();

        super.onDestroy();
    }



    // See whether intent wants to cancel expansion.
    //
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // The cancel flags are set here on the main thread, before the intent is queued, because
        // onHandleIntent would only see it after the current job finished.
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals( action ))
            {
                cancelled = true;

                if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if ( expander != null )
                    expander.cancel();

                stopSelf();
            }
        }

        // Every intent, including a cancel, is still passed to the superclass and queued for
        // onHandleIntent; the cancel branch there does nothing.
        return super.onStartCommand( intent, flags, startId );
    }



    // Scan commands.
    //
    @Override
    protected void onHandleIntent( Intent intent )
    {
        Playlist playlist = null;


        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ))
            {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default of 24 * 60 * 60 * 1000 gives 86,400,000 ms; a value of zero or less
                // turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 ); // 1 day default


                // A null or empty filename fails before any loader is created, and the error
                // broadcast carries no filename extra when it is null.
                if (( filename == null ) || ( "".equals( filename )))
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    playlist = loadPlaylist( filename, maxAge );

                    // see if loading was cancelled


                    if ( cancelled ||
                         ( loader   != null && loader.isCancelled()) ||
                         ( expander != null && expander.isCancelled()))
                    {
                        // Cancellation is tested before the null check because a cancelled load
                        // also yields null; without this order it would be reported as
                        // PLAYLIST_NOT_LOADED instead of an error.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                // The loaded broadcast carries only the filename and id; receivers
                                // reach the playlist itself through getCurrentPlaylist, which is
                                // set just below.
                                Intent intentComplete = new Intent();
                                intentComplete.setAction        ( PLAYLIST_LOADED );
                                intentComplete.addCategory      ( Intent.CATEGORY_DEFAULT );
                                currentPlaylist = playlist;
                                intentComplete.putExtra         ( EXTRA_FILENAME, filename );
                                intentComplete.putExtra         ( EXTRA_PLAYLIST_ID, playlist.id );
                                broadcastManager.sendBroadcast( intentComplete );
                            }
                        }
                        else
                        {
                            Intent intentComplete = new Intent();
                            intentComplete.setAction        ( PLAYLIST_NOT_LOADED );
                            intentComplete.addCategory      ( Intent.CATEGORY_DEFAULT );
                            // The status can also be ERROR_LOADING, when the loader reports a
                            // failure or load throws an IOException.
                            intentComplete.putExtra         ( EXTRA_STATUS, status.name()); // may be STALE or NOT_FOUND
                            intentComplete.putExtra         ( EXTRA_FILENAME, filename );
                            broadcastManager.sendBroadcast( intentComplete );
                        }
                }
            }
            else if ( ACTION_EXPAND.equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Expansion needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist; without one the request fails with ERROR_EXPANDING and no
                // ids.
                Playlist parent = currentPlaylist;
                String parentId = "";

                if ( parent != null )
                {
                    parentId = parent.id;

                    // Each resource id extra defaults to 0 when absent.
                    final int filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID  , 0 );
                    final int titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename       = intent.getStringExtra ( EXTRA_FILENAME );
                    boolean doSave = false;


                    // check for save-after-expand request
                    //
                    if ( ! "".equals( filename ))
                         doSave = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );


                    // expand playlist
                    //
                    if ( cancelled )
                    {
                        // This early return skips the result broadcast below, so only the error
                        // broadcast goes out.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, parent.id );
                        return;
                    }
                    else if ( parent != null )
                    {
                        final Resources resources = getResources();

                        if ( resources != null )
                        {
                            // The expander takes the parent's id and name, and the four copied
                            // fields carry its author, artwork, description and genre over to the
                            // built playlist.
                            expander = new Playlist.PlaylistExpander( parent.id, parent.name );

                            if ( expander != null )
                            {
                                final String[] filenames    = resources.getStringArray( filesResId );
                                final String[] titles       = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descriptionsResId );
                                final String[] types        = resources.getStringArray( trackTypesResId );

                                expander.author = parent.author;
                                expander.artwork = parent.artwork;
                                expander.description = parent.description;
                                expander.genre = parent.genre;

                                playlist = expander.expand( filenames, titles, descriptions, types ).build();
                            }
                        }
                    }


                    // send broadcast to handlers to indicate done (or error)
                    //
                    if (( expander != null ) && ( expander.isCancelled()))
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, parentId );
                    }
                    else if ( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // The audio service is notified before the broadcast goes out.
                        AudioService.playlistExpanded( playlist );


                        // broadcast the expanded playlist's id
                        //
                        if ( playlist != null )
                        {
                            Intent intentComplete = new Intent();
                            intentComplete.setAction        ( PLAYLIST_EXPANDED );
                            intentComplete.addCategory      ( Intent.CATEGORY_DEFAULT );
                            // Replacing the current playlist means a later SAVE intent writes the
                            // expanded list, not its parent.
                            currentPlaylist = playlist;
                            intentComplete.putExtra         ( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( intentComplete );
                        }


                        // do save if requested
                        //
                        if ( doSave )
                        {
                            // The save runs on this same worker thread after the expanded
                            // broadcast, setting its own SAVING, SAVED or ERROR_SAVING status.
                            savePlaylist( playlist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, parent.id );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ))
            {
                setStatus( PlaylistStatus.SAVING );

                // Saves whatever the static current playlist holds at the time, which may be null
                // and then ends in ERROR_SAVING.
                Playlist listToSave = currentPlaylist;
                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( listToSave, filename );
            }
            else if ( ACTION_CANCEL.equals( action ))
            {
            }
        }
    }



    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
        Playlist playlist = null;

        // The new loader is kept in the field so that a cancel or onDestroy on the main thread can
        // mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
        {
            try
            {
                // Load playlist. If stale, will not be used.
                //
                long now = System.currentTimeMillis();
                    // The time is taken before loading, so the age is measured from when the
                    // request began, not counting how long load took.
                    loader.load( this, filename );


                // A cancelled load returns null and leaves the status as LOADING; a failed one
                // sets ERROR_LOADING.
                if (( ! loader.isCancelled()) && ( ! loader.hasFailed()))
                {
                    // For example, with now at 10,000,000 and a timestamp of 9,000,000, elapsed is
                    // 1,000,000, within the default 86,400,000, so the playlist is FRESH; a
                    // timestamp later than now gives a negative age and STALE unless the age check
                    // is off.
                    long elapsedMillis = now - loader.timestamp;

                    if (( maxAgeMillis <= 0 ) ||
                        (( elapsedMillis >= 0 ) && ( elapsedMillis <= maxAgeMillis )))
                    {
                        playlist = loader.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.playlistLoaded( playlist );
                    }
                    else
                        setStatus( PlaylistStatus.STALE );
                }
                else if ( loader.hasFailed() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            }
            catch ( FileNotFoundException e )
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        // Returns null for every outcome except FRESH, leaving the reason in the status.
        return playlist;
    }



    private void savePlaylist( Playlist listToSave, String filename )
    {
        // A null list, a null filename or an empty filename skips the write and falls through to
        // the ERROR_SAVING broadcast.
        if ((( listToSave != null ) && ( filename != null )) && ( ! "".equals( filename )))
        {
            setStatus( PlaylistStatus.SAVING );


            // Attempt to write playlist.
            //
            loader = new Playlist.PlaylistLoader( listToSave );
            if ( loader == null )
                return;
                else
                    try
                    {
                        loader.save( this, filename );
                        setStatus( PlaylistStatus.SAVED );

                        Intent intentComplete = new Intent();
                        intentComplete.setAction    	( PLAYLIST_SAVED );
                        intentComplete.addCategory  	( Intent.CATEGORY_DEFAULT );
                        intentComplete.putExtra         ( EXTRA_FILENAME, filename );
                        broadcastManager.sendBroadcast( intentComplete );

                        // Returning here keeps a successful save away from the failure handlers
                        // below; an IOException falls through to them.
                        return;
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }
        }


        // Failure handlers.
        //
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }



    private void setStatus( PlaylistStatus status )
    {
        // The field feeds broadcastError, and the preference lets other components read the status
        // through the static getStatus.
        this.status = status;
        // This preference name must match the one in getStatus.
        SharedPreferences prefs = getSharedPreferences( "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager",
                                                        Context.MODE_PRIVATE );                    // private to this app

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                 editor.putString( PREFERENCE_STATUS, status.name());
                 // commit writes synchronously, so the stored status is current before this step's
                 // broadcast is sent.
                 editor.commit();
            }
        }
    }



    /**
     * Reads the status stored by setStatus, giving UNKNOWN when nothing has been stored yet under
     * that preference name.
     */
    static PlaylistStatus getStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences ( "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager",
                                                                        Context.MODE_PRIVATE );


        if ( prefs != null )
        {
            if ( prefs.contains  ( PREFERENCE_STATUS ))
                status = PlaylistStatus.valueOf( 
                            prefs.getString ( PREFERENCE_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }


        return status;
    }



    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        // Reads the stored preference, so it reflects the last status written by any instance of
        // the service.
        return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }



    // Return whether currently working on playlist.
    //
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );

        return (( status == PlaylistStatus.LOADING   ) ||
	        ( status == PlaylistStatus.EXPANDING ));
    }



    // Return whether currently saving a playlist.
    //
    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        // EXPANDING counts too, since an expand with the save-after-expanding flag goes on to
        // save.
        PlaylistStatus status = getStatus( contextWrapper );

        return (( status == PlaylistStatus.SAVING	 ) ||
	        ( status == PlaylistStatus.EXPANDING ));
    }



    // Allow external callers to build an intent to load with default parameters.
    //
    static Intent createLoadIntent( Context context, String filename )
    {
        // Targets this service explicitly, so startService with this intent queues an ACTION_LOAD.
        Intent intent = new Intent ( ACTION_LOAD,
                                     null, context, Audio600831_PlaylistManager.class );
        intent.putExtra       ( EXTRA_FILENAME, 		   filename );
        // The zero age takes the maxAgeMillis <= 0 branch in loadPlaylist, so any successfully
        // loaded file is treated as fresh.
        intent.putExtra ( EXTRA_MAX_AGE_MILLISECS, 0L ); // disable stale check

        return intent;
    }



    // Broadcast an error with the current status.
    //
    private void broadcastError( String filename, String playlistId )
    {
        // Callers set the failing status before calling this, so EXTRA_STATUS names the reason;
        // the filename and id extras are added only when non-null.
        Intent intentLog = new Intent();
        intentLog.setAction     ( ERROR );
        intentLog.addCategory   ( Intent.CATEGORY_DEFAULT );
        intentLog.putExtra      ( EXTRA_STATUS, status.name());

        if ( filename != null )
                intentLog.putExtra ( EXTRA_FILENAME,  filename );

        if ( playlistId != null )
             intentLog.putExtra ( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast( intentLog );
    }



    public static String getActionPrefix()
    {
        // The action and broadcast names below start with this prefix; the extra keys use a
        // different prefix and do not.
        return "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.";
    }



    // =========
    // CONSTANTS
    // =========

    // Playlist broadcasts.
    //
    private static final String PLAYLIST_LOADED = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ERROR = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.broadcast.ERROR";


    // Actions which can be requested of Audio600831_PlaylistManager.
    //
    private static final String ACTION_LOAD = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quavenor.kuwaitia.aghani.Audio600831.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.PLAYLIST_ID";


    // Preferences keys.
    //
    private static final String PREFERENCE_STATUS = "STATUS";

}
