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

import com.quavenor.kuwaitia.aghani.Playlist.RepeatMode;
import com.quavenor.kuwaitia.aghani.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio600809 extends AndromoActivity
		implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextListener {

	private static boolean retainDefault = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 until it is resolved in onCreate.
	 */
	int listeningColor = -1;
	// Background color of the player controls, taken from the toolbar swatch.
	private int toolbarSwatchColor;
	// The text currently shown on the status text box.
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheInterface cacheHelper;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private Audio600809.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The item whose track info is being fetched.
	AudioItem pendingItem;
	InfoTask infoTask;
	// A live stream's info is only fetched when its URL differs from this one.
	volatile String lastBadUrl;
	// Flag specifying if the playlist can be expanded when refreshing.
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	// Color of the player control texts and icons.
	private int toolbarTextColor = 0xdfffffff;
	// Color of the shuffle and repeat indicators when they are off.
	private int iconTint = 0xdfffffff;
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheInterface unusedHelperPlaceholder_removed;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	// The display rotation when the activity was created.
	private int lastRotation = -1;
	/**
	 * -1 means no track was requested; set from the AutoPlayTrack extra.
	 */
	private int autoPlayIndex = -1;
	// Player controls.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// Helper to bind to AudioService.
	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef, whose get() can return null; every
			// use below checks audioService first.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// Reconnecting to a paused player restarts the blinking clock.
			if (audioService != null && isServicePlayingPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// If the service is playing the same playlist we have, use the service's object.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// resumePosition 0 with auto resume off means the hand-over itself starts
					// nothing. Playback starts only through playTrack or the play button.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's object means later index, shuffle and repeat changes
					// made here act on what the service plays. The adapter is pointed at the same
					// object.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A request to play the item at a given index.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshed here as well because getShuffleMode and getRepeatMode can fall back on the
			// service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old object until
			// onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			// setCacheFile is called before loadAndMerge; keep that order.
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio600809_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// cacheService itself is not cleared; only cacheBound tells whether it is connected.
			cacheHelper = null;
		}
	};
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggle the visibility of the current time.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// blinkVisible holds the visibility for the next tick, so each tick flips the
				// clock between shown and hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service is playing; after that it
			// stays idle until refreshPlayerUi posts it again.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position; the clock then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}

		}
	};

	/**
	 * Gets a value specifying if the activity can go to a parent activity.
	 *
	 * @return <b>true</b> if the activity can go to a parent activity; otherwise, <b>false</b>.
	 */
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Gets a value specifying if this is a detail activity.
	 *
	 * @return <b>true</b> if this is a detail activity; otherwise, <b>false</b>.
	 */
	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets the name of the activity type for analytics.
	 *
	 * @return The type of the activity for analytics.
	 */
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Gets the title of the activity for analytics.
	 *
	 * @return The title of the activity.
	 */
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600809_activity_title);
	}

	/**
	 * Gets a value specifying if the activity should have a toolbar.
	 *
	 * @return true to enable the toolbar; otherwise, false.
	 */
	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Gets a value specifying if the activity handles the window color itself.
	 *
	 * @return false to let the AndromoActivity class handle it.
	 */
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets the content view.
	 */
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// This local shadows the field. It is also forced true when a track info request was
		// saved, which makes the playlist load below use a maximum age of zero.
		boolean showingTrackInfo = false;
		// The call to super should be first.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the toolbar title.
		setToolbarTitle(R.string.Audio600809_activity_title);
		// Inflate the player view stub.
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.music_controls);
			v.setInflatedId(android.view.View.NO_ID);
			View inflated = v.inflate();
			if (inflated == null) {
				// Didn't inflate the layout. Hide the empty view stub.
				v.setVisibility(View.GONE);
			}
		}
		// Get player control buttons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Set up the track listing.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (this.listeningColor == -1) {
			this.listeningColor = SourceNames.getDefaultSourceId(this);
		}
		/* Initialize data from last saved state. */
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// The most recent info request.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			// The loaded info, if any.
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Decide what to play, if anything.
		Intent intent = getIntent();
		// A recreated screen has used its launch request already.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the playlist is being loaded or expanded, do not overwrite it.
		if (!Audio600809_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio600809_track_types, R.array.Audio600809_track_files);
			if (this.playlistExpandable) {
				// Load the saved playlist; the refresh action is enabled for expandable playlists.
				this.needRefresh = true;
				// Maximum age in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day.
				long maxAge = 0;
				if (this.showingTrackInfo || showingTrackInfo) {
					// Track info is showing or pending: use a maximum age of zero.
					maxAge = 0;
				} else {
					// Otherwise, use a maximum age of 24 hours.
					maxAge = 86400000;
				}
				loadPlaylist(maxAge);
			} else {
				// Create a playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path and the owner class name are the same as in expandPlaylist, so both builds
				// describe the same playlist.
				expander.path = "Audio600809/playlist_1041838_889852_600809";
				expander = expander.fromResources(this, R.array.Audio600809_track_files, R.array.Audio600809_track_titles, R.array.Audio600809_track_descriptions, R.array.Audio600809_track_types);
				// Set the playlist properties like shuffle mode.
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				// There is no need to save the playlist built from resources.
				refreshList();
			}
		} else {
			// The playlist is being loaded or expanded in the service. Wait for it to finish.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio600809_track_types, R.array.Audio600809_track_files);
				// On recreation, needRefresh keeps the value restored from the bundle.
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio600809_PlaylistManager.isExpanding(this)) {
				// Before the menu exists this only sets startProgressWhenReady;
				// onCreateOptionsMenu starts the spinner later.
				startRefreshSpinner();
			}
		}
		// Set the volume control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Attach the content ad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		// Store the initial rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// Initialize the player control colors to the default.
		// A toolbar color swatch, if available, will be applied in onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * Sets the colors of the player control texts and icons.
	 *
	 * @param color The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(int color) {
		// -1 and opaque white are the same int, so opaque white can never be applied as a literal
		// color: it always means the theme's contrast color. If the theme attribute resolves to 0,
		// the previous color stays.
		if (color == 0xffffffff) {
			// Take the text color from the toolbar theme.
			final int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeContext(this, id));
			}
		} else {
			toolbarTextColor = color;
		}
		iconTint = toolbarTextColor;
		// Blend the icon tint with the toolbar theme.
		int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, id), toolbarTextColor);
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * Invoked when the toolbar color swatch is ready.
	 *
	 * @param swatchColor    The swatch color, or -1 if there is none.
	 * @param swatchTextHint The text color to use for the player controls.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int swatchTextHint) {
		// -1 means no swatch, so the background stays as it is. The text hint is still applied,
		// and a hint of -1 falls back on the theme.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(swatchTextHint);
	}

	@Override protected void onStart() {
		super.onStart();
		IntentFilter filter;
		// Get player preferences.
		playerType = PodcastPreferences.getPlayerType(this);
		// Start and bind to the service.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.quavenor.kuwaitia.aghani.audio.action.START", null, this, AudioService.class);
			// Player type 0, the same value sent with the play intents from this activity.
			serviceIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service as well.
		if (!cacheBinding) {
			cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register for broadcasts from the AudioService.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.quavenor.kuwaitia.aghani.broadcast.STATE_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavenor.kuwaitia.aghani.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		// Register for broadcasts from the ringtone service.
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavenor.kuwaitia.aghani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Register for broadcasts from the playlist manager.
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Register for broadcasts from the cache service.
		if (cacheReceiver == null) {
			filter = new IntentFilter("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.STATUS_CHANGE");
			for (String action : new String[]{"DOWNLOADING", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
				filter.addAction("com.quavenor.kuwaitia.aghani.AudioCache.broadcast." + action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Update the player UI.
		refreshPlayerUi();
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are rechecked. With EXPANDED the playlist is expanded again;
		// with SAVED the file is reloaded only when it is older than 86400000 ms, one day.
		if (playlistExpandable) {
			AdManager.refresh();
			// Check the status of the playlist manager.
			PlaylistStatus status = Audio600809_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load playlist if over 24 hours old.
				loadPlaylist(86400000);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onPause() {
		super.onPause();
		// The scroll position and player state are written on every pause, before onStop.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void onStop() {
		super.onStop();
		// Save the playlist unless the playlist manager is saving or expanding it.
		if (playlistExpandable) {
			if (!Audio600809_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The sync task reads this activity's fields from a background thread, so it is cancelled
		// before the service is unbound and the views are released.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the service, also while still binding, and unregister the receivers.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBinding) {
			unbindService(cacheConnection);
			cacheBinding = cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Release references to the player UI.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		// Release the service reference.
		audioService = null;
		stopTrackBlink();
		super.onDestroy();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		// The call to the superclass method must come first.
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending; onCreate treats its presence as track info being
		// shown.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the scroll position of the info page.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// Save the fetched info.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to expand the tracks from resources and save them as
	 * Audio600809_playlist.json, the same file that loadPlaylist and savePlaylist use. The
	 * skeleton is handed over through setCurrentPlaylist before the service starts, and the result
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600809_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio600809/playlist_1041838_889852_600809";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio600809_PlaylistManager.setCurrentPlaylist(expander.build());
		// Expand the playlist and save it to a JSON file.
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600809_track_files);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600809_track_titles);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600809_track_descriptions);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600809_track_types);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600809_playlist.json");
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshSpinner();
	}

	/**
	 * Refreshes the playlist adapter based on the current playlist field.
	 */
	private void refreshList() {
		// Does nothing before the RecyclerView has been found.
		if (recyclerView == null) {
			return;
		}
		// Update the playlist adapter.
		if (recyclerView.getAdapter() == null) {
			int layout;
			layout = R.layout.audio_list_row_audio600809;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layout);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();
		// Restore the scroll position.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// listIndex is written by savePlaybackState, and is 0 when never saved.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// Play the requested track if the service is stopped, or paused on a different playlist.
			if (autoPlayIndex >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// This reads as stopped || (paused && !samePlaylist), because && binds tighter. A
				// service paused on this same playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				// Cleared even when nothing was played, so the request is used only once.
				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// Without a pending request autoPlayPending is already false, so nothing is left
				// to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override public final void onTrackSelected(int i) {
		// Ignore invalid track indexes.
		if (i < 0) {
			return;
		}
		playTrack(i);
	}

	/**
	 * Moves the playlist's current index even when the adapter has no item at that position.
	 * Playback starts only for an existing item with a connected service.
	 */
	private void playTrack(int i) {
		// Set the current position in the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		// Do not start playing the track if it's invalid.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(i) : null);
		if (item != null) {
			// Start playing the selected item.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				// The service playlist is set just before, so the index in the intent refers to
				// it.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", i);
				startService(intent);
				// A null view makes the next refreshPlayerUi look the title view up and rewrite
				// the title.
				trackTitleView = null;
				// If the bind was lost, bind again with the play intent; onServiceConnected then
				// refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Gets the preferences that store the shuffle and repeat modes.
	 *
	 * @return The preferences.
	 */
	private SharedPreferences getPrefs() {
		// One file name shared by every activity that uses it, so shuffle and repeat modes are
		// shared, unlike getPreferences, which is private to each activity.
		SharedPreferences prefs = getSharedPreferences("com.quavenor.kuwaitia.aghani.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service, the playlist, the icon and the preferences, in that order.
	 * commit writes synchronously on the calling thread. A null toast shows nothing: the options
	 * menu passes null, while the indicator button passes text.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		// Tell the service to set the repeat mode to the new value.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// Update the current playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update the button.
		updateRepeatIcon(mode);
		// Store the mode in the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null) {
			this.showToast(toast);
		}
	}

	private void setShuffleMode(ShuffleMode mode, String toast) {
		// Update the current playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Update the service playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The local playlist has just been shuffled. The service's playlist is
					// shuffled separately only when it does not share that play order, so it is
					// not shuffled a second time.
					if (!servicePlaylist.sharesOrderWith(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the button.
		updateShuffleIcon(mode);
		// Store the mode in the preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null) {
			showToast(toast);
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		// Get the mode from preferences, if it's set.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// With OFF as the default, getString never returns null here, so the fallback below
			// runs only when prefs is null. valueOf throws IllegalArgumentException for a stored
			// name that is not a RepeatMode constant.
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			// Get the mode from the current playlist.
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				// Otherwise, get it from the service.
				mode = audioService.getRepeatMode();
			} else {
				// Finally, fall back on OFF.
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		// Get the mode from preferences, if it's set.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// As in getRepeatMode: the fallback runs only when prefs is null, and an unknown
			// stored name makes valueOf throw.
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			// Get the mode from the current playlist or from the service, if one is available.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// Finally, fall back on SEQUENTIAL.
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		// Save the list scroll position and the player state for the next run.
		if (layoutManager != null) {
			// NO_POSITION, for an empty list or no fully visible row, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					// Player state and track are written only when there is a playlist; listIndex
					// is written either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Commit the settings changes.
					editor.commit();
				}
			}
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			// refreshItem is kept so that startRefreshSpinner and stopRefreshSpinner can reach it.
			// A spinner requested before the menu existed is started now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			// A null refreshItem makes startRefreshSpinner defer through startProgressWhenReady.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle mode radio button as needed.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the on item.
				int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Set the repeat mode radio button as needed.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				// OFF, and any mode not listed below, keeps repeat_mode_off checked.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Call the superclass method.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scroll to the current row when the service plays this list; otherwise nothing plays here.
				if (isServicePlayingPlaylist() && (audioService.getCurrentItem() != null)) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes count as handled only when there is a playlist; otherwise the
				// item goes to the superclass.
				if (playlist != null) {
					String toast = null;
					setRepeatMode(RepeatMode.OFF, toast);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					String toast = null;
					setRepeatMode(RepeatMode.ONE_TRACK, toast);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					String toast = null;
					setRepeatMode(RepeatMode.ALL_TRACKS, toast);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items are applied but not marked handled, so the superclass result
				// is returned for them.
				String toast = null;
				setShuffleMode(ShuffleMode.SHUFFLE, toast);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Save information about the current position before fetching the playlist.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent;
				String shareMessage = "";
				// The share text is the service's now playing text plus the item URL. Without a
				// service track it is built from the local current item, and as a last resort from
				// the default source name.
				if ((audioService != null) && audioService.isTrackLoaded()) {
					String text = audioService.getNowPlayingText();
					// The no_track text is never shared.
					if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, text);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = buildShareText(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, SourceNames.getName(this, listeningColor));
				}
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private boolean isServicePlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id selects the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
	 * track info) and the item id carries the track index; onContextItemSelected reads both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int i) {
		if (playlist == null || !playlist.isValidIndex(i)) {
			return;
		}
		AudioItem item = playlist.getItem(i);
		// A null item still gets the sound and share entries, under a generic header.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, i, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// Add a menu item to set the ringtone on devices with telephony.
			if (canSetRingtone()) {
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, i, 0, R.string.audio_context_menu_share);
		}
		// Cache and playback entries; the item id carries the track index here as well.
		boolean cacheable = (item != null) && item.isCacheable() && !item.type.isStream();
		boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
		if (cacheable) {
			menu.add(11, i, 0, R.string.audio_context_menu_cache_and_play);
			menu.add(12, i, 0, R.string.audio_context_menu_cache);
			if (cacheService != null) {
				menu.add(13, i, 0, R.string.audio_context_menu_stop_caching);
			}
		}
		if (current) {
			menu.add(14, i, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(15, i, 0, R.string.audio_context_menu_play_now);
		}
		if (current) {
			menu.add(16, i, 0, R.string.audio_context_menu_pause);
			menu.add(17, i, 0, R.string.audio_context_menu_stop);
		}
		if (current || (cacheable && (cacheService != null))) {
			menu.add(18, i, 0, R.string.audio_context_menu_reset_position);
		}
		if (cacheable) {
			menu.add(19, i, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 is never a track index, so such items are passed on unhandled.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
				// Set as ringtone.
				if (!ringtoneEnabled) {
					break;
				}
				// Permission to write settings is asked first. The storage step follows from
				// onActivityResult once it is granted.
				if (canWriteSettings()) {
					// Check if we have permission to write to external storage.
					requestStoragePermission(1, itemId);
				} else {
					// Ask the user to allow changes to system settings.
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				// Set as notification sound.
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				// Set as alarm sound.
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				Intent shareIntent;
				// Share selected item.
				if (!shareEnabled) {
					break;
				}
				shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String shareMessage = buildShareText(audioItem);
						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to, SourceNames.getName(this, listeningColor));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			case 6:
				// Show track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isStream();
						// The fetch itself starts in onPrepareDialog for dialog 3, which reads
						// pendingItem.
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the selected item to cache and play it when the download is done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Only streams that are not live can be downloaded; other items are
						// ignored.
						if (audioItem.isCacheable() && !audioItem.type.isStream()) {
							// Two separate request codes are used. With flags 0, getService
							// returns an existing PendingIntent for an equal intent with the same
							// code and keeps its old extras, so each download gets fresh codes for
							// its play and load intents.
							final int requestCode = RequestCodes.next();
							String notificationText = audioItem.title;
							Intent playIntent = new Intent("com.quavenor.kuwaitia.aghani.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_ID", playlist.id);
							}
							String prefix = Audio600809_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if ((notificationText != null) && (!notificationText.isEmpty())) {
								playIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.TITLE", notificationText);
							}
							Intent playlistIntent = Audio600809_PlaylistManager.createLoadIntent(this, "Audio600809_playlist.json");
							playIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound it is called directly; otherwise
								// the same request goes out as a DOWNLOAD intent.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Start downloading the selected item to cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancel a pending download.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				// Start playing immediately.
				playTrack(itemId);
				break;
			case 15:
				playTrack(itemId);
				break;
			case 16:
				// Pause the track.
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// Acts only when this playlist is the service's and isCurrentIndex holds for
					// the chosen item.
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				// Stop the track.
				if (audioService != null && playlist != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				// Reset the saved position.
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist != null) {
						// For the playing item the player also seeks to 0. For any other item only
						// the stored progress is cleared, and only when a cache service is bound.
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								final String url = playlist.getItemUri(itemId);
								cacheService.setItemProgress(url, 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							if ((playlist != null) && (cacheService != null)) {
								final String url = playlist.getItemUri(itemId);
								cacheService.setItemProgress(url, 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
				break;
			case 19:
				// Delete the item's file from the cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						final String url = audioItem.uri;
						if (cacheService != null) {
							cacheService.deleteCached(url);
						} else {
							Intent cacheIntent = new Intent("com.quavenor.kuwaitia.aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.quavenor.kuwaitia.aghani.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * -1 means no permission request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Requests the permission to write to external storage, and sets the sound
	 * right away if it is already granted.
	 */
	private void requestStoragePermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingRequestArg = itemId;
		boolean writeStorageAllowed = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
		if (writeStorageAllowed) {
			// Permission already granted: set the sound.
			switch (requestCode) {
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		} else {
			// Show an explanation if required before requesting the permission.
			boolean shouldShowStoragePermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowStoragePermissionRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, so it
								// must still hold the code set above.
								ActivityCompat.requestPermissions(Audio600809.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				// The permission is requested with no prior explanation.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingRequestArg is the track index stored before the request.
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingRequestArg = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Bring up the settings screen so that the user
						// can grant the WRITE_SETTINGS permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quavenor.kuwaitia.aghani"));
						// Request code 50 is the one checked in onActivityResult.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 the permission is granted at install time, so the result stays true.
		if (Build.VERSION.SDK_INT >= 23) {
			// On Android 6.0+, app requires user permission to change settings.
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * May be called from a fetch callback, so the UI work is posted to handler. infoTask and
	 * pendingItem are cleared at once, so onSaveInstanceState no longer saves the request.
	 */
	void showTrackInfo(final AudioItem item, FetchResult result) {
		this.infoTask = null;
		pendingItem = null;
		final FetchResult fetcherResult = result;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					// A missing or empty() result shows only the title and description. Otherwise
					// the stream status lines are added, separated by the platform line separator.
					if (fetcherResult != null && (fetcherResult != FetchResult.empty())) {
						String lineEnding = System.getProperty("line.separator");
						if (fetcherResult.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnding + lineEnding + fetcherResult.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(fetcherResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding + getString(R.string.metadata_current_listeners, fetcherResult.currentListeners, fetcherResult.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners, fetcherResult.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners, fetcherResult.maxListeners) + lineEnding + getString(R.string.metadata_bitrate, fetcherResult.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewInfoUrl(item.uri);
				}
			});
		}
	}

	/**
	 * A null URL never counts as new.
	 */
	private boolean isNewInfoUrl(String url) {
		return ((url != null) && (!url.equals(lastBadUrl)));
	}

	/**
	 * Creates and configures dialogs.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info; dialog 3 is the spinner shown while the info is fetched.
		Dialog dialog;
		switch (id) {
			case 2:
				// Create the track info dialog.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Dismissing clears the flag, so the dialog is no longer saved as showing.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Create a progress dialog while fetching track info.
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner abandons the fetch, and removeDialog makes the
						// next showDialog(3) build a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section is shown only when its text is not empty; heading, rule and text
				// change together.
				if (showingTrackInfo && (trackInfoView != null)) {
					View heading;
					View hr;
					TextView edit;
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					hr = trackInfoView.findViewById(R.id.artist_line);
					edit = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (hr != null) {
							hr.setVisibility(View.VISIBLE);
						}
						if (edit != null) {
							edit.setText(trackInfoArtist);
							edit.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (hr != null) {
							hr.setVisibility(View.GONE);
						}
						if (edit != null) {
							edit.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					hr = trackInfoView.findViewById(R.id.album_line);
					edit = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (hr != null) {
							hr.setVisibility(View.VISIBLE);
						}
						if (edit != null) {
							edit.setText(trackInfoAlbum);
							edit.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (hr != null) {
							hr.setVisibility(View.GONE);
						}
						if (edit != null) {
							edit.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					hr = trackInfoView.findViewById(R.id.year_line);
					edit = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (hr != null) {
							hr.setVisibility(View.VISIBLE);
						}
						if (edit != null) {
							edit.setText(trackInfoYear);
							edit.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (hr != null) {
							hr.setVisibility(View.GONE);
						}
						if (edit != null) {
							edit.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					hr = trackInfoView.findViewById(R.id.shoutcast_line);
					edit = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (hr != null) {
							hr.setVisibility(View.VISIBLE);
						}
						if (edit != null) {
							edit.setText(trackInfoShoutcast);
							edit.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (hr != null) {
							hr.setVisibility(View.GONE);
						}
						if (edit != null) {
							edit.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					hr = trackInfoView.findViewById(R.id.description_line);
					edit = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (hr != null) {
							hr.setVisibility(View.VISIBLE);
						}
						if (edit != null) {
							edit.setText(trackInfoDescription);
							edit.setVisibility(View.VISIBLE);
							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the scroll runs after the text has been laid out.
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (hr != null) {
							hr.setVisibility(View.GONE);
						}
						if (edit != null) {
							edit.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Fetch the track info while the progress dialog is showing.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isStream()) {
						// Live stream.
						if (isNewInfoUrl(item.uri)) {
							this.pendingItem = item;
							MediaFetcher fetcher = new MediaFetcher(new Audio600809_FetchListener(this, item));
							this.infoTask = fetcher;
							fetcher.execute(item.uri);
						} else {
							showTrackInfo(item, FetchResult.empty());
						}
					} else {
						// File.
						this.pendingItem = item;
						TrackInfoCallback callback = new Audio600809_TrackInfoLoadedCallback(this, item);
						if (item.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(callback);
							this.infoTask = task;
							try {
								String assetPath = item.uri;
								// When a playlist folder is set, asset paths are taken relative to
								// it.
								String folder = playlist.folder;
								if ((folder != null) && (!"".equals(folder))) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException ex) {
								// A missing asset still shows the item's title and description.
								ex.printStackTrace();
								this.infoTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(new Audio600809_ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							// The audio item specifies a file.
							final FileInfoTask task = new FileInfoTask(callback);
							this.infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no item to fetch, the spinner is removed and an error is shown.
					if (handler != null) {
						handler.post(new Audio600809_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returned from the write settings screen.
			boolean settingsChanged = canWriteSettings();
			if (settingsChanged) {
				// Only a request that is still pending moves on to the storage step; a denial
				// clears it.
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canSetRingtone() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager, the device is taken to be able to set ringtones.
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				// No telephony hardware.
				result = false;
			}
		}
		return result;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, and an item that is
	 * not live; each failure shows a toast. Without telephony only the ringtone type is refused.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state);
		if (hasStorage) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (!audioItem.type.isStream()) {
						// file
						if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					} else {
						// live stream
						String description = getRingtoneTypeName(ringtoneType);
						String msg = getString(R.string.unable_to_set_live_stream, description);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			// Only the three RingtoneManager types used in this class are accepted.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds "title (artist, album, year) url", leaving out empty parts. For example, title Song
	 * with album Best, no artist and year 1999 gives "Song (Best, 1999)" followed by the URL.
	 * Without a title only the URL is used, and the result is always wrapped in listening_to.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareMessage = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					shareMessage = title + " (";
					if (hasArtist) {
						shareMessage += artist;
						if (hasAlbum) {
							shareMessage += ", " + album;
						}
						if (hasYear) {
							shareMessage += ", " + year;
						}
					} else if (hasAlbum) {
						shareMessage += album;
						if (hasYear) {
							shareMessage += ", " + year;
						}
					} else if (hasYear) {
						shareMessage += year;
					}
					shareMessage += ")";
				} else {
					shareMessage = title;
				}
				// The url comes at the end.
				if (audioItem.hasShareableUri()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					shareMessage = audioItem.uri;
				}
			}
		}
		shareMessage = getString(R.string.listening_to, shareMessage);
		return shareMessage;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// User pressed the play button.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 is sent when there is no playlist; otherwise the playlist's current
				// index is sent.
				int selectedIndex = 0;
				if (playlist != null) {
					selectedIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.quavenor.kuwaitia.aghani.extra.TRACK_INDEX", selectedIndex);
				intent.putExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			// User pressed the pause button.
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			// User pressed the stop button.
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// User clicked the prev button.
			if (isServicePlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// User clicked the next button.
			if (isServicePlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// User clicked the shuffle toggle button.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Before the menu is built refreshItem is null, so the request is parked in
	 * startProgressWhenReady, which is also saved across recreation.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the player UI, including the status text and seek bar
	 * based on the actual status of the audio service.
	 */
	private void refreshPlayerUi() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Update the player UI controls only if the service plays this playlist.
		if (seekBar != null) {
			if ((audioService != null) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// The seek bar's scale is the duration, so positions from the service are used
					// as progress unchanged.
					seekBar.setMax(audioService.getDuration());
					// Update the track text if it hasn't been set yet.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String trackText = audioService.getNowPlayingText();
						setTrackTitle(trackText);
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-per-second updater, which stops rescheduling itself once
						// playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seeks only on user drags, and only while the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// Seek to the position the user moved the seek bar to.
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Update the play/pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No audio item is playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// A status text restored after rotation stays until the service and the playlist are known.
				if ((statusText == null) || ((audioService != null) && (playlist != null))) {
					setTrackTitle(getString(R.string.no_track));
				}
				stopTrackBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Broadcast receiver that receives updates from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist currentPlaylist = null;
				// Computed before the field is replaced, so it compares the service against the
				// playlist shown until now. It stays true when the service is bound but holds no
				// playlist, so that service receives the loaded one.
				boolean servicePlayingCurrentPlaylist = true;
				if (audioService == null) {
					servicePlayingCurrentPlaylist = false;
				} else if (audioService.getPlaylist() != null) {
					servicePlayingCurrentPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Keep the current repeat and shuffle modes.
				RepeatMode loadedRepeatMode = getRepeatMode();
				ShuffleMode loadedShuffleMode = getShuffleMode();
				// Get the playlist built by the loader.
				currentPlaylist = Audio600809_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// Update the current playlist and UI.
					playlist = currentPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					// Take over the state of the service's playlist.
					mergePlaylist(playlist);
					refreshList();
					// Update the shuffle and repeat indicators.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Save the playlist.
					savePlaylist();
					// Update the service playlist if it's the one we're playing.
					if (servicePlayingCurrentPlaylist) {
						// audioService is not null here, because the flag is false whenever it was
						// null.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but with no savePlaylist, since expandPlaylist
				// asks the manager to save after expanding.
				boolean servicePlayingCurrentPlaylist = true;
				if (audioService == null) {
					servicePlayingCurrentPlaylist = false;
				} else if (audioService.getPlaylist() != null) {
					servicePlayingCurrentPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Keep the current repeat and shuffle modes.
				RepeatMode loadedRepeatMode = getRepeatMode();
				ShuffleMode loadedShuffleMode = getShuffleMode();
				// Get the playlist built by the expander.
				Playlist currentPlaylist = Audio600809_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedShuffleMode;
					// Take over the state of the service's playlist.
					mergePlaylist(playlist);
					refreshList();
					// Update the shuffle and repeat indicators.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Update the service playlist if it's the one we're playing.
					if (servicePlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner started by expandPlaylist is stopped even when the manager hands
				// back no playlist.
				stopRefreshSpinner();
			} else if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's current track and player state over to a freshly loaded or
		 * expanded playlist, then makes the service use it. The parameter shadows the playlist
		 * field; both callers pass the field, which has already been replaced by the new playlist.
		 */
		private void mergePlaylist(Playlist playlist) {
			if (audioService == null) {
				return;
			}
			if (playlist == null) {
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkIntegrity();
				if (!servicePlaylist.isIdenticalTo(Audio600809.this.playlist)) {
					// A service playing some other playlist is left untouched: this early return
					// also skips the setPlaylist call below.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Same playlist, preserve the track index.
					int i = servicePlaylist.getCurrentIndex();
					if ((i == -1) || (!AudioItem.sameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Try to find the item in the new list, then by URL.
							i = playlist.indexOf(item);
							if (i == -1) {
								i = playlist.indexOf(item.uri);
							}
						} else {
							i = -1;
						}
					}
					// An index that is not valid in the new list leaves the new list's current
					// index as it was loaded.
					if (playlist.isValidIndex(i)) {
						playlist.setCurrentIndex(i);
					}
				}
				// Take over the player state.
				playlist.playerState = audioService.getState();
			}
			// Update the audio service to use the current playlist.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Saves the playlist to the playlist file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.SAVE", null, this, Audio600809_PlaylistManager.class);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600809_playlist.json");
		// The playlist is handed to the manager before the service starts.
		Audio600809_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Loads the saved playlist.
	 *
	 * @param maxAge The maximum age of the playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.quavenor.kuwaitia.aghani.Audio600809.PlaylistManager.action.LOAD", null, this, Audio600809_PlaylistManager.class);
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.FILENAME", "Audio600809_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		intent.putExtra("com.quavenor.kuwaitia.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Sets the playButton/pauseButton visibility based on if audio is playing.
	 *
	 * @param isPlaying If true, a track is being played.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing and while the service plays this playlist; in every other
		// case play shows.
		boolean isServicePlayingPlaylist = false;
		if (isPlaying) {
			isServicePlayingPlaylist = isServicePlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only switches it to the on tint.
					btn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					// This filter replaces the one set just above, so ALL_TRACKS ends up tinted
					// like ONE_TRACK.
					imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Toast toast = null;

	/**
	 * Show a brief message to the user as a toast popup message.
	 *
	 * @param message The text to show.
	 */
	private void showToast(String message) {
		// A null or empty message shows nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				// Reuse the toast object so a new message replaces the previous one.
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * @param duration The formatted total time of the track.
	 */
	private void setTotalTime(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	/**
	 * @param currentTime The current time to display on the screen.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	// Next visibility of the current time while it blinks.
	private boolean blinkVisible = false;

	/**
	 * @param text The text to show above the progress bar, usually the name of the track being played.
	 */
	private void setTrackTitle(String text) {
		// statusText is saved in onSaveInstanceState and restored in onCreate, so the title
		// survives recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the blinking of the current time and leaves it visible.
	 */
	private void stopTrackBlink() {
		// The time view is made visible once it has been found.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Checks if the cached file of the given track URI exists.
	 */
	private boolean hasCachedFile(String path) {
		// False without a cache service or with an empty path; otherwise the file for that path
		// must exist on disk.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Starts a CacheSyncTask once both the playlist and the cache service are there, unless one
	 * is still running.
	 */
	private void syncCache() {
		if ((playlist != null) && (cacheService != null) && ((cacheSyncTask == null) || (cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = this;
			cacheSyncTask.execute();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A freshly loaded cache map is matched against the list again.
			if ("com.quavenor.kuwaitia.aghani.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				syncCache();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.quavenor.kuwaitia.aghani.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.quavenor.kuwaitia.aghani.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Handles updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist, so
			// playback of another playlist leaves these controls alone.
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.quavenor.kuwaitia.aghani.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.STATE");
				intent.getIntExtra("com.quavenor.kuwaitia.aghani.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState pstate = AudioService.PlayerState.valueOf(state);
				switch (pstate) {
					case Preparing:
						// Update the now playing text.
						String text = "";
						if (audioService != null) {
							text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						// Turn the pause button on and play off.
						updatePlayPauseButtons(true);
						stopTrackBlink();
						// Reset the progress bar and clock text.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// Get the current position and max so we can show the progress bar.
						refreshPlayerUi();
						// Turn the pause button on and play off.
						updatePlayPauseButtons(true);
						stopTrackBlink();
						break;
					case Paused:
						// Turn play back on and pause off.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTrackBlink();
						// On stop the title is cleared, unless it already shows no_track.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
				}
				// Update the list to show the correct button for the track being played.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quavenor.kuwaitia.aghani.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.quavenor.kuwaitia.aghani.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.quavenor.kuwaitia.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.NOW_PLAYING_TEXT");
				// A null or blank text means there is no track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.quavenor.kuwaitia.aghani.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.quavenor.kuwaitia.aghani.broadcast.ERROR".equals(intentAction)) {
				String text = intent.getStringExtra("com.quavenor.kuwaitia.aghani.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * An AsyncTask that updates the cache states of the playlist items.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * owner must be set before execute. doInBackground reads the owner's playlist and services
		 * off the main thread.
		 */
		Audio600809 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = owner.playlist;
			boolean changed = false;
			if ((playlist != null) && (owner.cacheService != null)) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean online = ConnectionCheck.isConnected();
				if (owner.audioService != null) {
					// Check if the service is currently playing the local playlist.
					final boolean servicePlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, items are matched against
					// AudioItem.empty() instead, and the state mirroring below is skipped as well.
					final AudioItem currentItem = (servicePlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = owner.playlist.size();
					for (int i = 0; ((i < playlistSize) && !isCancelled()); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							final boolean itemIsCurrent = item.matches(currentItem);
							if (owner.cacheService.getItemMarked(url)) {
								CacheItem ci = owner.cacheService.getItem(url);
								// A downloaded-flagged entry has its flag cleared unless caching is
								// enabled and its file is present. A DOWNLOADED entry has the flag set
								// under those same conditions and otherwise goes back to NONE.
								if (ci.downloaded) {
									if (!(cachingEnabled && owner.hasCachedFile(url))) {
										owner.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.Status.DOWNLOADED) {
									if (cachingEnabled && owner.hasCachedFile(url)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemState(url, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status state = ci.state;
								// Queued downloads resume only when online, and only for streams
								// that are not live.
								if (online && (state == CacheItem.Status.QUEUED)) {
									if (item.isCacheable() && !item.type.isStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!servicePlayingPlaylist || !itemIsCurrent) {
										owner.cacheService.setItemState(url, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current item mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other player state it is left
							// alone and changed is not set.
							if (servicePlayingPlaylist && itemIsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemState(url, CacheItem.Status.STREAMING);
									} else {
										owner.cacheService.setItemState(url, CacheItem.Status.PLAYING);
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemState(url, CacheItem.Status.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags and states are checked.
					int playlistSize = owner.playlist.size();
					for (int i = 0; ((i < playlistSize) && !isCancelled()); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.getItemMarked(url)) {
								CacheItem ci = owner.cacheService.getItem(url);
								if (ci.downloaded) {
									if (cachingEnabled && owner.hasCachedFile(url)) {
										continue;
									}
									owner.cacheService.setItemFlag(url, false);
								} else {
									if (ci.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && owner.hasCachedFile(url)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemState(url, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Returns whether any cache state changed. onPostExecute redraws the list only in that
			// case.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never redraws.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
