/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService and their
 * downloads through a bound AudioCacheService. The playlist is built directly from resource arrays
 * or, when it is managed, requested from the playlist manager, whose load, expand and save replies
 * arrive as local broadcasts that replace the playlist field, reconcile it with the service and
 * refresh the adapter. onStart binds both services and registers the four receivers; onStop saves,
 * cancels the background cache sync, unbinds and unregisters, so the service fields are live only
 * between those calls. Service and cache broadcasts update the play controls, seek bar, title and
 * rows, while CacheSyncTask brings each track's cache entry in line with the files on disk and the
 * player. Context menu entries lead to ringtone setting after a settings-then-storage permission
 * chain, sharing, caching commands, and a track info flow that runs a progress dialog, a fetch
 * task and then an info dialog.
 */
package com.quavenor.kuwaitia.aghani;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for every control button and as both the item click
 * and context listener of the PlaylistAdapter that refreshPlaylistAdapter creates, so taps and
 * long presses on rows arrive in onTrackSelected and onCreateItemContextMenu here.
 */
public class Audio600824 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextListener
{
    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabledByDefault = true;

    //**********************************************************************
    /* InstanceState keys                                                 */
    //**********************************************************************

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastBadUrl, written in onSaveInstanceState and read in onCreate, so a stream
     * whose status page gave an invalid response is still skipped after the activity is recreated.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle key for pendingItem. It is written only while a fetch is in progress, and onCreate
     * counts its presence as track info still pending, which changes the maximum age passed to
     * loadPlaylist.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle key for the description scroll offset. It is written only while the info dialog is
     * showing; otherwise onCreate reads the default 0.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for statusText, the text in the title view, which may be a track title, an error
     * message or the no-track string.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the refresh flags and for whether the playlist is managed; after recreation
     * these restored values are used instead of being recomputed from the resources.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    //**********************************************************************
    /* Request codes                                                      */
    //**********************************************************************

    private static final int REQUEST_WRITE_SETTINGS = 50;

    //**********************************************************************
    /* Context menu groups                                                */
    //**********************************************************************

    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes:
     * requestStoragePermission passes them to requestPermissions, and onRequestPermissionsResult
     * switches on them to pick the ringtone type.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are the cache and playback entries. onCreateItemContextMenu adds each one
     * with the list position as item id, and onContextItemSelected reads the position back from
     * getItemId and the action from getGroupId.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE_START_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_PLAY_NOW = 15;
    private static final int MENU_GROUP_CACHE_PAUSE_PLAY = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Ringtone request in progress: the menu group and list position are stored while the app
     * waits for the settings screen or the permission dialog. -1 means nothing is pending; each
     * cancel, negative button, denial and completion resets both values to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    //**********************************************************************
    /* Views                                                              */
    //**********************************************************************

    protected RecyclerView recyclerView;

    //**********************************************************************
    /* Layout manager                                                     */
    //**********************************************************************

    protected LinearLayoutManager layoutManager;

    //**********************************************************************
    /* Color support                                                      */
    //**********************************************************************

    /** Background color of the music controls, taken from the toolbar swatch. */
    private int toolbarColor;

    /** The color for playback control buttons and texts. */
    private int iconColor = -536870913;

    /** The color for the shuffle/repeat indicators when they are off. */
    private int indicatorColor = -536870913;

    //**********************************************************************
    /* State info                                                         */
    //**********************************************************************

    /** Source ID. */
    int sourceId = -1;

    /** Title of current track, or an error message. */
    private String statusText;

    /** Set while the activity is being recreated for a configuration change. */
    private boolean configChanging;

    /** Refresh menu item, or null if the menu has no refresh item. */
    private MenuItem refreshMenuItem;

    /** Indicates whether the refresh progress should be shown once the refresh menu item exists. */
    private boolean startProgressWhenReady;

    /** Indicates whether the refresh action is needed by the current activity configuration/state. */
    private boolean needRefreshAction;

    //**********************************************************************
    /* Streaming audio support                                            */
    //**********************************************************************

    /** The currently displayed playlist. */
    private Playlist playlist;

    private AudioCacheInterface adapterCallback;

    /** Toast message to avoid stacking up a bunch of them. */
    private Toast toast = null;

    /** The audio service. */
    private AudioService audioService;

    /** Audio cache service handle. */
    private AudioCacheService audioCacheService;

    /** Receiver for messages from the AudioService. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver for ringtone messages from the SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for playlist messages from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Receiver for messages from the AudioCacheService. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Manager to register/unregister service event listeners. */
    private LocalBroadcastManager localBroadcastManager;

    /** Describes the type of audio player to use for the activity. */
    private PlayerType playerType = PlayerType.STREAM;

    /** TextView to show the current playback time of the currently playing track. */
    private TextView currentTimeView;

    /** TextView to show the total duration of the currently playing track. */
    private TextView totalTimeView;

    /** TextView to show the title of the currently playing track. */
    private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** SeekBar to show progress of the currently playing track. */
    private SeekBar progressBar;

    /** Indicates whether the service has been bound (connected). */
    private boolean serviceBound = false;

    /** Indicates that the activity is attempting to bind (connect to) the service. */
    private boolean serviceBinding = false;

    /** Indicates whether the cache service has been bound (connected). */
    private boolean cacheBound;

    /** Indicates that the activity has bound (or is binding) the cache service. */
    private boolean cacheBinding;

    /** Indicates whether ringtone contextual menu item should be enabled. */
    private boolean contextRingtoneEnabled = true;

    /** Indicates whether notification sound contextual menu item should be enabled. */
    private boolean contextNotificationEnabled = true;

    /** Indicates whether alarm sound contextual menu item should be enabled. */
    private boolean contextAlarmEnabled = true;

    /** Indicates whether share contextual menu item should be enabled. */
    private boolean contextShareEnabled = true;

    /** Indicates whether share menu item should be added to the options menu. */
    private boolean shareMenuEnabled = true;

    /** Whether the current time view is shown in the next blink step. */
    private boolean blinkVisible = false;

    /** Handler of the main thread. */
    private final Handler mainHandler = new Handler();

    /** Display rotation at creation time. */
    private int displayRotation = -1;

    /** Index of the track to play once the service is connected, or -1. */
    private int autoPlayTrack = -1;

    /** Whether the first track should be played once the service is connected. */
    private boolean autoPlayFirst;

    /** Whether the playlist is managed by the playlist manager. */
    private boolean playlistExpandable;

    //**********************************************************************
    /* Track info management                                              */
    //**********************************************************************

    /** Track information displayed in dialog. */
    int trackInfoScrollY;
    /**
     * Each trackInfo string is filled by setTrackInfo, saved in onSaveInstanceState and copied
     * into dialog 2 by onPrepareDialog; a null or empty value hides that field's heading,
     * separator line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated each time dialog 2 is created, then searched by onPrepareDialog and
     * onSaveInstanceState; it is null until that dialog has been created once.
     */
    private View trackInfoView;

    /** The audio item whose track info is being fetched, or null if idle. */
    AudioItem pendingItem;

    /** Task used to fetch metadata for the track info dialog. */
    InfoTask infoTask;

    /** Remembers the URL of the last stream status page which gave an invalid response. */
    volatile String lastBadUrl;

    /** Remembers whether the track info dialog is showing, or about to be shown. */
    boolean showingTrackInfo;

    /** AsyncTask to handle cache synchronization after playlist changes. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Set by syncCache before execute. The background pass reads the activity's playlist and
         * service fields directly through this reference.
         */
        Audio600824 activity;

        /**
         * Returns true when any cache entry was changed, so onPostExecute knows whether to redraw
         * the list. With an audio service, a pass also corrects the queued and playing states;
         * without one, it only checks downloaded flags and DOWNLOADED states.
         */
        @Override
        protected Boolean doInBackground(Object... args)
        {
            boolean result = false;

            // If the playlist or cache service has gone, nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final AudioCacheService cacheService = activity.audioCacheService;
                // Read once per run, so every item in one pass is judged against the same caching
                // setting and connectivity.
                final boolean isAllowed = CachePreferences.isCachingEnabled();
                final boolean isOnline = ConnectionCheck.isConnected();

                if (activity.audioService != null)
                {
                    boolean playing;
                    AudioItem playingItem;

                    // playing is true when the service holds the same playlist, whatever its
                    // player state. Otherwise AudioItem.empty() is what each item's matches call
                    // compares against.
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        // Null entries in the playlist are skipped.
                        if (audioItem == null)
                            continue;

                        String audioUri = audioItem.uri;
                        boolean samePlaying = audioItem.matches(playingItem);

                        // Only entries for which getItemMarked is true go through the flag and
                        // state checks; the current-item block further down applies to every
                        // non-null item, marked or not.
                        if (cacheService.getItemMarked(audioUri))
                        {
                            CacheItem cacheItem = cacheService.getItem(audioUri);
                            CacheItem.Status cacheState;

                            // With caching off a downloaded item loses its flag, even if its file
                            // is still present.
                            if (cacheItem.downloaded)
                            {
                                // Flagged item whose file is gone, or caching off: clear the flag.

                                if (!isAllowed ||
                                        !isCacheFileExists(activity, audioUri))
                                {
                                    cacheService.setItemFlag(audioUri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                            {
                                // Unflagged item with file downloaded.

                                if (isAllowed &&
                                        isCacheFileExists(activity, audioUri))
                                {
                                    // A downloaded file that is allowed and present gets the flag;
                                    // otherwise the entry drops back to NONE. Either way the list
                                    // changes.
                                    cacheService.setItemFlag(audioUri, true);
                                }
                                else
                                {
                                    // Change state to show that it is not downloaded.

                                    cacheService.setItemState(audioUri,
                                            CacheItem.Status.NONE);
                                }

                                result = true;
                            }

                            // The queued and playing checks below use the state held by the
                            // cacheItem fetched above, after the flag and DOWNLOADED checks have
                            // run.
                            cacheState = cacheItem.state;

                            // Queued downloads are restarted only while online; offline they stay
                            // QUEUED until a later pass. Streams and non-cacheable items are never
                            // downloaded.
                            if (isOnline &&
                                    cacheState == CacheItem.Status.QUEUED)
                            {
                                // Restart the queued download of a non-live item.

                                if (audioItem.isCacheable() && !audioItem.type.isStream())
                                {
                                    // downloadFile is given only the uri; the cache service
                                    // resolves the destination itself.
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }

                            else if ((cacheState == CacheItem.Status.PLAYING ||
                                    cacheState == CacheItem.Status.STREAMING) &&
                                    (!playing || !samePlaying))
                            {
                                // Marked as playing but not the current item of the playing playlist.

                                cacheService.setItemState(audioUri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // For the service's current track, the entry takes STREAMING or PLAYING
                        // while the service plays and PAUSED while it is paused; a stopped player
                        // leaves the entry as it is.
                        if (playing && samePlaying)
                        {
                            // This is the currently playing item from the current playlist.

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    cacheService.setItemState(audioUri, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    cacheService.setItemState(audioUri, CacheItem.Status.PLAYING);
                                }
                                result = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                cacheService.setItemState(audioUri, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service no player state can be compared, so this pass repeats only
                    // the flag and DOWNLOADED checks and leaves QUEUED and PLAYING entries
                    // untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null)
                            continue;

                        String audioUri = audioItem.uri;

                        if (cacheService.getItemMarked(audioUri))
                        {
                            CacheItem cacheItem = cacheService.getItem(audioUri);

                            if (cacheItem.downloaded)
                            {
                                // Flagged item whose file is gone, or caching off: clear the flag.

                                if (!isAllowed ||
                                        !isCacheFileExists(activity, audioUri))
                                {
                                    cacheService.setItemFlag(audioUri, false);
                                    result = true;
                                }
                            }

                            else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                            {
                                if (isAllowed &&
                                        isCacheFileExists(activity, audioUri))
                                {
                                    cacheService.setItemFlag(audioUri, true);
                                }
                                else
                                {
                                    // The file is gone, so it is no longer downloaded.

                                    cacheService.setItemState(audioUri,
                                            CacheItem.Status.NONE);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the main thread. The whole list is redrawn because the changed rows are not
         * tracked; a pass that changed nothing leaves the list alone.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                // Something was changed by the background task.

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Nothing to clean up.
        }
    }

    /** Cache synchronization task. */
    private CacheSyncTask cacheSyncTask;

    /** Receiver for messages from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action string: state changes drive the play/pause buttons, blinking
         * and progress reset; position changes move the seek bar; text changes set the title;
         * errors replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore events unless the service is playing the current playlist.

            boolean samePlaying = isPlayingCurrentPlaylist();
            if (!samePlaying)
                return;

            if ("com.quavenor.kuwaitia.aghani.broadcast.STATE_CHANGED".equals(action))
            {
                // PlayerState.valueOf throws IllegalArgumentException for an unknown state name
                // and NullPointerException when the STATE extra is missing.
                String stateString = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.STATE");
                intent.getIntExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    // While a track is being prepared, the pause button is shown, blinking ends,
                    // and the bar and label restart at zero before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Example: with the title showing "Song A", a stop blanks it. The no-track
                    // text, or a null statusText, is left as it is.
                    case Stopped:
                        resetProgress();

                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updatePlaybackUi sets the seek bar maximum and posts the once-a-second
                    // updates. stopBlinking only ends the pause blinking; it does not stop
                    // those updates.
                    case Playing:
                        updatePlaybackUi();

                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    // Pause shows the play button and starts blinking the elapsed time; the blink
                    // runnable switches its visibility on every tick.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state broadcast redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.quavenor.kuwaitia.aghani.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress bar if it exists.

                if (progressBar != null)
                {
                    // The position is in the same units as getCurrentPosition, which
                    // updatePlaybackUi also uses for the bar; a missing extra gives 0.
                    int seekPos = intent.getIntExtra("com.quavenor.kuwaitia.aghani.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.quavenor.kuwaitia.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no-track string. While the player is
                // stopped and the title shows something else, the title is blanked instead,
                // matching the Stopped case above.
                String message = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                setTrackTitle(message);
            }
            else if ("com.quavenor.kuwaitia.aghani.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.quavenor.kuwaitia.aghani.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the current title unchanged.
                String message = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /** Makes the current time view blink while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current blinkVisible value and then flips it, so successive ticks
        // alternate visible and invisible. Nothing happens until setCurrentTime has looked up
        // currentTimeView.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Receiver for messages from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every cache action registered in onStart redraws the list, so download progress,
         * deletions and errors appear in the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Once the shared cache file is loaded, the list is checked against it again.
            if ("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                syncCache();
            // recyclerView is assigned in onCreate, before onStart registers this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /** Updates the progress bar and current time every second while playing. */
    private Runnable progressRunnable = new Runnable()
    {
        // Reads the service position: -1 is passed to the bar as it is and the label shows 0:00.
        // The runnable reposts itself every 1000 ms only while the service reports playing, so it
        // ends by itself after a pause or stop.
        @Override
        public void run()
        {
            // onDestroy clears audioService, so a run still queued after that does nothing.
            if (audioService == null)
                return;

            if (progressBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1)
                {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
                else
                {
                    progressBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Continue running until the media player is stopped.

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Bound in onStart and again in playTrackAt when not bound. serviceBinding is set before
     * binding but is not cleared here; only onStop resets it together with serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Adopts or hands over the playlist, then uses up any pending auto-play. serviceRef
        // can yield null, so audioService is checked before it is used.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // serviceBound is set even when serviceRef returned null, so onStop still unbinds.
            serviceBound = true;

            // Make sure UI is up-to-date.

            updatePlaybackUi();

            // Blinking is resumed for a paused service, since onDestroy stops the timer and a new
            // instance starts without it.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            // Set the playlist.

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist and one with an empty playlist are treated alike:
                // both receive this activity's playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, the activity switches to the service's
                    // object, so both share one current index and track order, and the adapter
                    // shows that object.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        // Use the service's playlist object.

                        playlist = audioServicePlaylist;
                        // resumePosition is zeroed and auto-resume turned off in both branches, so
                        // every connection clears them.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    // The service has no current playlist. Give it this one.

                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Start playing the track, if an auto-play is pending.

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Update the playlist control indicators now that the service is bound.

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared: audioService keeps its last reference until onDestroy, and
            // serviceBinding is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this activity's own cache file is
            // loaded and merged into it. syncCache runs now and runs again when the LOADED
            // broadcast arrives.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio600824_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // audioCacheService keeps its reference until onStop clears it.
            cacheBound = false;
            adapterCallback = null;
        }
    };

    /** Receiver for ringtone messages from the SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.quavenor.kuwaitia.aghani.SetRingtoneService.ERROR".equals(action);
        }
    }

    /** Receiver for playlist messages from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies to the LOAD, EXPAND and SAVE requests sent by
         * loadPlaylist, expandPlaylist and savePlaylist. A loaded or expanded playlist replaces
         * the field, takes the stored repeat and shuffle modes, and is reconciled with the
         * service; a failed load starts an expansion from the resource arrays.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Record whether the service plays the playlist that is about to be replaced.

                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from the preferences before the swap, so the loaded playlist
                // carries the current settings instead of its own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static holder; null leaves the
                // activity's playlist as it was.
                final Playlist loadedPlaylist = Audio600824_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciliation runs before the adapter sees the new object, so the row of
                    // the service's current track is already selected when the list redraws.
                    reconcilePlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved right away, so the file holds the modes just applied.
                    savePlaylist();

                    // When the service held the replaced list, or none, it is given the new object
                    // and its resume position is reset.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The controls are refreshed for the new object, and a paused service resumes
                    // blinking.
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }
            else if ("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist is not loaded. Expand the resource arrays into a new playlist.

                expandPlaylist();
            }
            else if ("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Record whether the service plays the playlist that is about to be replaced.

                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as the loaded case, without a save request: expandPlaylist already
                // asked the manager to save once expanding is done.
                final Playlist expandedPlaylist = Audio600824_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcilePlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hide the refresh action.

                hideRefreshAction();
            }
            else if ("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Playlist was written.
            }
            else if ("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with PlaylistStatus.valueOf. Only an expanding error
                // changes the screen, by hiding the refresh progress that expandPlaylist started.
                String stringStatus = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS");
                if (stringStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ================================================================================
    //
    // Track info dialogs
    //
    // ================================================================================

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the indeterminate progress shown while track info is fetched, and dialog 2
        // shows the result; any other id goes to the superclass.
        Dialog dialog;

        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears pendingItem, so no
                // result dialog follows and onSaveInstanceState stores no pending item.
                // removeDialog drops the cached instance, so the next showDialog(3) creates a new
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop the background task, if it's still running.

                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2:
            {
                // A new view is inflated each time dialog 2 is created and kept in trackInfoView
                // for onPrepareDialog to fill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState no longer reports the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it copies the stored strings into
     * the view; for dialog 3 it starts the task that matches the pending item's kind, and each
     * path ends in showTrackInfo or an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Fill the dialog with the stored track information.

                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // A missing title shows the no-title string instead of hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title.setText(trackInfoTitle);
                        else
                            title.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description all follow one pattern: a
                    // non-empty value shows its heading, separator line and text, and a null or
                    // empty value sets all three to GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore vertical scrollbar position.

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the ScrollView has
                                // measured its content. trackInfoScrollY is 0 for a fresh result
                                // and the saved offset after recreation.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
            {
                // pendingItem is set by the Track info menu entry or restored from the bundle;
                // without it an error runnable is posted and no task is started.
                final AudioItem item = pendingItem;
                if (item == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                if (item.type.isStream())
                {
                    // Stream: fetch its metadata unless it gave invalid HTML last time.

                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;

                        // infoTask is kept so that the progress dialog's cancel and onDestroy can
                        // cancel the fetch.
                        MediaFetcher mediaFetcher = new MediaFetcher(new AudioFetchListener(this, item));
                        infoTask = mediaFetcher;

                        mediaFetcher.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // A URL held in lastBadUrl skips the network: the dialog gets
                        // FetchResult.empty(), so it shows only the item's title and description.
                        showTrackInfo(item, FetchResult.empty());
                    }
                }
                else
                {
                    // Assets and files share one callback type, built with the item whose info is
                    // loaded.
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

                    if (item.isAsset())
                    {
                        // Audio asset.

                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;

                        try
                        {
                            String audioUri = item.uri;

                            // Prepend the playlist's asset folder, if any.

                            String folderName = playlist.folder;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + audioUri : audioUri;

                            // openFd throws IOException when the asset cannot be opened; that case
                            // is handled below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure, the task and pending item are cleared before a
                            // ShowTrackInfoRunnable is posted for the item.
                            infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // File.

                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;

                        // For a file, the item's uri is passed to the task as the path.
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared checker is asked whether a parent activity can be reached, with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a title for the current activity, used for analytics.
     * @return activity title
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio600824_activity_title);
        return title;
    }

    /**
     * Returns a single-word title for the current activity type, used for analytics.
     * @return activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        String title = "Audio";
        return title;
    }

    /**
     * Returns the analytics event name for this activity type.
     * @return analytics event name
     */
    private static String getAnalyticsEventName()
    {
        // Example: "Audio" becomes "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // ================================================================================
    //
    // Lifecycle
    //
    // ================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls, the list and the first playlist. A saved bundle restores the track
        // info and refresh state; otherwise the launch intent may ask for auto-play. When the
        // playlist manager is idle, the playlist is either requested from it (managed) or built
        // from resources at once; when it is busy, the result arrives later as a broadcast.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600824_activity_title);

        // Inflate the music controls area.

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced with the music_controls layout; setInflatedId(NO_ID) keeps the id
        // declared in that layout instead of replacing it.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are left without listeners. Play and pause are kept in
        // fields because setPlayPauseVisible switches them repeatedly.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Later code calls recyclerView.getAdapter without a null check, relying on this lookup.
        // setHasFixedSize tells the view that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no source id was set; the default source name is used in share text when
        // nothing else is available.
        if (sourceId == -1)
            sourceId = SourceNames.getDefaultSourceId(this);

        // Whether the track info dialog is showing or being prepared.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // showingTrackInfo is restored first. A saved pendingItem means a fetch was running
            // when the old instance went away, so track info still counts as pending.
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status text is shown at once, before any service is connected.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent i = getIntent();
        // A recreated screen has used its launch request already.
        if (i != null && savedInstanceState == null)
        {
            // Auto-play track if called by notification.

            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A load or expansion started by an earlier instance is still running, so nothing is
        // requested again; its broadcast will deliver the playlist.
        if (!Audio600824_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A managed playlist is decided by the track type and file arrays; it makes the
            // refresh action available.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600824_track_types, R.array.Audio600824_track_files);

            if (playlistExpandable)
            {
                // Load the managed playlist; a fresh load is only forced while track info is shown.

                needRefreshAction = true;
                // 86400000 ms is 24 hours, the age limit passed with no track info showing or
                // pending; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Prepare the built-in playlist.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the path used in expandPlaylist, so both builds describe the same
                // playlist.
                expander.path = "Audio600824/playlist_1041838_889852_600824";

                // The files, titles, descriptions and types arrays are read here; expandPlaylist
                // passes the same four array ids to the manager.
                Playlist.PlaylistExpander expanded = expander.fromResources(this, R.array.Audio600824_track_files, R.array.Audio600824_track_titles, R.array.Audio600824_track_descriptions, R.array.Audio600824_track_types);

                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();

                // A built-in playlist is ready at once, so the adapter is attached now instead of
                // when a broadcast arrives.
                playlist = expanded.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start computes these flags here; after recreation the values restored
            // from the bundle stand.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600824_track_types, R.array.Audio600824_track_files);

            // An expansion in progress shows the refresh progress, which is deferred until the
            // menu exists.
            if (Audio600824_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the display rotation status.

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // Color.WHITE, which is -1, tells applyToolbarColors to take the accent color of the
        // toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Applies the given color to the buttons and texts of the music control panel.
     * @param color  the text color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int color)
    {
        // Color.WHITE is the -1 named in the parameter doc; any other color is used as given. When
        // the toolbar theme attribute resolves to 0, iconColor keeps its previous value.
        if (color == Color.WHITE)
        {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, themeId));
            }
        }
        else
        {
            iconColor = color;
        }

        // Set the indicator color.
        indicatorColor = iconColor;
        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            // The off state of the indicators uses the theme's inactive color derived from
            // iconColor, so updateShuffleIndicator and updateRepeatIndicator can tell on from off.
            // Without a toolbar theme, both colors are the same.
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, id), iconColor);
        }

        // The views are looked up again instead of using the fields, because this also runs before
        // those fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(iconColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(iconColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(iconColor);
    }

    /**
     * Called when the toolbar's color palette gets initialized.
     *
     * @param swatchColor  the palette color chosen for the toolbar, or -1
     * @param textColor    the text color to use on the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of Color.WHITE (-1) leaves the panel background as it is; the text colors are
        // applied in either case.
        if (swatchColor != Color.WHITE)
        {
            // Update the music controls to match the toolbar color.

            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers four local receivers. Each step is guarded by its flag
        // or null field, so repeating onStart without onStop does no step twice, and onStop undoes
        // each one.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.

        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bind while the first is still connecting. onStop
            // unbinds and resets both flags.
            serviceBinding = true;

            // The bind intent carries the START action and player type 0. With BIND_AUTO_CREATE
            // the service is created if needed, and onServiceConnected arrives later on the main
            // thread.
            Intent i = new Intent("com.quavenor.kuwaitia.aghani.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);

            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, which keeps the download states shown in the list.
        if (!cacheBinding)
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Start listening for service events.

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavenor.kuwaitia.aghani.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.quavenor.kuwaitia.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavenor.kuwaitia.aghani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavenor.kuwaitia.aghani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavenor.kuwaitia.aghani.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Listen for ringtone events.

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.quavenor.kuwaitia.aghani.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Listen for playlist events.

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Listen for cache events.

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            // Seven actions are added; example: "DOWNLOADED" becomes the action name prefix
            // followed by DOWNLOADED.
            for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"})
                intentFilter.addAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast." + name);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Make sure UI is reconciled with current service state.

        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // Runs on return from the stopped state, before onStart. For a managed playlist the
        // manager's last status is checked: after an expansion, the resources are expanded again
        // and the method returns; after a save, the file is loaded with an age limit of 86400000
        // ms.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio600824_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current list position for the next launch.

        savePlaylistState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        // Each flag and field cleared here is one that onStart tests, so the next onStart binds
        // and registers everything again.
        super.onStop();

        // Write the managed playlist to its file.

        if (playlistExpandable && !Audio600824_PlaylistManager.isSavingOrExpanding(this))
        {
            // A save or expansion in progress is left to finish instead of a second save being
            // queued; expansion asks for a save of its own in expandPlaylist.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background thread; the loop checks isCancelled on
            // every item, and onCancelled runs instead of onPostExecute, so the list is not
            // redrawn.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws for a connection that was never bound, hence the flag check. A
        // bind still waiting for its connection is let go as well.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBinding = cacheBound = false;
            // With audioCacheService null, the context menu falls back to starting
            // AudioCacheService by intent, and syncCache does nothing.
            audioCacheService = null;
        }

        // Unregister local broadcast receivers.

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Release references to views.

        trackTitleView = null;
        progressBar = null;

        // Collapsing the refresh progress also clears startProgressWhenReady.
        hideRefreshAction();
    }

    /**
     * Called when the activity is destroyed; cancels any running track info task.
     */
    @Override
    protected void onDestroy()
    {
        // The running info task is cancelled and pendingItem cleared. When the activity is being
        // recreated, onSaveInstanceState has already stored the pending item before this point.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        // The blink timer is stopped so that it no longer changes the time view.
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework keeps state for a recreation; onPause clears it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh state.
     *
     * @param outState the bundle which will be provided when restoring the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in the restore block of onCreate.
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; a missing entry restores as null.
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save vertical scrollbar position, if the dialog view still exists.

        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is taken from the live view only while the dialog is showing.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ================================================================================
    //
    // Playlist handling
    //
    // ================================================================================

    /**
     * Asks the playlist manager to expand the resource arrays into the playlist and save it.
     */
    private void expandPlaylist()
    {
        // Builds a playlist with the same path, modes and owner as onCreate's built-in one,
        // without reading the resource arrays, and stores it as the manager's current playlist;
        // the array ids sent below let the manager fill it. The PLAYLIST_EXPANDED broadcast later
        // installs the result and hides the refresh progress.
        Intent i = new Intent("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio600824_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio600824/playlist_1041838_889852_600824";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio600824_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600824_track_files);
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600824_track_titles);
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600824_track_descriptions);
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600824_track_types);

        // The manager is asked to save to the same file name that loadPlaylist and savePlaylist
        // use.
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600824_playlist.json");
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The refresh progress is shown now, or once the menu exists, until the expanded or error
        // broadcast hides it.
        showRefreshAction();
    }

    /**
     * Adds or replaces the playlist adapter object in the recycler view.
     */
    private void refreshPlaylistAdapter()
    {
        // Attaches or updates the adapter, starts a cache pass, scrolls to the saved position and
        // consumes a pending auto-play.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600824));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Each new playlist gets a cache pass, which starts only while the cache service is bound
        // and no other pass is running.
        syncCache();

        // Restore previous list position.

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is written by savePlaylistState on pause and before a refresh; 0 is used
            // when it is missing.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Handle a pending auto-play.

        if (playlist != null && audioService != null)
        {
            // Auto-play interrupts only a stopped service, or a paused one holding a different
            // list; a service that is already playing keeps going. The request is consumed either
            // way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Checks the playlist's cache entries in the background once playlist and cache service meet.
     */
    private void syncCache()
    {
        // A new task is created only when none exists or the last one finished, so a call made
        // during a pass does not start another. A new object is needed each time because an
        // AsyncTask can run only once.
        if (playlist != null && audioCacheService != null &&
                (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Called by the list adapter when a track is clicked.
     * @param position the index of the selected item.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given position.
     * @param index of list item to play
     */
    private void playTrackAt(int index)
    {
        // The playlist's current index moves even with no service, so a later press of the play
        // button starts from this track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter; without an adapter, an item or a service, nothing is
        // started.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", index);
            startService(i);
            // With trackTitleView cleared, the next updatePlaybackUi takes the title from the
            // service's now-playing text.
            trackTitleView = null;

            // When the service is not bound, the same play intent is used to bind, and
            // updatePlaybackUi then runs from onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Gets the shared preferences holding the shuffle and repeat modes.
     * @return the preferences
     */
    private SharedPreferences getPrefs()
    {
        // One preferences file holds the shuffle mode under PLAYLIST_MODE and the repeat mode
        // under REPEAT_MODE; it is separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.quavenor.kuwaitia.aghani.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode of the service and the playlist and stores it.
     * @param repeatMode  the repeat mode
     * @param toastMessage  the message to show in a Toast, or null
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service, the activity playlist, the indicator and then the stored preference are
        // updated in that order; commit writes synchronously, so getRepeatMode returns the new
        // value right after.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the shuffle mode of the playlist and the service playlist and stores it.
     * @param shuffleMode  the shuffle mode
     * @param toastMessage  the message to show in a Toast, or null
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Turning shuffle on reorders the activity playlist; turning it off here only changes the
        // mode field.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist may be a separate object. It also takes the mode, and it is
        // reshuffled only when sharesOrderWith reports false or the activity has no playlist.
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            // Reshuffle the service playlist unless it is the activity's own playlist.

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !currentPlaylist.sharesOrderWith(playlist) : true))
                currentPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Gets the stored repeat mode.
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // An unset preference gives OFF. valueOf throws IllegalArgumentException for a stored name
        // that is not a RepeatMode constant. The playlist and service fallback is reached only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            String repeatName = sharedPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null)
        {
            repeatMode = (playlist != null) ? playlist.repeatMode :
                    (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Gets the stored shuffle mode.
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            String shuffleName = sharedPrefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null)
        {
            shuffleMode = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first visible list position and the playlist state.
     */
    private void savePlaylistState()
    {
        // Example: if the first fully visible row is 12, 12 is stored; with no fully visible row,
        // NO_POSITION (-1) is stored as 0.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // ================================================================================
    //
    // Menus
    //
    // ================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The refresh item is kept only for a managed playlist. A showRefreshAction call made
        // before the menu existed is honoured here through startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keep the refresh item so that its progress can be shown.

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select the correct item in the shuffle mode submenu.

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem currentItem = subMenu.findItem(id);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        // Select the correct item in the repeat mode submenu.

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem currentItem = subMenu.findItem(id);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // dispatchNeeded passes the item on to the superclass; items handled here return true.
        boolean dispatchNeeded = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls to the current row while the service holds this list and has a track.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the adapter's playlist, so
                // refreshPlaylistAdapter scrolls back to it.
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Repeat items are applied only when a playlist exists; without one they go to the
                // superclass.
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    dispatchNeeded = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    dispatchNeeded = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    dispatchNeeded = true;
                break;

            case R.id.share:
            {
                String message = "";

                // The service's now-playing text plus a shareable uri is tried first, then the
                // activity's current item, then the source name. Example: now playing "Song" with
                // shareable uri "u" gives the listening_to text for "Song" followed by " u".
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nptitle = audioService.getNowPlayingText();
                    if (nptitle != null && nptitle.length() > 0 &&
                            !nptitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, nptitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            SourceNames.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items are also passed to the superclass after they are applied.
                dispatchNeeded = true;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                dispatchNeeded = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            default:
                dispatchNeeded = true;
                break;
        }

        return dispatchNeeded ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Returns whether the service is playing the current playlist.
     * @return true if the service is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * An invalid position adds nothing. Every entry uses its group id for the action and the list
     * position as item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition)
    {
        if (playlist == null || !playlist.isValidIndex(listPosition))
            return;

        AudioItem audioItem = playlist.getItem(listPosition);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(MENU_GROUP_TRACK_INFO, listPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone-capable device; the notification and alarm entries do
        // not.
        if (contextRingtoneEnabled && isPhoneCapable())
        {
            menu.add(MENU_GROUP_RINGTONE, listPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (contextNotificationEnabled)
        {
            menu.add(MENU_GROUP_NOTIFICATION, listPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (contextAlarmEnabled)
        {
            menu.add(MENU_GROUP_ALARM, listPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (contextShareEnabled)
        {
            menu.add(MENU_GROUP_SHARE, listPosition, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Cache and playback entries (groups 11-19).
        if (audioItem != null)
        {
            // cacheable excludes streams; current means the service holds this list and the row is
            // its current index. Example: a cacheable row that is not current gets cache-and-play,
            // cache, stop caching and reset position (the last two only while bound), play now,
            // and delete.
            boolean cacheable = audioItem.isCacheable() && !audioItem.type.isStream();
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
            if (cacheable)
            {
                menu.add(MENU_GROUP_CACHE_DOWNLOAD, listPosition, Menu.NONE, R.string.audio_context_menu_cache_and_play);
                menu.add(MENU_GROUP_CACHE_START_DOWNLOAD, listPosition, Menu.NONE, R.string.audio_context_menu_cache);
                if (audioCacheService != null)
                    menu.add(MENU_GROUP_CACHE_CANCEL, listPosition, Menu.NONE, R.string.audio_context_menu_stop_caching);
            }
            if (current)
            {
                menu.add(MENU_GROUP_CACHE_PLAY, listPosition, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(MENU_GROUP_CACHE_PAUSE_PLAY, listPosition, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(MENU_GROUP_CACHE_STOP, listPosition, Menu.NONE, R.string.audio_context_menu_stop);
            }
            else
                menu.add(MENU_GROUP_CACHE_PLAY_NOW, listPosition, Menu.NONE, R.string.audio_context_menu_play_now);
            if (current || (cacheable && audioCacheService != null))
                menu.add(MENU_GROUP_CACHE_RESET_POSITION, listPosition, Menu.NONE, R.string.audio_context_menu_reset_position);
            if (cacheable)
                menu.add(MENU_GROUP_CACHE_DELETE, listPosition, Menu.NONE, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position; -1 goes to the superclass.
        final int listPosition = item.getItemId();
        if (listPosition == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case MENU_GROUP_RINGTONE:

                if (contextRingtoneEnabled)
                {
                    // The settings permission comes first. If it is granted, the storage step
                    // follows; otherwise the settings screen is requested and onActivityResult
                    // resumes the storage step.
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_RINGTONE, listPosition);
                    else
                        requestSettingsPermission(MENU_GROUP_RINGTONE, listPosition);
                }

                break;

            case MENU_GROUP_NOTIFICATION:

                if (contextNotificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, listPosition);
                    else
                        requestSettingsPermission(MENU_GROUP_NOTIFICATION, listPosition);
                }

                break;

            case MENU_GROUP_ALARM:

                if (contextAlarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_ALARM, listPosition);
                    else
                        requestSettingsPermission(MENU_GROUP_ALARM, listPosition);
                }

                break;

            case MENU_GROUP_SHARE:

                if (contextShareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null)
                        {
                            String message = buildShareText(audioItem);

                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        SourceNames.getName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;

            case MENU_GROUP_CACHE_DOWNLOAD:

                // Download the selected track and play it when done.

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        // Different request codes keep the play and load PendingIntents apart,
                        // because PendingIntents for the same component that differ only in extras
                        // would otherwise resolve to one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;

                        Intent i = new Intent("com.quavenor.kuwaitia.aghani.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", listPosition);
                        i.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            i.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_ID", playlist.id);
                        }

                        i.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_MANAGER_PREFIX", Audio600824_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            i.putExtra("com.quavenor.kuwaitia.aghani.extra.TITLE", title);

                        // A PendingIntent that loads the playlist file travels with the play
                        // request.
                        Intent loadIntent = Audio600824_PlaylistManager.createLoadIntent(this, "Audio600824_playlist.json");
                        i.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, i, 0);

                        if (playIntent != null)
                        {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the same uri and autoplay
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY_INTENT", playIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case MENU_GROUP_CACHE_START_DOWNLOAD:

                // Start downloading the selected track.

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY", false);

                            startService(i);
                        }
                    }
                }

                break;

            case MENU_GROUP_CACHE_CANCEL:

                // Cancelling a download needs the bound cache service; there is no fallback by
                // intent.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;

            case MENU_GROUP_CACHE_PLAY:

                playTrackAt(listPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case MENU_GROUP_CACHE_PLAY_NOW:

                playTrackAt(listPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case MENU_GROUP_CACHE_PAUSE_PLAY:

                // Pause and stop apply only to the row that is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case MENU_GROUP_CACHE_STOP:

                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case MENU_GROUP_CACHE_RESET_POSITION:

                if (audioService != null && playlist != null)
                {
                    boolean recached = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The current track is rewound to 0 and its saved cache position reset. recached
                    // is set for it even without the cache service, so the list still redraws.
                    if (samePlaylist && playlist.isCurrentIndex(listPosition))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(listPosition), 0);
                        }
                        recached = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(listPosition), 0);
                        recached = true;
                    }

                    if (recached)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case MENU_GROUP_CACHE_DELETE:

                // Remove the cached version of the selected track.

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", audioItem.uri);

                            startService(i);
                        }
                    }
                }

                break;

            case MENU_GROUP_TRACK_INFO:

                // Show the track info, starting with the progress dialog.

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null)
                    {
                        audioItem.type.isStream();

                        // pendingItem must be set before showDialog(3), whose onPrepareDialog
                        // starts the fetch for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // ================================================================================
    //
    // Storage/settings write permissions
    //
    // ================================================================================

    /**
     * Sets the ringtone type once external storage access is granted.
     * @param requestCode  MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION or MENU_GROUP_ALARM
     * @param trackIndex the index of the track to use
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // The request is stored so the asynchronous result can finish it. If storage is already
        // granted, the ringtone is set now; after an earlier denial, a dialog explains first and
        // requests on OK; otherwise the permission is requested at once with the menu group id as
        // request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // This is true after the user has denied the permission once without choosing not to
            // be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the menu group set above,
                                        // so it serves as the request code.
                                        ActivityCompat.requestPermissions(Audio600824.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared only on the granted path; the request branches above keep the pending values for
        // onRequestPermissionsResult.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a dialog explaining a permission request.
     * @param message  the explanation
     * @param clickHandler  the handler for the dialog buttons
     * @param cancelHandler  the handler invoked when the dialog is cancelled
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        // OK and Cancel share one listener, which tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The result carries only the request code, so the track comes from pendingTrackIndex. An
        // empty or denied result sets nothing, and each path clears the pending fields, including
        // codes passed to the superclass.
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying system settings.
     *
     * @param requestCode the menu group of the pending action
     * @param trackIndex the index of the track to use
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        // Stores the request so onActivityResult can continue it after the user returns from the
        // system settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's entry in the write settings
                                // screen; the result comes back with REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.quavenor.kuwaitia.aghani"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks whether system settings may be written.
     *
     * @return true below API 23 or if write settings permission has been granted
     */
    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS became a special permission in API 23; below that it is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen gives no useful result code, so the permission is checked again; if
        // granted, the storage step resumes with the stored request.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ================================================================================
    //
    // Ringtones
    //
    // ================================================================================

    /**
     * Determines whether the device has phone capabilities.
     * @return true if there is no telephony manager or the phone type is not PHONE_TYPE_NONE
     */
    private boolean isPhoneCapable()
    {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a device without telephony reports PHONE_TYPE_NONE and gives false; a missing
        // telephony manager counts as capable.
        return (telManager == null ? true : telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the track at the given list position as a ringtone of the given type.
     * @param listPosition the list index of the selected track
     * @param ringtoneType the type of ringtone to set
     */
    private void setRingtone(int listPosition, int ringtoneType)
    {
        // Requires mounted external storage. Streams are refused, and the ringtone type also needs
        // a phone-capable device, unlike notification and alarm sounds. The item, the playlist
        // folder and the type are handed to SetRingtoneService.
        String stateString = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(stateString))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(listPosition)) ? playlist.getItem(listPosition) : null;

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        // Live streams cannot be used as ringtones.

                        String ringtoneLabel = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // No ringtone on devices without phone.

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneLabel = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the label for the given ringtone type.
     * @param ringtoneType the type of the ringtone
     * @return the label for the ringtone
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // The callers pass only the three RingtoneManager types handled here.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // ================================================================================
    //
    // Sharing support
    //
    // ================================================================================

    /**
     * Builds the text used to share the given track.
     * @param audioItem  the track, or null
     * @return the "listening to" text for the track
     */
    private String buildShareText(AudioItem audioItem)
    {
        // Example: title "T", album "A", no artist, year "Y" and a shareable uri "u" give the
        // listening_to text for "T (A, Y) u". Without a title the uri alone is used; a null item
        // gives the listening_to text for an empty string.
        String message = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                // Add album, artist and year in parentheses.
                String album = audioItem.album;
                String artist = audioItem.artist;
                String yearString = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (yearString != null && yearString.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + yearString;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + yearString;
                    }
                    else if (hasYear)
                    {
                        title += yearString;
                    }
                    title += ")";
                }

                if (audioItem.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                message = title;
            }
            else
            {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0)
                    message = audioItem.uri;
            }
        }

        String fullMessage = getString(R.string.listening_to, message);

        return fullMessage;
    }

    @Override
    public void onClick(View view)
    {
        // Play hands the activity playlist to the service and starts at its current index, or 0
        // without a playlist. Prev and next go to the service only while it holds this list;
        // otherwise they move the playlist's current index and redraw.
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            i.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
            startService(i);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (viewId == R.id.pause)
        {
            if (audioService == null)
                return;

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
            if (audioService == null)
                return;

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                // Move the selection to the previous item in the playlist.

                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                // Move the selection to the next item in the playlist.

                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu item exists.
     */
    private void showRefreshAction()
    {
        // expandActionView shows the refresh item's action view; without the item, the request
        // waits for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }

        startProgressWhenReady = true;
    }

    /**
     * Stops the refresh progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Updates the playback controls depending on whether the audio service
     * is playing the current playlist.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up every time because onStop clears the field. When the service
        // holds this list and has a track loaded, the bar's maximum is the duration and its
        // progress the position, and a listener lets the user seek; otherwise everything resets to
        // 0:00 and the list redraws.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            progressBar.setEnabled(true);

            if (audioService.isTrackLoaded())
            {
                // Example: a duration of 185000 and a position of 62000 put the bar at 62000 out
                // of 185000, with both labels formatted by TimeFormatter.
                progressBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title is shown yet or it shows
                // the no-track text, so an error message stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int positionMs = audioService.getCurrentPosition();
                if (positionMs != -1)
                {
                    progressBar.setProgress(positionMs);
                    setCurrentTime(TimeFormatter.format(positionMs));
                }
                else
                {
                    progressBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int durationMs = audioService.getDuration();
                if (durationMs != -1)
                    setTotalTime(TimeFormatter.format(durationMs));
                else
                    setTotalTime("0:00");

                // Update the seek bar every second while playing.

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressRunnable, 1000L);
            }
            else
            {
                progressBar.setProgress(0);
            }

            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while the service holds this list, so
                    // progress set by code does not feed back into seekTo.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
            return;
        }

        // The service is not playing this playlist.

        progressBar.setEnabled(false);
        progressBar.setProgress(0);

        setPlayPauseVisible(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        // A status text restored after rotation stays until the service and the playlist are known.
        if (statusText == null || (audioService != null && playlist != null))
            setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Asks the playlist manager to load the playlist file.
     * @param maxAgeMillis  the maximum age of the playlist file
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // maxAgeMillis goes to the manager unchanged; the answer arrives as a broadcast handled by
        // PlaylistManagerReceiver.
        Intent i = new Intent("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.action.LOAD", null,
                this, Audio600824_PlaylistManager.class);

        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600824_playlist.json");
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Asks the playlist manager to save the current playlist to its file.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.quavenor.kuwaitia.aghani.Audio600824.PlaylistManager.action.SAVE", null,
                this, Audio600824_PlaylistManager.class);
        i.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600824_playlist.json");
        // The playlist is placed in the manager's static holder before the SAVE request, so the
        // service writes this object.
        Audio600824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows the pause button while playing the current playlist, else the play button.
     *
     * @param isPlaying indicates whether the player is playing or not
     */
    private void setPlayPauseVisible(boolean isPlaying)
    {
        // A playing service still shows the play button when it holds another playlist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the total duration of the playing track.
     * @param totalTime the duration, formatted for display
     */
    private void setTotalTime(String totalTime)
    {
        // This view and the current-time view are cached on first lookup; when the layout lacks
        // them, these setters do nothing.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Sets the elapsed time of the playing track.
     * @param currentTime the elapsed time, formatted for display
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Sets the status text shown as track title.
     * @param title the text to show
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored even without a view, so it is saved in the bundle and compared with
        // the no-track text elsewhere.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /** Updates the shuffle indicator for the given shuffle mode.
     *
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Shuffle on changes only the tint, to iconColor; the off and default cases also reset the
        // drawable and use indicatorColor.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle == null)
            return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Updates the repeat indicator for the given repeat mode.
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one drawable in iconColor; ALL_TRACKS uses the plain
        // drawable in iconColor; OFF uses the plain drawable in indicatorColor.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null)
            return;

        switch (repeatMode)
        {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Displays a brief Toast. An empty message is not shown.
     * @param message notification text
     */
    private void showToast(String message)
    {
        // One Toast object is reused, so quick taps replace its text instead of queuing several
        // toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stops the blinking of the current time and makes it visible.
     */
    private void stopBlinking()
    {
        // The time view is made visible again, since a stop between ticks could leave it hidden.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the track info dialog for the given item and fetch result.
     * @param item the track
     * @param result the fetched metadata
     */
    void showTrackInfo(final AudioItem item, final FetchResult result)
    {
        // Clearing infoTask and pendingItem first means a later cancel or save sees no fetch in
        // progress. The dialog work is posted to mainHandler, which was created on the main
        // thread, so it runs there whatever thread calls this.
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed and the strings set, and the scroll is reset,
                    // before showDialog(2) calls onPrepareDialog, which needs showingTrackInfo
                    // set.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Checks whether the given stream differs from the one that last returned invalid HTML.
     * @param uri the stream URI
     * @return true if the URI is not null and not the last bad one
     */
    private boolean isNewUrl(String uri)
    {
        // Example: with lastBadUrl null, any non-null URI counts as new.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Checks whether a cache file exists.
     * @param activity the activity whose cache service resolves the path
     * @param fileName the track URI whose cached file is looked up
     * @return true if the cache file exists
     */
    private static boolean isCacheFileExists(Audio600824 activity, String fileName)
    {
        // Resolves the cached file path through the cache service; a missing service or an empty
        // uri counts as no file. CacheSyncTask calls this from its background thread.
        return activity.audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(activity.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Stores the track information shown in the track info dialog.
     * @param item the track
     * @param result the fetched metadata, or null
     */
    private void setTrackInfo(AudioItem item, FetchResult result)
    {
        // Stream lines are added only for a non-empty result; FetchResult.empty() is compared by
        // reference. Example: item title "T" and song title "S" give "T", two line separators,
        // then "S".
        if (result != null && result != FetchResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Five lines: online state, current and unique listeners, peak, maximum and bitrate. A
            // status of 0 shows offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets the progress bar and the current time.
     */
    private void resetProgress()
    {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Takes over the current track and player state of the service playlist and
     * hands the given playlist to the service.
     * @param newPlaylist the playlist that replaces the current one
     */
    private void reconcilePlaylistWithService(Playlist newPlaylist)
    {
        // With no service playlist, the new list is simply set on the service. If the service
        // holds an unrelated list, the method returns without touching it. Otherwise the service's
        // index is kept when it still matches the service's current item, or the item is searched
        // in the new list by item and then by uri. Example: index 3 no longer matches and the item
        // sits at 5 in the new list, so 5 is used; if it is not found, -1 leaves the index
        // unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkIntegrity();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Both the identical and the same-playlist cases take the service's player state
                // before the list is handed to the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
