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

/**
 * A service that can load and save playlists in the background.
 * 
 * <p>This class handles the intents:
 * 
 * <ul>
 * <li>{@link Audio600822_PlaylistManager##ACTION_LOAD PlaylistManager.ACTION_LOAD} 
 * loads a playlist from disk.
 * <li>{@link Audio600822_PlaylistManager##ACTION_CANCEL PlaylistManager.ACTION_CANCEL} 
 * asks to cancel current service calls.  
 * <li>{@link Audio600822_PlaylistManager##ACTION_SAVE PlaylistManager.ACTION_SAVE} 
 * saves the current playlist to disk.
 * <li>{@link Audio600822_PlaylistManager##ACTION_EXPAND PlaylistManager.ACTION_EXPAND} 
 * expands an existing playlist.
 * </ul>
 * 
 * <p>The following intent extras are expected with the ACTION_LOAD intent:
 * <ul>
 * <li>{@link Audio600822_PlaylistManager##EXTRA_FILENAME PlaylistManager.EXTRA_FILENAME} 
 * contains the name of the file to load.
 * <li>{@link Audio600822_PlaylistManager##EXTRA_MAX_AGE_MILLISECS PlaylistManager.EXTRA_MAX_AGE_MILLISECS} 
 * contains the maximum age of the playlist that will be loaded.
 * </ul>
 * 
 * <p>The following intent extras are expected with the ACTION_SAVE intent:
 * <ul>
 * <li>{@link Audio600822_PlaylistManager##EXTRA_FILENAME PlaylistManager.EXTRA_FILENAME} 
 * contains the name of the file to save to.
 * </ul>
 * 
 * <p>The following intent extras are expected with the ACTION_EXPAND intent:
 * <ul>
 * <li>{@link Audio600822_PlaylistManager##EXTRA_FILES_RES_ID PlaylistManager.EXTRA_FILES_RES_ID} 
 * contains the id of a resource array containing track URLs.
 * <li>{@link Audio600822_PlaylistManager##EXTRA_TITLES_RES_ID PlaylistManager.EXTRA_TITLES_RES_ID} 
 * contains the id of a resource array containing track titles.
 * <li>{@link Audio600822_PlaylistManager##EXTRA_DESCRIPTIONS_RES_ID PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID} 
 * contains the id of a resource array containing additional track descriptions.
 * <li>{@link Audio600822_PlaylistManager##EXTRA_TRACK_TYPES_RES_ID PlaylistManager.EXTRA_TRACK_TYPES_RES_ID} 
 * contains the id of a resource array containing audio item types.
 * <li>{@link Audio600822_PlaylistManager##EXTRA_SAVE_AFTER_EXPANDING PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING} 
 * indicates whether the expanded playlist is to be saved.
 * </ul>
 * 
 * <p>After a LOAD, EXPAND or SAVE action executes, this service sends a broadcast 
 * indicating the result.
 * 
 * <p>The broadcasts are defined as follows:
 * 
 * <ul> 
 * <li>{@link Audio600822_PlaylistManager##BROADCAST_ERROR PlaylistManager.BROADCAST_ERROR} 
 * indicates that an operation did not succeed, and includes both the {@link 
 * Audio600822_PlaylistManager##EXTRA_STATUS PlaylistManager.EXTRA_STATUS} and {@link 
 * Audio600822_PlaylistManager##EXTRA_FILENAME PlaylistManager.EXTRA_FILENAME} for the 
 * file being loaded or saved (if applicable) as extras, as well the id of the playlist 
 * that was being expanded when applicable.
 * <li>{@link Audio600822_PlaylistManager##BROADCAST_PLAYLIST_LOADED PlaylistManager.BROADCAST_PLAYLIST_LOADED} 
 * indicates that a playlist was successfully loaded from disk, and includes 
 * the playlist id as an extra.
 * <li>{@link Audio600822_PlaylistManager##BROADCAST_PLAYLIST_NOT_LOADED PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED} 
 * indicates that no playlist was loaded, and includes both the {@link 
 * Audio600822_PlaylistManager##EXTRA_STATUS PlaylistManager.EXTRA_STATUS} and {@link 
 * Audio600822_PlaylistManager##EXTRA_FILENAME PlaylistManager.EXTRA_FILENAME} as 
 * extras.
 * <li>{@link Audio600822_PlaylistManager##BROADCAST_PLAYLIST_EXPANDED PlaylistManager.BROADCAST_PLAYLIST_EXPANDED} 
 * indicates that a playlist was successfully expanded, and includes the playist id 
 * as an extra.
 * <li>{@link Audio600822_PlaylistManager##BROADCAST_PLAYLIST_SAVED PlaylistManager.BROADCAST_PLAYLIST_SAVED} 
 * indicates that a playlist was successfully saved, and includes the filename 
 * as an extra.
 * </ul>  
 *   
 */

public class Audio600822_PlaylistManager extends IntentService {
	
	//ACTION_PREFIX is used as a namespace prefix for actions and broadcasts.
	private static final String ACTION_PREFIX = "com.quavenor.kuwaitia.aghani.Audio600822.PlaylistManager.";
	
	//EXTRA_PREFIX is used as a namespace prefix for intent extras.
	private static final String EXTRA_PREFIX = "com.quavenor.kuwaitia.aghani.PlaylistManager.extra.";
	
	/**
	 * Loads a playlist from the specified file.
	 * 
	 * <p>This action expects the EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS Intent 
	 * extras.
	 * 
	 * <p>The broadcasts that the service sends depends on the outcome of this action.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** 
	 * Requests cancellation of any current service calls. 
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** 
	 * Saves a playlist to the specified filename.  
	 * 
	 * <p>This action expects the EXTRA_FILENAME Intent extra.
	 * 
	 * <p>The broadcasts that the service sends depends on the outcome of this action.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** 
	 * Expands the current playlist according to passed criteria.
	 * 
	 * <p>This action expects the following Intent extras: 
	 * <ul>
	 * <li>EXTRA_FILES_RES_ID
	 * <li>EXTRA_TITLES_RES_ID
	 * <li>EXTRA_DESCRIPTIONS_RES_ID
	 * <li>EXTRA_TRACK_TYPES_RES_ID
	 * <li>EXTRA_SAVE_AFTER_EXPANDING
	 * </ul>
	 * 
	 * <p>The broadcasts that the service sends depends on the outcome of this action.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/** 
	 * A broadcast that indicates an error was encountered.
	 * 
	 * <p>This broadcast provides a filename extra 
	 * (see {@link Audio600822_PlaylistManager##EXTRA_FILENAME EXTRA_FILENAME}) if the file 
	 * being loaded or saved couldn't be found or is invalid.
	 * 
	 * <p>This broadcast also provides an extra indicating the provided playlist id 
	 * (see {@link Audio600822_PlaylistManager##EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID}) 
	 * if the playlist that was being expanded couldn't be changed.
	 * 
	 * <p>A broadcast status extra (see {@link Audio600822_PlaylistManager##EXTRA_STATUS 
	 * EXTRA_STATUS}) is always provided.    
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/** 
	 * A broadcast that indicates a new playlist was successfully loaded.
	 * 
	 * <p>This broadcast provides an extra indicating the filename (see {@link 
	 * Audio600822_PlaylistManager##EXTRA_FILENAME EXTRA_FILENAME}) and an extra for 
	 * the playlist id (see {@link Audio600822_PlaylistManager##EXTRA_PLAYLIST_ID 
	 * EXTRA_PLAYLIST_ID}).
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** 
	 * A broadcast that indicates a new playlist was not successfully loaded.
	 * 
	 * <p>This broadcast provides a filename extra 
	 * (see {@link Audio600822_PlaylistManager##EXTRA_FILENAME EXTRA_FILENAME}) if the file 
	 * being loaded couldn't be found or is invalid, and a status extra (see {@link 
	 * Audio600822_PlaylistManager##EXTRA_STATUS EXTRA_STATUS}).
	 * 
	 * <p>Note that the status can have one the following values: 
	 * 
	 * <ul>
	 * <li>LOADING
	 * <li>FRESH
	 * <li>NOT_FOUND
	 * <li>STALE
	 * <li>ERROR_LOADING
	 * </ul>
	 * 
	 * @see #getStatus(ContextWrapper)
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** 
	 * A broadcast that indicates a playlist was successfully expanded.
	 * 
	 * <p>This broadcast provides as an extra the newly expanded playlist id (see {@link 
	 * Audio600822_PlaylistManager##EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID}).
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** 
	 * A broadcast that indicates a playlist was successfully saved.
	 * 
	 * <p>This broadcast provides as an extra the filename the playlist was saved to (see {@link 
	 * Audio600822_PlaylistManager##EXTRA_FILENAME EXTRA_FILENAME}).
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** 
	 * An extra containing the filename to load or save, or the filename that was being 
	 * loaded or saved when an error was encountered (if applicable).
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/** 
	 * A status extra containing the loaded or expanded playlist id, or the id of the 
	 * playlist being expanded when an error was encountered in the PlaylistManager service.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** 
	 * A load extra containing the maximum age of the playlist that will be loaded 
	 * (in milliseconds).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/** 
	 * An expand extra containing the id of a resource array containing track urls.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/** 
	 * An expand extra containing the id of a resource array containing track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/** An expand extra containing the id of a resource array containing track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/** An expand extra containing the id of a resource array containing track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/** An expand extra containing a boolean indicating whether the expanded playlist is saved. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** A status extra containing a playlist status. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/** 
	 * A reference to the current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/** Indicates whether a cancellation request has been received. */
	private volatile boolean cancelled;
	
	/** Indicates the current service operation being performed. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** An object for loading and saving playlists. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** An object for expanding playlists. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** A broadcast manager instance for dispatching local broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructs an instance of PlaylistManager.
	 */
	public Audio600822_PlaylistManager() {
	  // IntentService runs onHandleIntent on a single worker thread named by this string, so LOAD,
	  // EXPAND and SAVE requests are handled one at a time in arrival order.
	  super("Audio600822_PlaylistManager");
	} 

	/** 
	 * Sets the current playlist.  
	 * 
	 * @param playlist the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is static, so it outlives any one service instance; sendLoaded and
		// sendExpanded also replace it.
		currentPlaylist = playlist;
	}
  
	/** 
	 * Returns the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only reads, or writes started outside SAVING
		// status, are marked cancelled when the service goes away.
		if ((status != PlaylistStatus.SAVING) 
			&& (loader != null) 
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while a
		// long load or expand is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is only ever set to true, so every later LOAD or EXPAND handled by this
				// same instance reports cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which has no branch
		// for CANCEL and so ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to 86,400,000 ms (24 × 60 × 60
				// × 1000 = one day); createLoadIntent passes 0 instead, which turns the age check
				// off.
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				//load playlist
				if((filename != null) && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename, maxAge); 
					
					// Cancellation of any of the three kinds counts, including an expander left
					// over from an earlier EXPAND on this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							//playlist loaded 
							sendLoaded(playlist, filename);
						} else {
							//playlist not loaded 
							sendNotLoaded(filename);
						}
					} else {
						//load cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// sendError reads the status field, so the status must be set before the
						// error is sent; the same order holds at every sendError call.
						sendError(filename, (String)null);
					}
					
				} else {
					//filename not found
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null filename sends an error broadcast with no EXTRA_FILENAME; an empty
					// one sends it with the empty string.
					sendError(filename, (String)null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
					
				// The static playlist is read once, so a playlist loaded meanwhile does not change
				// which one is expanded or which id is reported.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
						
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then refuses it and
					// broadcasts ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					if (cancelled) {
						//expand cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String)null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigning the field lets a CANCEL arriving through onStartCommand
							// reach this expander while expand is running.
							expander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								final String[] files = 
									res.getStringArray(filesResId);
								final String[] titles = 
									res.getStringArray(titlesResId);
								final String[] descriptions = 
									res.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								// The header fields are copied so the expanded playlist keeps the
								// original's description, author, artwork and genre.
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.artwork = originalPlaylist.artwork;
								expander.genre = originalPlaylist.genre;
								playlist = (expander.expand(
									files, titles, descriptions, trackTypes)).build();
							}
						}
					}
					// This is checked after building, so a cancel that arrives during expand
					// reports CANCELLED_EXPANDING and drops the built playlist.
					if (expander != null && expander.isCancelled()) {
						//expand cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String)null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist before sendExpanded makes it
						// the current one.
						AudioService.playlistExpanded(playlist);

						//playlist expanded 
						if (playlist != null) {
							sendExpanded(playlist);
						}
						// Saving follows the expanded broadcast, so receivers see EXPANDED before
						// SAVED or the save error, and the status moves on to SAVING.
						if (saveAfterExpanding) {
							//save playlist
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError((String)null, originalPlaylistId);
					}
				} else {
					//no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError((String)null, (String)null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// The playlist saved is whichever one is current when this intent is handled, not
				// when it was sent.
				final Playlist playlist = currentPlaylist;
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			}
		}
	}
	
	/**
	 * Loads the specified playlist and returns it.
	 * 
	 * @param filename	the filename of the playlist to load.
	 * 
	 * @param maxAge	the maximum age of the playlist in milliseconds.
	 * 
	 * @return the loaded playlist.
	 * 
	 * @see #getStatus(ContextWrapper)
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so the read itself does not add to the age.
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the playlist is STALE.
				final long curTime = System.currentTimeMillis();
				//load the specified playlist
				loader.load(this, filename);
				// A cancelled read leaves the status at LOADING and a failed one sets
				// ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					//Playlist's age is expressed in milliseconds.
					
					final long age = curTime - loader.timestamp;

					// maxAge of zero or less accepts any age; otherwise a timestamp later than
					// curTime (negative age) counts as stale.
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Saves the current playlist.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) 
			&& (filename != null) 
			&& !"".equals(filename)) {
			
			// SAVING is set here as well so that a save started from EXPAND also keeps onDestroy
			// from cancelling the writer.
			setStatus(PlaylistStatus.SAVING);
			
			boolean saved = false;

			// This replaces the loader field, so a later CANCEL or onDestroy acts on this writer.
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (loader != null) {
				try {
					//save specified playlist
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException ioe) {
					saved = false;
					ioe.printStackTrace();
				}
			}
			if (saved) {
				//broadcast saved playlist
				sendSaved(filename);
			} else {
				//cannot save
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, (String)null);
			} 
		} else {
			//filename not set  
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, (String)null);
		}
	}
	
	/**
	 * Sets the current status of the service and saves it to shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences file name is the action prefix without its trailing dot; getStatus must
		// use the same name. commit() writes synchronously, so the stored status matches before
		// any broadcast that follows.
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the current status of the service from shared preferences.
	 * @param context the service context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		// When nothing has been stored yet, the result is UNKNOWN.
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a constant, so
			// renaming a PlaylistStatus constant breaks reading of a value already stored.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	/**
	 * These read the last stored status, which nothing clears when the service stops, so a value
	 * such as EXPANDING stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns an intent to be used with startService and ACTION_LOAD.
	 * @param context the service context.
	 * @param url the name of the file to load a playlist from.
	 */
	static Intent createLoadIntent(Context context, String url) {
		Intent playlistIntent = 
			new Intent(ACTION_LOAD, null, context, Audio600822_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, url);
		// A maximum age of 0 turns the age check off, so any readable playlist is loaded.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return playlistIntent;
	}
		
	/**
	 * Sends an error broadcast with the current status and the specified parameters.
	 * @param filename the filename of the playlist being loaded/saved, or null.
	 * @param playlistId the id of the playlist being expanded, or null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		// IntentFilter matching requires the filter to contain every category on the intent, so
		// receivers must add CATEGORY_DEFAULT to their filters.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends a finished loading broadcast with the specified parameters.
	 * 
	 * @param playlist the loaded playlist.
	 * 
	 * @param filename the filename of the loaded playlist.
	 */
	private void sendLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			//set current playlist
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sends a playlist not loaded broadcast with the current status.
	 * 
	 * @param filename the filename of the playlist that was not loaded.
	 */
	private void sendNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a finished expanding broadcast with the specified parameters.
	 * @param playlist the expanded playlist.
	 */
	private void sendExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			//set current playlist
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends a finished saving broadcast with the specified parameters.
	 * @param filename the file the playlist was saved to.
	 */
	private void sendSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Returns the action prefix used for intent actions and broadcasts. */
	public static String getActionPrefix() {
		// The returned prefix ends with a dot.
		return ACTION_PREFIX;
	}

}
