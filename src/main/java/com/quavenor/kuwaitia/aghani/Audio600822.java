/*
 * Screen that shows one fixed playlist of audio tracks, either built directly from resource arrays
 * or loaded and expanded through Audio600822_PlaylistManager, and drives playback through a bound
 * AudioService. Data comes back mostly as local broadcasts: the playlist receiver swaps in a new
 * Playlist and calls syncPlaylist and refreshList, while the audio receiver and positionUpdater
 * keep the controls in step with the service. A second bound service, AudioCacheService, holds
 * per-track cache state that CacheSyncTask reconciles off the main thread. Services are bound and
 * receivers registered in onStart and released in onStop, so every service field may be null and
 * each action checks it first.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player controls and the adapter's listener for
 * row taps and long presses, so every user action on this screen arrives in this class.
 */
public class Audio600822 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextListener
{
	private static boolean s_prefsLoaded = true;

	@Override
	protected boolean isParentReachable()
	{
		// The static ParentChecker is shared by all instances, so each class name's lookup is
		// cached across recreations; the names come from getParentClassNamesArray below.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio600822_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Delivers all four receivers registered in onStart; it is obtained in onCreate, which always
	 * runs before onStart, so it is set whenever a receiver is registered or unregistered.
	 */
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means no source was chosen, and onCreate replaces it with the default source.
	 */
	int sourceId = -1;
	/**
	 * Replaced wholesale when the manager broadcasts a loaded or expanded list and, on service
	 * connection, by the service's own instance of the same list; null until one of these or the
	 * direct resource build in onCreate has run.
	 */
	private Playlist playlist;
	private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	/**
	 * True when the track list has to go through the manager (load, expand, save) instead of being
	 * built directly from resources; it decides which path onCreate, onRestart and onStop take,
	 * and it is saved with the instance state.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
	 * onPrepareDialog run on the UI thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate calls setContentView and installs the toolbar, so every findViewById
		// below already sees the inflated layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

			setToolbarTitle(R.string.Audio600822_activity_title);			
			// The controls layout is inflated into this stub here; the button, seek bar and time
			// lookups that follow all depend on it being present.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			
		        if (stub != null)
		        {
	        	stub.setLayoutResource(R.layout.music_controls);
		          stub.setInflatedId(View.NO_ID); // NO_ID since it won't be inflated.
		          View inflated = stub.inflate();
		          
		          if (inflated == null)
		          {
		        	  	stub.setVisibility(View.GONE);
		          }
		        }					

			// The field is null on a fresh instance, so this lookup normally runs;
			// updatePlayPauseButtons repeats the same lazy lookup later if it is still null.
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setOnClickListener(this);
			}
			ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
			if (prevButton != null)
				prevButton.setOnClickListener(this);
			ImageButton nextButton = (ImageButton)findViewById(R.id.next);
			if (nextButton != null)
				nextButton.setOnClickListener(this);
			ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null)
				shuffleButton.setOnClickListener(this);
			ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
			if (repeatButton != null)
				repeatButton.setOnClickListener(this);
			
			// The layout must contain R.id.recycler: the result is used right away without a null
			// check, and playTrack and the receivers later read its adapter directly.
			recycler = (RecyclerView)findViewById(R.id.recycler);
	    	recycler.setHasFixedSize(true);
	    	layoutManager = new LinearLayoutManager(this);
	    	recycler.setLayoutManager(layoutManager);

		if (sourceId == -1)
		{
			sourceId = SourceNames.getDefaultSourceId(this);
		}

		boolean gettingTrackInfo;

		// Restore state information
		if (savedInstanceState != null)
		{
			// NB: Check restoration of track info dialog first, since some variables will be set whether or not the
			// dialog is showing.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Managed dialogs are shown again by the framework after recreation, and
			// onPrepareDialog fills the track info dialog only while this flag is true, so it must
			// be restored before that happens.
			showingTrackInfo = gettingTrackInfo;

			// The last url whose fetch failed survives recreation, so isNewUrl keeps skipping it
			// after a rotation.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a track info fetch was interrupted. Setting
			// `gettingTrackInfo` makes the playlist load below use a max age of 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// The scroll key is written only when the dialog's scroll view existed at save time,
			// so the default 0 covers every other case and the text then opens at its top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null)
			{
				// Puts the last status or error text back on the title line; refreshPlayerUi later
				// decides whether it stays or is replaced by the service's text.
				setTitleText(mStatusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// A recreated screen has used its launch request already.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested. The index is consumed once, by refreshList or by
			// the service connection, whichever first has both a playlist and a service.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no second request is started. Its
		// result arrives through the playlist receiver registered in onStart.
		if (!Audio600822_PlaylistManager.isLoadingOrExpanding(this))
		{
			// First check the copy of the playlist infrastructure that's inside the app package to see if it's expandable

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600822_track_types, R.array.Audio600822_track_files);
			if (playlistExpandable)
			{
				// The refresh menu action is offered only for expandable playlists;
				// onCreateOptionsMenu reads this flag to keep or remove it.
				mNeedRefreshAction = true;
				
				// A max age of 0 forces a fresh load while track info is shown or being fetched.
				// Otherwise the stored copy is accepted for a day: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms. That product fits in an int, so it does not overflow before being
				// widened to long.
				long threshhold = 0;
				
				if (!showingTrackInfo && !gettingTrackInfo)
				{
					threshhold = 24 * 60 * 60 * 1000;
				}
				
				// The answer comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// through the receiver registered in onStart, which either swaps in the list or
				// starts an expansion.
				loadPlaylist(threshhold);
			}
			else
			{
				// A playlist that doesn't need expansion is built directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The same path is set in expandPlaylist, so both ways of building this list give
				// it the same path.
				expander.path = "Audio600822/playlist_1041838_889852_600822";
				
				// The builder returned by fromResources is the one kept, because the fields set
				// below must go on the object whose build() is called.
				expander = expander.fromResources(
					this, R.array.Audio600822_track_files,
					R.array.Audio600822_track_titles,
					R.array.Audio600822_track_descriptions,
					R.array.Audio600822_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the stored preferences, so the list starts with the user's last
				// shuffle and repeat choices rather than any default.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();

				// Runs before onStart binds the service, so on a first create audioService is
				// still null here and any requested auto-play waits for onServiceConnected.
				refreshList();
			}
		}
		else
		{
			// After recreation the restored `playlistExpandable` and `mNeedRefreshAction` are
			// kept. They are recomputed only on a first launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio600822_track_types, R.array.Audio600822_track_files);
				mNeedRefreshAction = playlistExpandable;
			}
			// Restarts the spinner for an expansion that is still running from before the activity
			// was recreated.
			if (Audio600822_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyColors to take the accent from the toolbar theme; onToolbarSwatchReady may
		// later call it again with an explicit colour.
		applyColors(-1);
	}

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private android.view.MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean mNeedRefreshAction;
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int lastRotation = -1;
	/**
	 * A sound request waiting for a permission or settings answer: the type code and the list row.
	 * Both are -1 when nothing waits, and every way out of the request flow sets them back to -1.
	 */
	private int mPendingRequest = -1;
	private int mPendingIndex = -1;
	private boolean retaining;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

	/**
	 * -1 means take the accent colour from the toolbar theme. Any other value is used directly.
	 * The inactive colour is derived from the accent and is used for shuffle and repeat until
	 * their indicators are updated.
	 */
	private void applyColors(final int color)
	{
		   if (color == -1)
		   {
		       final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		       // A zero resource id means the theme defines no toolbar theme, and the accent
		       // colour keeps its previous value.
		       if (toolbarTheme != 0)
		       {
		           accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, toolbarTheme));
		       }
		   }
		   else
		   {
		       accentColor = color;
		   }		

			// With no toolbar theme this stays equal to the accent, so active and inactive
			// indicators then look the same.
			inactiveColor = accentColor;

			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
			}

			// Play, pause, prev, next, the title and both time labels take the accent; only the
			// shuffle and repeat indicators take the inactive colour.
			ImageView icon = (ImageView)findViewById(R.id.play);
			if (icon != null)
				icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			icon = (ImageView)findViewById(R.id.pause);
			if (icon != null)
				icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);	
			
			TextView titleText = (TextView)findViewById(R.id.track_title);
			if(titleText!=null)
				titleText.setTextColor(accentColor);
			
			TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
			if(timeCurrentText!=null)
				timeCurrentText.setTextColor(accentColor);  
			
			icon = (ImageView)findViewById(R.id.prev);
			if (icon != null)		
				icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			icon = (ImageView) findViewById(R.id.next);
			if (icon != null)		
				icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			
			ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);	
		  	if(shuffleButton!=null)
		  		shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		  	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);		
		  	if(repeatButton!=null)
		  		repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);  

		   	TextView totalText = (TextView)findViewById(R.id.time_total);
		   	if(totalText!=null)
		   		totalText.setTextColor(accentColor); 	
	}

	/**
	 * A background of -1 leaves the controls strip colour unchanged. `primaryColor` is passed on,
	 * so -1 there also falls back to the theme accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
	{  
		if(backgroundColor!=-1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlscolorstrip = (LinearLayout)findViewById(R.id.music_controls);
			if (controlscolorstrip != null)
				controlscolorstrip.setBackgroundColor(toolbarColor);
		}
		applyColors(primaryColor);
	} 	

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Guards against binding twice when onStart runs again before the first connection
		// callback.
		if (!bound && !binding)
		{
			binding = true;
			// The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent audioServiceIntent = new Intent("com.quavenor.kuwaitia.aghani.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The return value of bindService is kept, so a bind that could not be made leaves
		// cacheBinding false and the next onStart tries again.
		if (!cacheBinding)
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered here and unregistered and nulled in onStop, so each is
		// registered at most once per start/stop cycle. LocalBroadcastManager delivers only
		// broadcasts sent inside this process.
		if (audioReceiver == null)
		{
			// One receiver handles all five service actions and branches on the action string in
			// onReceive.
			IntentFilter filter = new IntentFilter("com.quavenor.kuwaitia.aghani.broadcast.STATE_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavenor.kuwaitia.aghani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Only these five actions under the Audio600822 PlaylistManager prefix are received;
			// broadcasts under any other prefix never reach this receiver.
			IntentFilter filter = new IntentFilter("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.STATUS_CHANGE");
			// Each short name becomes a full action under the AudioCache broadcast prefix; for
			// example DELETED becomes com.quavenor.kuwaitia.aghani.AudioCache.broadcast.DELETED.
			for (String action : new String[] { "DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR" })
				filter.addAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast." + action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// On a first start the service has not connected yet, so the controls first show the
		// no-track state; onServiceConnected refreshes them again once the service is known.
		refreshPlayerUi();
	}

	private boolean canShare = true;

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is reloaded. An expanded status triggers another expansion.
		// A saved status loads the file if it is at most a day old (86,400,000 ms).
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio600822_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// The expansion shows the refresh spinner, and its result arrives as
				// PLAYLIST_EXPANDED through the playlist receiver.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// A saved playlist can be loaded again
				long threshhold = 86400000;

				loadPlaylist(threshhold);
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

		// Stores the list position and current track each time the screen leaves the foreground,
		// so refreshList can scroll back to the same row later.
		savePosition();

		retaining = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// No save is started while the manager is saving or expanding. An expansion saves on its
		// own once it finishes.
		if (playlistExpandable)
		{
			if (!Audio600822_PlaylistManager.isSavingOrExpanding(this))
			{
				// Hands the current list to the manager to be written to
				// Audio600822_playlist.json.
				savePlaylist();
			}
		}
		
		// Cancelled with interruption, since the task reads fields of this activity and its
		// services.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// `binding` is reset together with `bound`, so the next onStart binds again. A bind still
		// waiting for its connection is let go as well.
		if (bound || binding)
		{
			unbindService(playerConnection);
			bound = false;
			binding = false;
		}
		if (cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBinding = cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these views forces them to be looked up again. A null title view also makes
		// refreshPlayerUi fetch the now-playing text again.
		mTrackTitle = null;
		mSeekBar = null;
		// Also clears startProgressWhenReady, so a spinner request made before the menu existed is
		// dropped.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			// Cancelling with interruption stops a running metadata read; nulling the fields keeps
			// the progress dialog's cancel listener from acting on that task again.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Only the reference is dropped; the binding itself was released in onStop.
		audioService = null;
		stopBlink();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The framework's part, including managed dialogs, is saved first; the fields below let
		// onCreate and onPrepareDialog rebuild the track info dialog's content and resume an
		// interrupted read.
		super.onSaveInstanceState(savedInstanceState);

		// The item is stored only while a fetch is pending. On restore, its presence is what marks
		// the fetch as interrupted.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info before putting it
		// into the bundle
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);

		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);

		savedInstanceState.putString("TrackInfoYear", trackInfoYear);

		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * The manager takes a bare builder as its current playlist, plus resource array ids. After
	 * expanding it also saves the list, because SAVE_AFTER_EXPANDING is true.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio600822_PlaylistManager.class);

		// The builder gets only path, modes and owner; the track arrays reach the manager solely
		// as resource ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio600822/playlist_1041838_889852_600822";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager takes its input from a static slot that savePlaylist writes as well, so it
		// must be set before startService and holds whatever was written last.
		Audio600822_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600822_track_files);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600822_track_titles);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600822_track_descriptions);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600822_track_types);
		// This file name must match the one used by loadPlaylist, savePlaylist and the autoplay
		// load intent, or the files drift apart.
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600822_playlist.json");
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Either answer the receiver handles, PLAYLIST_EXPANDED or an ERROR with status
		// ERROR_EXPANDING, stops the spinner started next.
		startService(intent);

		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Called from onCreate and from the playlist receiver; without the list view nothing is
		// done, so neither the adapter, the cache sync nor auto-play is touched.
		if (recycler == null)
		{
			return;
		}
		
		if(recycler.getAdapter()==null)
		{
        // The activity is passed as context, row click listener and context menu listener; later
        // calls keep this adapter and only swap in the new playlist.
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600822));	
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Every new playlist asks for a cache sync, which does nothing until the cache service is
		// bound; cacheConnection asks again once it is.
		syncCache();

		// Restores the first fully visible row written by savePosition. 0 means the top of the
		// list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play never interrupts the service while it plays or holds this same playlist
		// paused. It starts only from a stopped service, or from a paused one on another playlist.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayIndex);
				}
				// The request is cleared even when playback was not started, so a later refresh
				// cannot start it unexpectedly.
				autoPlayIndex = -1;
			}
			else if (autoPlayPending)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int position)
	{	
		// A negative position is ignored, so -1 never reaches setCurrentIndex or playTrack.
		if (position < 0)
		{
			return;
		}
			
		playTrack(position);
	}

	/**
	 * Makes index the current track, hands the whole playlist to the service and sends a play
	 * intent carrying that index. The adapter must hold an item at the index, or nothing is sent,
	 * although the playlist's current index has already been set by then.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		AudioItem item = null;
		PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
		if (adapter != null)
			item = adapter.getItem(index);
		if (item == null)
			return;

		if (audioService != null)
		{
			
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			// The intent uses the bound service's own play action and its runtime class, so the
			// request goes to the very service this screen talks to.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", index);
			startService(intent);			

			// Dropping the cached title view makes refreshPlayerUi take the now-playing text from
			// the service again.
			mTrackTitle = null;

			// If no connection has been delivered yet, the play intent is reused to bind, and
			// onServiceConnected refreshes the controls when it arrives.
			if (!bound)
			{
				binding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * These preferences hold the shuffle and repeat modes. They are separate from
	 * `getPreferences(Context.MODE_PRIVATE)`, which holds the list position.
	 */
	private static final String PREFS_NAME = "com.quavenor.kuwaitia.aghani.AudioActivity";
	/**
	 * Keys under which the enum constant names are stored; getShuffleMode and getRepeatMode read
	 * them back with valueOf, so stored values must stay valid constant names.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Opened by a fixed name, so every instance of this screen shares the same shuffle and repeat
	 * settings.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the activity's playlist, the indicator and the stored
	 * preference, in that order. A null or empty message shows no toast, which is how the options
	 * menu sets the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffle applies even without a playlist. The mode is still sent to the service's list, shown
	 * on the indicator and stored for later instances.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffling happens on every switch to SHUFFLE, even when shuffle was already on,
				// so choosing it again from the menu draws a new order.
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			// The service's list is shuffled separately only when it does not share its order with
			// the activity's list. Otherwise the shared order would be shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.sharesOrderWith(playlist)))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save the shuffle mode in the preferences, for subsequent instances
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The stored preference wins over both the playlist's and the service's mode, so the user's
	 * last choice applies to every list this screen loads.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			// `valueOf` never returns null: it throws for a stored string that is not a constant
			// name. Renaming a `RepeatMode` constant therefore breaks reading older stored values.
			// The fallback below runs only when no preferences object is returned.
			repeat = Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Same order as getRepeatMode: the stored preference, and only without a preferences object
	 * the playlist, the service or SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences pref = getPrefs();

		if (pref != null)
		{
			// Same rule as for repeat mode: the stored string must be the name of a `ShuffleMode`
			// constant, and a missing key reads as SEQUENTIAL.
			shuffle = Playlist.ShuffleMode.valueOf(pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffle;
	}

	/**
	 * Writes the first fully visible row and, when a playlist exists, its player state name and
	 * current index. Nothing is written before onCreate has created the layout manager.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{      
			// -1 (NO_POSITION) is returned when no row is fully visible, for example on an empty
			// list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean showShareAction = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. Removing it also clears
		// `refreshItem`, so the spinner calls become no-ops.
		if (mNeedRefreshAction)
		{
			// The item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
			// collapse its action view later.
			refreshItem = menu.findItem(R.id.refresh);

			// A spinner asked for before the menu existed, for example by expandPlaylist during
			// onCreate or by a restored state, starts now.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument hook in AndromoActivity returns true, so the menu is always
		// displayed.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current modes each time the menu opens, since
		// the modes can also change through the indicator buttons.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any mode not listed below check the off entry.
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Repeat entries act only when a playlist exists; shuffle entries act even without one but
		// leave handled false, so after being applied they also reach the base class.
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.goto_current_track:
			{
				// Scrolls only when the service is on this same playlist and has a current track;
				// an offset of 0 puts that row at the top of the list.
				if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() >= 0)
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Text comes first from the service's now-playing text, ignoring the no-track
				// placeholder, with a shareable uri appended after a space. Without a loaded track
				// it comes from the activity's current item. If both are empty, the source name is
				// used.
				String text = "";

				if (audioService != null && audioService.isTrackLoaded())
				{
					String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder is compared as its localized string, so it never
					// ends up in shared text.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// nowPlayingText already wraps its text in the listening_to string.
						text = nowPlayingText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					// An empty text here also covers a service with a loaded track but no usable
					// title and no shareable uri.
					text = getString(R.string.listening_to, SourceNames.getName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The position is saved first, so refreshList scrolls back to it once the expanded
				// list replaces the current one.
				savePosition();

				expandPlaylist();

				handled = true;
				break;
			}
		}

		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks only that the service and the activity hold the same playlist, not the current track
	 * or whether anything is playing.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean isCurrent = false;

		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				isCurrent = true;
			}
		}

		return isCurrent;
	}

	/**
	 * The group id encodes the action: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
	 * track info, 11-19 cache and playback. The item id carries the list position, which onContextItemSelected reads back
	 * with getItemId.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position adds nothing to the menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are offered only on devices with telephony. setAsSound checks this again
			// in case the menu state is stale.
			if (canSetRingtone && hasPhoneHardware())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			if (item != null)
			{
				// Streams are never offered caching here, whatever isCacheable reports.
				boolean cacheable = item.isCacheable() && !item.type.isStream();
				// A row is current only when the service holds this same playlist and that row is
				// its current index; current rows get Play, Pause and Stop, other rows Play now.
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (cacheable)
				{
					menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_cache);
					// Stop caching calls the bound service directly and has no intent path, so it
					// is offered only while the service is bound.
					if (cacheService != null)
						menu.add(13, position, 0, R.string.audio_context_menu_stop_caching);
				}
				// Groups 14 and 15 both lead to playTrack; only the label differs, Play for the
				// current row and Play now for the others.
				menu.add(current ? 14 : 15, position, 0, current ? R.string.audio_context_menu_play : R.string.audio_context_menu_play_now);
				if (current)
				{
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Reset position is offered for the current track, or for any cacheable track
				// whose saved progress the bound cache service can clear.
				if (current || (cacheable && cacheService != null))
					menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
				if (cacheable)
					menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			}
		}
	} 

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();

		// An item id of -1 cannot be a list position, so such items go to the base class.
		if (itemIndex != RecyclerView.NO_POSITION)
		{
			switch (menuItem.getGroupId())
			{
				// Ringtone
				case 1:
				{
					// Each sound entry first needs the system write-settings permission; without
					// it the user is sent to the settings screen, and onActivityResult continues
					// the same request on return.
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							requestSoundSetting(1, itemIndex);
						}
						else
						{
							requestWriteSettings(1, itemIndex);
						}
					}
					break;
				}
				
				// Track info
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							pendingItem = item;
							// Only the progress dialog is shown here. The actual fetch starts in
							// onPrepareDialog, so re-showing the dialog after recreation restarts
							// the fetch from the restored `pendingItem`.
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}
				// Alarm sound
				case 3:
				{
					if (canSetAlarm)
					{
						if (canWriteSettings())
						{
							requestSoundSetting(3, itemIndex);
						}
						else
						{
							requestWriteSettings(3, itemIndex);
						}
					}
					break;
				}
				// Notification sound
				case 2:
				{
					if (canSetNotification)
					{
						if (canWriteSettings())
						{
							requestSoundSetting(2, itemIndex);
						}
						else
						{
							requestWriteSettings(2, itemIndex);
						}
					}
					break;
				}				
				// Share
				case 4:
				{
					Intent intent = null;
					if (canShare)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
								String subject = nowPlayingText(item);

								if (subject.length() == 0)
								{
									subject = getString(R.string.listening_to, SourceNames.getName(this, sourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, subject);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				// Start caching and play when ready
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							// Cache-and-play applies only to cacheable, non-stream items; any
							// other item is ignored without a message.
							if (item.isCacheable())
							{
								if (!item.type.isStream())
								{
									// Each PendingIntent gets its own request code. Android treats
									// PendingIntents with the same code and an equal intent as
									// one, which would merge autoplay requests for different
									// tracks.
									int id = RequestCodes.next();
									Playlist ownerList = playlist;
									String name = item.title;
									Intent autoplay = new Intent("com.quavenor.kuwaitia.aghani.audio.action.PLAY", null, this, AudioService.class);
									autoplay.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", itemIndex);
									autoplay.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
									if (ownerList != null)
										autoplay.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_ID", ownerList.id);
									autoplay.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_MANAGER_PREFIX", Audio600822_PlaylistManager.getActionPrefix());
									if (name != null && !name.isEmpty())
									{
										autoplay.putExtra("com.quavenor.kuwaitia.aghani.extra.TITLE", name);
									}
									// The load PendingIntent also gets its own request code, for
									// the same reason as the autoplay one.
									Intent load = Audio600822_PlaylistManager.createLoadIntent(this, "Audio600822_playlist.json");
									// The autoplay intent carries a load intent for the playlist
									// file, so the service can reload the list if it has not got
									// this playlist.
									autoplay.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
									
									PendingIntent autoplayIntent = PendingIntent.getService(this, id, autoplay, 0);

									if (autoplayIntent != null)
									{
										// Uses the bound cache service directly when available.
										// Otherwise the download is queued through an explicit
										// start intent.
										if (cacheService != null)
										{
											cacheService.startDownload(item.uri, false, true, autoplayIntent);
										}
										else
										{
											Intent queueItem = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											queueItem.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", item.uri);
											queueItem.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY", true);
											queueItem.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY_INTENT", autoplayIntent);
											startService(queueItem);
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}
				// Queue for caching
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							if (item.isCacheable())
							{
								if (!item.type.isStream())
								{
									// Same two paths as cache-and-play, but with no autoplay
									// intent and with AUTOPLAY set to false in the queued intent.
									if (cacheService != null)
									{
										cacheService.downloadFile(item.uri);
									}
									else
									{
										Intent queueItem = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										queueItem.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", item.uri);
										queueItem.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY", false);
										startService(queueItem);
									}
								}
							}
						}
					}
					break;
				}
				// Stop caching
				case 13:
				{
					// Needs the bound cache service; without it this choice does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				// Delete cached file
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							// Deletion works without a binding too, by sending a DELETE intent to
							// the cache service.
							if (cacheService != null)
							{
								cacheService.deleteCached(item.uri);
							}
							else
							{
								Intent deleteItem = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteItem.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", item.uri);
								startService(deleteItem);
							}
						}
					}
					break;
				}
				// Seek to beginning
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean needs_restart = false;

                        // For the track the service is on now, playback seeks to 0 and the cached
                        // progress is reset. For any other track, only the cached progress is
                        // reset, and only when the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
                            		audioService.resumePosition = 0;
                            		audioService.setAutoResume(false);
                            		audioService.seekTo(0);
                            
                            		if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
							}

							needs_restart = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
								needs_restart = true;
							}
						}

						// notifyDataSetChanged redraws every row, so the reset track's row shows
						// its new state.
						if (needs_restart)
						{
							final RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter!=null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Pause
				case 16:
				{
					// Pause and stop act only when the chosen row is the current track of the
					// service's same playlist. Other rows are ignored.
					boolean playingThis = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemIndex))
							{
								playingThis = true;
							}
						}
					}

					if (playingThis)
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Stop
				case 17:
				{
					boolean playingThis = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemIndex))
							{
								playingThis = true;
							}
						}
					}

					if (playingThis)
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}				
				
				// Play
				case 14:
				{
					playTrack(itemIndex);
					
					break;
				}
				case 15:
				{    
					playTrack(itemIndex);
					break;
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}

		// Every handled group reports the item as consumed, including groups whose checks failed
		// and that did nothing.
		return true;
	}

	/**
	 * `ringtoneType` uses the same codes as the context menu groups: 1 ringtone, 2 notification, 3
	 * alarm. It also serves as the permission request code, which onRequestPermissionsResult maps
	 * back to a sound type.
	 */
	private void requestSoundSetting(int ringtoneType, int itemIndex)
	{
		// The target is stored first, because the answer arrives later in a callback that has only
		// a request code.
		mPendingRequest = ringtoneType;
		mPendingIndex = itemIndex;

		// Storage permission is checked next; with it already granted the sound is set at once and
		// the pending values are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation should be shown, a dialog gives the reason
			// first, and only its OK button requests the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Any button other than OK clears the pending type and row, so a request
						// the user turned down cannot be resumed later.
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								mPendingRequest = -1;
								mPendingIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored request type as the request code, so the result
								// maps to the same sound type.
								ActivityCompat.requestPermissions(Audio600822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRequest);
								break;
							}
							default:
							{
								mPendingRequest = -1;
								mPendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						mPendingRequest = -1;
						mPendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio600822.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			switch(ringtoneType)
			{
				case 1:
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			// Cleared after a direct set, so a later permission or settings result cannot reuse an
			// old index.
			mPendingRequest = -1;
			mPendingIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument; the
		// cancel listener handles the dialog being cancelled, such as with the back key.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The index comes from the stored pending fields, not from the result. Both fields are reset
	 * on every path, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty result array, which the system can deliver when the request is
				// interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(mPendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Codes other than 1, 2 and 3 are not sound requests of this screen and go to the
				// base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		mPendingRequest = -1;
		mPendingIndex = -1;
	}
	
	/**
	 * Opens the system write-settings screen. onActivityResult picks the flow up again using
	 * request code 50.
	 */
	private void requestWriteSettings(int ringtoneType, int itemIndex)
	{
		// Stored first, because onActivityResult receives only request code 50 and must know which
		// sound type and row to continue with.
		mPendingRequest = ringtoneType;
		mPendingIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						mPendingRequest = -1;
						mPendingIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's package, or the settings screen
						// opens for the wrong app.
						intent.setData(Uri.parse("package:com.quavenor.kuwaitia.aghani"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						mPendingRequest = -1;
						mPendingIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				mPendingRequest = -1;
				mPendingIndex = -1;
			}
		});
	}

	/**
	 * `Settings.System.canWrite` exists only from API 23. Earlier versions are treated as always
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * True while the track info dialog is open; set just before showDialog, cleared by its OK
	 * button and by cancel, and saved with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Clears the task and pending item before posting, so a cancel arriving after this point finds
	 * no task. The dialog work is posted to the handler, which runs on the thread that created the
	 * activity.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult result)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);

					if (result != null)
					{
						// This is an identity comparison: only the exact object returned by
						// `empty()` counts as no result.
						if (result != FetchResult.empty())
						{
							final String newLine = System.getProperty("line.separator");

							// For example, item title "Radio" and song title "Tune" give "Radio",
							// two line separators, then "Tune".
							if (result.getSongTitle().length() > 0)
							{
								trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}

							// A non-zero status is shown as online. The listener and bitrate lines
							// come only from a non-empty result.
							trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, result.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// This path never fills artist, album or year, so values from an earlier item
					// are blanked.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Package-visible and volatile, so a url recorded on another thread is seen by isNewUrl on the
	 * UI thread.
	 */
	volatile String lastBadUrl;

	/**
	 * A null url is never new. While nothing has been recorded, every non-null url is new.
	 */
	private boolean isNewUrl(String url)
	{
		// For example, once a fetch of url A has failed and been recorded, A is not new while any
		// other non-null url B is.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * These ids are passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	static final int DIALOG_PROGRESS = 3;
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Inflated in onCreateDialog and kept, so onPrepareDialog and onSaveInstanceState can reach
	 * its text fields and scroll view.
	 */
	private View trackInfoView;
	/**
	 * The running metadata read, if any; it is cleared by showTrackInfo, by the progress dialog's
	 * cancel and in onDestroy, so a non-null value means a read may still deliver.
	 */
	InfoTask infoTask;
	/**
	 * The item whose details are being read; set before the progress dialog is shown, because
	 * onPrepareDialog starts the read from it, and saved so an interrupted read restarts.
	 */
	AudioItem pendingItem;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Inflated with no parent because the dialog owns the view; a managed dialog is
				// created once and reused, so this view lives until removeDialog drops the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both dismissing and cancelling clear the flag, so a closed dialog is not
				// restored after recreation.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The cancel acts only while a task exists. A task that has already finished has
				// cleared `infoTask` itself.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface di)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time the dialog is shown, including when the framework restores it, so the
		// content is always rebuilt from the trackInfo fields.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text are shown together only for a non-empty
				// value; otherwise all three are GONE so no empty heading remains. Album, year,
				// stream status and description follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					// The saved scroll position is applied only on this path, when there is
					// description text; with no description trackInfoScrollY is not used.
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the layout has been done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// For streams, metadata is fetched only for a uri other than the last one recorded
				// as bad. A recorded uri goes straight to an empty result.
				if (item.type.isStream())
				{
					if (isNewUrl(item.uri))
					{
						// pendingItem stays set while the read runs, so a save during it stores
						// the item and the read starts again after recreation.
						pendingItem = item;
						MediaFetcher task = new MediaFetcher(new Audio600822_FetchListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// showTrackInfo treats FetchResult.empty() like no result, so the dialog shows
					// only title and description.
					showTrackInfo(item, FetchResult.empty());
					return;
				}

				pendingItem = item;
				// Non-stream items share one callback, whether the read comes from an asset or
				// from a file.
				TrackInfoCallback callback = new Audio600822_TrackInfoLoadedCallback(this, item);

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						// Asset paths are relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" give "music/a.mp3". An empty or null folder uses
						// the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException for an asset that does not exist, and also for
						// one stored compressed in the package.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							// The fallback is posted rather than run here, so the dialog changes
							// happen after this callback has returned.
							handler.post(new Audio600822_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// Items that are neither streams nor assets are read by FileInfoTask from the
				// item's uri.
				FileInfoTask task = new FileInfoTask(callback);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, such as after a cancel, the progress dialog is removed after
			// this callback returns rather than during it.
			if (handler != null)
			{
				handler.post(new Audio600822_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// The permission is checked again rather than trusting `resultCode`. If it is now
			// granted, the same flow continues and may still ask for storage permission.
			case 50:
			{
				if (canWriteSettings())
				{
					// Both stored values must still be set; a request cleared by a dialog answer
					// in the meantime is not resumed.
					if (mPendingRequest != -1 && mPendingIndex != -1)
					{
						requestSoundSetting(mPendingRequest, mPendingIndex);
					}
				}
				else
				{
					mPendingRequest = -1;
					mPendingIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes telephony when TelephonyManager is unavailable. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneHardware()
	{
		boolean hasPhoneHardware = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhoneHardware = false;
			}
		}
		return hasPhoneHardware;
	}

	/**
	 * Requires mounted external storage, a valid index and a non-stream item. Ringtones also need
	 * telephony. The item, its folder and the type go to SetRingtoneService.
	 */
	private void setAsSound(int pendingIndex, int pendingType)
	{
		// Without mounted external storage nothing is attempted, and the toast names the requested
		// type, for example ringtone.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(pendingIndex))
				{
					item = playlist.getItem(pendingIndex);
				}

				if (item != null)
				{
					boolean streamingAudio = item.type.isStream();
					if (streamingAudio)
					{
						String message = getString(R.string.unable_to_set_live_stream, getTypeName(pendingType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneHardware() && pendingType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service reports back through RINGTONE_SET or ERROR broadcasts,
							// which onStart registers SetRingtoneReceiver for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_TYPE", pendingType);
							startService(intent);
						}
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
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(pendingType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types passed by setAsSound. Any other value throws.
	 */
	private String getTypeName(int type)
	{
		String text = "";

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				text = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				text = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				text = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return text;
	}

	/**
	 * Builds "title (album, artist, year)" using only the parts present. For example, title
	 * "Song", album "Album" and artist "Band" give "Song (Album, Band)". A shareable uri follows
	 * after a space. An item without a title yields its uri alone. The result is always passed
	 * through the listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			boolean hasAlbum = false;
			boolean hasArtist = false;
			boolean hasYear = false;

			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				hasAlbum = (album != null && album.length() > 0);

				String artist = item.artist;
				hasArtist = (artist != null && artist.length() > 0);

				String year = item.year;
				hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					// With an album present, artist and year follow it; for example title "Song",
					// album "A" and year "1990" give "Song (A, 1990)".
					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", ";
							title += artist;
						}

						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasArtist)
					{
						// Without an album the artist leads; for example artist "Band" and year
						// "1990" give "Song (Band, 1990)".
						title += artist;

						if (hasYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				nowPlaying = title;

				// hasShareableUri is checked only on the titled path; an untitled item uses its
				// uri whether it is shareable or not.
				if (item.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Play, pause and stop act only while the service is bound; before the connection
			// arrives a press does nothing.
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Every press hands the activity's playlist to the service and plays its current
					// track: a paused track resumes, and with no current track (-1) the first one
					// starts. Without a playlist, track index 0 is requested.
					audioService.setPlaylist(playlist);                  
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{    
				
				boolean isPlayingTrack = isServicePlayingPlaylist();

				// While the service plays this playlist, previous and next go to the service.
				// Otherwise they only move the activity's selection and redraw the list, without
				// playing anything.
				if (isPlayingTrack)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				 
				boolean isPlayingTrack = isServicePlayingPlaylist();
				
				if (isPlayingTrack)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the stored mode, not the playlist's, so it works before any
				// playlist exists.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}			
	}

	/**
	 * Before the menu exists, `refreshItem` is null. The request is then remembered in
	 * `startProgressWhenReady`, which onCreateOptionsMenu honours and the saved state carries
	 * across recreation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}		
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag also cancels a request still waiting for the menu to be created.
		startProgressWhenReady = false;
	}

	/**
	 * Looked up again by refreshPlayerUi and resetSeekBar and nulled in onStop; positionUpdater
	 * and the position broadcast skip their work while it is null.
	 */
	private SeekBar mSeekBar;

	private void refreshPlayerUi()
	{   
		// Looked up fresh on every call; if the layout has no seek bar, nothing else here runs.
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);

		if (mSeekBar != null)
		{
			// The controls are reset and disabled unless the service holds this playlist. A status
			// text restored after rotation stays until both the service and the playlist are known.
			if (audioService == null || !isServicePlayingPlaylist())
			{
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");

				if (mStatusText == null || (audioService != null && playlist != null))
					setTitleText(getString(R.string.no_track));
				stopBlink();

				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// From here on the service holds this playlist, so the bar may be dragged.
				mSeekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					// The bar's range is the service's duration, in the same unit that
					// TimeFormatter.format receives for both time labels.
					mSeekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service only when no title view is cached,
					// no status is stored, or it still shows the no-track text. Otherwise an error
					// or status message already shown is kept.
					if (mTrackTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
					{
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position is known, and the bar then shows 0:00.
					if (position != -1)
					{
						mSeekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotal(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying())
					{
						// The position updater runs again every 1000 ms while the service reports
						// playing, and stops rescheduling itself once playback halts.
						mSeekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					mSeekBar.setProgress(0);
				}

				// A new listener is set on each refresh and replaces the previous one, so only one
				// is ever active.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service holds this playlist.
						// The time label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isServicePlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				final boolean playing = audioService.isPlaying();

				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * `maxAge` is in milliseconds and sets how old the stored file may be for the manager to
	 * accept it.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager answers by broadcast, not by return value; PlaylistManagerReceiver handles
		// the loaded, not-loaded and error outcomes.
		Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.action.LOAD", null, this, Audio600822_PlaylistManager.class);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600822_playlist.json");
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.action.SAVE", null, this, Audio600822_PlaylistManager.class);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600822_playlist.json");
		// The playlist is passed through the manager's static slot, which must be set before the
		// SAVE request is started.
		Audio600822_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Set only by onServiceConnected and nulled in onDestroy; every use checks it, directly or
	 * through isServicePlayingPlaylist, since the bind may still be pending.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until a disconnect or onStop.
	 */
	private boolean bound = false;
	private boolean binding = false;
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private AudioCacheService cacheService;
	/**
	 * cacheBinding records a bind call that was accepted, cacheBound a delivered connection;
	 * onStop unbinds on cacheBinding alone.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Until this runs, `audioService` is null and every player action in this class is
		// silently skipped. `binding` stays true until onStop, which keeps onStart from binding
		// twice.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder holding a reference to the service object, so the
			// activity calls the service's methods directly.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			bound = true;
			// Refreshes first, so the controls reflect the service before the playlist hand-over
			// below.
			refreshPlayerUi();

			if (audioService != null)
			{
				if (isServicePlayingPlaylist())
				{
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Paused)
					{
						// A paused service on this playlist makes the current-time label blink.
						startBlink();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty copy of this same playlist, the
					// activity adopts the service's instance, so index and state are shared rather
					// than duplicated. If the service holds an empty list or none, it is given the
					// activity's list. A different non-empty playlist in the service is left
					// alone.
					if (audioPlaylist != null && audioPlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(audioPlaylist))
						{
						 playlist = audioPlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);							
							PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
							if (adapter != null)
								adapter.setPlaylist(audioPlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					}

					// Auto-play runs here only when refreshList could not run it earlier because
					// the service was not yet bound. Both markers are cleared so the track starts
					// only once.
					if (autoPlayIndex >= 0)
					{
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Redraws shuffle and repeat from the stored preferences now that the service is
			// known.
			updateIndicators();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			bound = false;
		}
	};
	
	private AudioCacheInterface m_cacheInterface;
	
	/**
	 * Once connected, the cache service is pointed at the shared cache file and this playlist's
	 * own cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio600822_cache.dat");
			// Syncing is asked for here because a playlist set before the binding skipped its sync
			// in refreshList.
			syncCache();
		}		

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			m_cacheInterface = null;
		}
	};

	/**
	 * Looked up lazily by their setters; mTrackTitle is also nulled in onStop and playTrack to
	 * force a fresh title lookup.
	 */
	private TextView timeTotal;
	private TextView timeCurrent;
	private TextView mTrackTitle;
	private ImageButton pauseButton;
	/**
	 * While paused, this flips the current-time label between visible and invisible on each tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrent != null)
			{
				if (blinkOn)
				{
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				// The first tick hides the label, because blinkOn starts false.
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	/**
	 * Polls the service once a second while it plays; a post that runs after onStop finds mSeekBar
	 * null and does not reschedule.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (mSeekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					mSeekBar.setProgress(position);

					setTimeCurrent(TimeFormatter.format(position));
				}
				else
				{
					mSeekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying())
				{
					mSeekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{   
		boolean trackSelected = playing && isServicePlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (trackSelected)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (trackSelected)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current image and only recolours it with the accent; every other mode
	 * resets the image and uses the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{   
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			switch (mode)
			{ 
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);					
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one image; OFF and ALL_TRACKS share the plain repeat image and
	 * differ only in colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{    
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);					
					break;
				}
				case ONE_TRACK:
				{					
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);					
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both modes come from the stored preferences, so the indicators show the user's choices even
	 * before a playlist loads.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A single Toast is reused, so rapid toggles replace the message instead of queueing several.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both time setters look their view up once and then reuse it; without the view they do
	 * nothing.
	 */
	private void setTimeTotal(String text)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null)
		{
			timeTotal.setText(text);
		}
	}

	private void setTimeCurrent(String text)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null)
		{
			timeCurrent.setText(text);
		}
	}

	/**
	 * The text is stored even when no title view exists, because it is saved in the bundle and
	 * compared against the no-track text elsewhere.
	 */
	private void setTitleText(String text)
	{
		mStatusText = text;
		if (mTrackTitle == null)
		{
			mTrackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (mTrackTitle != null)
		{
			mTrackTitle.setText(text);
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Once the time view has been looked up, it is forced visible, so blinking never ends with it
	 * hidden.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (timeCurrent != null)
				timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops: the bar and the current-time label both go back to zero.
	 */
	private void resetSeekBar()
	{
		if (mSeekBar == null)
		{
			mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (mSeekBar != null)
		{
			mSeekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Mirrors the service's state, position, now-playing text and error broadcasts on the controls
	 * of this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
		    String action = intent.getAction();

			// Every service broadcast is ignored unless the service holds this activity's
			// playlist, so playback of another playlist never changes this screen.
			boolean indicating = isServicePlayingPlaylist();

			if (!indicating)
			{
				return;
			}

			if ("com.quavenor.kuwaitia.aghani.broadcast.STATE_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.STATE");
				intent.getIntExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);

				// `valueOf` throws on a null or unknown name, so the STATE extra must be the exact
				// name of a `PlayerState` constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
				switch (state)
				{
					// Preparing counts as playing for the buttons, and the bar and time restart
					// from zero for the new track.
					case Preparing:
					{
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (mSeekBar != null)
						{
							mSeekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					}
					case Playing:
					{
						// refreshPlayerUi also restarts the once-a-second position updater while
						// the service reports playing.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						// Leaves the no-track text in place. Any other title is blanked when
						// playback stops.
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					}
					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.quavenor.kuwaitia.aghani.broadcast.POSITION_CHANGED".equals(action))
			{
				if (mSeekBar != null)
				{
					// A missing position extra reads as 0.
					int seekPos = intent.getIntExtra("com.quavenor.kuwaitia.aghani.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(seekPos);
					setTimeCurrent(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.quavenor.kuwaitia.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.NOW_PLAYING_TEXT");
				if (extra == null || extra.length() == 0)
				{
					// An empty or missing text falls back to the no-track text, which
					// refreshPlayerUi and the Stopped branch treat as a placeholder.
					extra = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					// Once the service has stopped, a non-empty text is replaced by an empty title
					// rather than shown, unless the title already shows the no-track text.
					if (audioService.getState() == AudioService.PlayerState.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
					{
						extra = "";
					}
				}
				setTitleText(extra);
			}
			else if ("com.quavenor.kuwaitia.aghani.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.quavenor.kuwaitia.aghani.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (extra != null)
				{
					setTitleText(extra);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.quavenor.kuwaitia.aghani.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Package-visible fields holding the track info dialog's content; onPrepareDialog reads them
	 * and onSaveInstanceState stores them, so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The last text passed to setTitleText, null until the first call; compared with the no-track
	 * text to decide whether a title may be overwritten.
	 */
	private String mStatusText;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Takes the manager's results: a loaded or expanded list replaces the activity's playlist, a
	 * failed load starts an expansion, and errors are sorted by status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be computed before `playlist` is replaced below. It compares the
				// service's list with the old playlist. It is true only when a service exists and
				// either has no playlist or holds the same playlist as this activity, so
				// `audioService` is non-null wherever `syncList` is used.
				boolean syncList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// Repeat and shuffle are read before the swap so that the freshly loaded playlist
				// carries the modes the user last chose, not whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list over through its static slot, not the intent; a null
				// slot leaves the current playlist in place.
				Playlist newPlaylist = Audio600822_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Lines up the new list's current index and player state with the service
					// before the list view is refreshed.
					syncPlaylist(Audio600822.this, playlist);

					refreshList();

					updateIndicators();

					// Writes the loaded playlist straight back through the manager, so the stored
					// copy reflects the repeat and shuffle modes applied above.
					savePlaylist();

					if (syncList)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlayerUi();
					
					// Same blink rule as on service connection: a paused service holding this list
					// makes the time label blink.
					if (audioService != null)
					{
						if (isServicePlayingPlaylist())
						{
							AudioService.PlayerState state = audioService.getState();
							if (state == AudioService.PlayerState.Paused)
							{
								startBlink();
							}
						}
					}
				}
			}
			else if ("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded from storage is rebuilt by expanding it from
				// the resource arrays.
				expandPlaylist();
			}
			
			else if ("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same rule as for a loaded playlist: decide whether the service may be re-pointed
				// while `playlist` still refers to the previous list.
				boolean syncList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio600822_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(Audio600822.this, playlist);

					refreshList();
					updateIndicators();
					if (syncList)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The refresh spinner is stopped even if the manager had no playlist to hand over,
				// so a failed expansion never leaves it spinning.
				stopRefreshAnimation();
			}
			else if ("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{	
			}
			else if ("com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing STATUS extra means the error is ignored.
				String extra = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS");
				if (extra != null)
				{
					// `valueOf` throws for a null or unknown name, so the STATUS extra must be the
					// exact name of a `PlaylistStatus` constant.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);

					// Only an expansion error has a spinner to stop. Save and load errors return
					// without touching the UI.
					switch (status)
					{
						case ERROR_SAVING:
						{
							return;
						}
						case ERROR_LOADING:
						{
							return;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only LOADED asks for a cache sync; every cache broadcast, LOADED included, redraws
			// the list so the rows show current download states.
			if ("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				syncCache();
			if (recycler != null && recycler.getAdapter() != null)
				recycler.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * At most one CacheSyncTask runs: a new one starts only when none exists or the previous has
	 * FINISHED, and a request made during a running sync is dropped, not queued.
	 */
	private void syncCache()
	{
		if (playlist != null && cacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			cacheSyncTask = new CacheSyncTask();
			// The task reads this activity's fields from its background thread through this
			// reference.
			cacheSyncTask.audio = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * `audio` must be set before execute, since doInBackground dereferences it. Cancellation is
	 * checked before each track, and a cancelled run skips the list refresh in onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio600822 audio;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Becomes true whenever a cache entry changes, so onPostExecute redraws the list only
			// when needed.
			boolean updateUi = false;

			if (audio.playlist != null && audio.cacheService != null)
			{
				// Both settings are read once per run, so a change during the loop applies only to
				// the next sync.
				boolean cache = CachePreferences.isCachingEnabled();
				boolean autoQueue = ConnectionCheck.isConnected();

				if (audio.audioService != null)
				{
					boolean serviceListIsCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// `AudioItem.empty()` stands in when the service plays another list, so no
					// item is treated as current.
					AudioItem currentItem = serviceListIsCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = audio.playlist.size();
					for (int position = 0; position < trackCount; position++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = audio.playlist.getItem(position);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;

						// A track is current only if the service holds this list and its current
						// item matches this entry.
						boolean isCurrentTrack = serviceListIsCurrent && item.matches(currentItem);
						// Entries not marked in the cache skip the download and state corrections
						// below, but the current track is still marked afterwards.
						boolean isInCache = audio.cacheService.getItemMarked(uri);

						if (isInCache)
						{
							CacheItem cacheItem = audio.cacheService.getItem(uri);

							// An item flagged as downloaded loses the flag when caching is off,
							// when it has no file name, or when its file no longer exists.
							if (cacheItem.downloaded)
							{
								boolean needsFixing = !cache;

								if (!needsFixing)
								{
									if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cachedAudio = new File(audio.cacheService.getPath(uri));
										if (!cachedAudio.exists())
										{
											needsFixing = true;
										}
									}
									else
									{
										needsFixing = true;
									}
								}

								if (needsFixing)
								{
									audio.cacheService.setItemFlag(uri, false);
									updateUi = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
							{
								// An entry in DOWNLOADED state without the flag gets the flag if
								// caching is on and its file exists, and is reset to NONE
								// otherwise; either way the list is redrawn.
								boolean needsFixing = !cache;

								if (!needsFixing)
								{
									if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cachedAudio = new File(audio.cacheService.getPath(uri));
										if (!cachedAudio.exists())
										{
											needsFixing = true;
										}
									}
									else
									{
										needsFixing = true;
									}
								}

								if (needsFixing)
								{
									audio.cacheService.setItemState(uri, CacheItem.Status.NONE);
								}
								else
								{
									audio.cacheService.setItemFlag(uri, true);
								}
								updateUi = true;
							}

							CacheItem.Status cacheState = cacheItem.state;

							// With a connection, queued entries are started again; streams and
							// non-cacheable items stay queued.
							if (autoQueue && cacheState == CacheItem.Status.QUEUED)
							{
								if (item.isCacheable())
								{
									if (!item.type.isStream())
									{
										audio.cacheService.downloadFile(item.uri);
									}
								}
							}
							else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
							{
								// A playing or streaming mark on any entry other than the
								// service's current track is stale and becomes STOPPED.
								if (!serviceListIsCurrent || !isCurrentTrack)
								{
									audio.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
									updateUi = true;
								}
							}
						}

						// The current track is marked STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused; a stopped service leaves its mark as it
						// was.
						if (serviceListIsCurrent && isCurrentTrack)
						{
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
								}
								else
								{
									audio.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
								}
								updateUi = true;
							}
							else if (audio.audioService.isPaused())
							{
								audio.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
								updateUi = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the downloaded flags and states are checked;
					// playing marks are not touched and nothing is queued.
					int trackCount = audio.playlist.size();
					for (int ix = 0; ix < trackCount; ix++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = audio.playlist.getItem(ix);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;

						boolean isInCache = audio.cacheService.getItemMarked(uri);

						if (isInCache)
						{
							CacheItem cacheItem = audio.cacheService.getItem(uri);

							if (cacheItem.downloaded)
							{
								boolean needsFixing = !cache;

								if (!needsFixing)
								{
									if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cachedAudio = new File(audio.cacheService.getPath(uri));
										if (!cachedAudio.exists())
										{
											needsFixing = true;
										}
									}
									else
									{
										needsFixing = true;
									}
								}

								if (needsFixing)
								{
									audio.cacheService.setItemFlag(uri, false);
									updateUi = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
							{
								boolean needsFixing = !cache;

								if (!needsFixing)
								{
									if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cachedAudio = new File(audio.cacheService.getPath(uri));
										if (!cachedAudio.exists())
										{
											needsFixing = true;
										}
									}
									else
									{
										needsFixing = true;
									}
								}

								if (needsFixing)
								{
									audio.cacheService.setItemState(uri, CacheItem.Status.NONE);
								}
								else
								{
									audio.cacheService.setItemFlag(uri, true);
								}
								updateUi = true;
							}
						}
					}
				}
			}

			// Boxed as a Boolean for the raw AsyncTask result type; onPostExecute unboxes it.
			return new Boolean(updateUi);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			boolean updateUi = (Boolean)result;

			if (!isCancelled())
			{
				if (updateUi)
				{
					if (audio.recycler != null)
					{
						final RecyclerView.Adapter adapter = audio.recycler.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
				}
			}

			return;
		}
	}

	/**
	 * Hands `syncTo` to the service and, where it can, keeps the service's current track. If the
	 * service has no playlist yet, `syncTo` is handed over without any index matching. If the
	 * service holds a different playlist that is neither identical to this activity's playlist nor
	 * the same playlist as `syncTo`, the method returns early and the service keeps its own list.
	 */
	private static void syncPlaylist(Audio600822 player, Playlist syncTo)
	{
		if (player.audioService != null && syncTo != null)
		{
			Playlist original = player.audioService.getPlaylist();

			if (original != null)
			{
				Playlist.checkIntegrity();

				// When the service's list is the very playlist this activity holds, the index
				// matching is skipped and only the player state is copied.
				if (!original.isIdenticalTo(player.playlist))
				{
					if (!original.isSamePlaylist(syncTo))
					{
						return;
					}

					// The service playlist's own index is kept only if the item at that index is
					// still the service's current item. Otherwise the current item is looked up in
					// `syncTo`, first as an item and then by its uri. If both lookups give -1,
					// `syncTo` keeps whatever index it already had.
					int currentTrack = original.getCurrentIndex();
					// For example, if the service's index is 4 but its current item now sits at
					// position 6 in syncTo, the item lookup gives 6.
					if (currentTrack == -1 || !AudioItem.sameTrack(original.getItem(currentTrack), player.audioService.getCurrentItem()))
					{
						currentTrack = -1;
						AudioItem track = player.audioService.getCurrentItem();
						if (track != null)
						{
							currentTrack = syncTo.indexOf(track);
							if (currentTrack == -1)
							{
								currentTrack = syncTo.indexOf(track.uri);
							}
						}
					}

					if (syncTo.isValidIndex(currentTrack))
					{
						syncTo.setCurrentIndex(currentTrack);
					}
				}

				// The player state is copied whenever the service has a playlist, even when the
				// early identity checks are skipped, so the list shows the service's real state.
				syncTo.playerState = player.audioService.getState();
			}

			// Every path that reaches here hands syncTo to the service, even when no index was
			// matched, and clears its resume position.
			player.audioService.setPlaylist(syncTo);
			player.audioService.resumePosition = 0;    
		}
	}
}
