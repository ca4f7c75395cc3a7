/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start it with an ACTION_* intent and EXTRA_*
 * values. onStartCommand handles ACTION_CANCEL at once on the main thread by setting flags that
 * the worker later checks. A successful load or expand stores its result in the static
 * sharedPlaylist, which later expand and save actions read. Each status change is also written to
 * shared preferences, so readStatus and the is* helpers can report progress from any context.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357298_PlaylistManager extends IntentService {
	
	private static final String PREFERENCES = ".PlaylistManager";
	
	/**
	 * Preferences file used by both setStatus and readStatus; the two must name the same file for
	 * the status to be seen.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app806925.Audio357298" + PREFERENCES;
	
	/**
	 * Holds the PlaylistStatus enum name; readStatus turns it back into a value with valueOf.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio357298" + PREFERENCES + '.';
	
	/**
	 * LOAD, SAVE and EXPAND are queued and run in onHandleIntent; CANCEL is acted on in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the caller passed one.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925" + PREFERENCES + '.';
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Resource ids of string arrays read by EXPAND; each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Default is don't save
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Maximum age in millisecs of a saved playlist, default is one day
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Holds a PlaylistStatus name, taken from the status field at the time of sending.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The main thread sets this loader's state to CANCELLED while the worker may still be using
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and checked by the load and expand actions.
	 */
	private volatile boolean cancelled;
	
	// Shared between the load, expand and save actions; not thread safe
	private static Playlist sharedPlaylist;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so it is set before any
	 * broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio357298_PlaylistManager() {
		super("Audio357298_PlaylistManager");
	}

	// Returns the loaded playlist, or null if not loaded or stale
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Worked example: maxAgeMillis 86400000 and a file saved 90000000 ms ago gives age
		// 90000000, which is greater than the limit, so the status is STALE and null is returned.
		// A maxAgeMillis of 0 or less turns the age check off.
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					// Nothing loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
					
				} else {
					long age = now - loader.timestamp;
					
					// Too old to use
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						// Convert to in memory stuff
						result = loader.build(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only after the status has become FRESH.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio357298_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 disables the age check, so a saved playlist is accepted whatever its
		// timestamp. Without this extra, onHandleIntent uses one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	/**
	 * broadcast stays null unless the save succeeds. A null playlist, a null or empty filename or
	 * an IOException all end with ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcast = null;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The save loader is stored in the loader field as well, where onStartCommand can
			// reach it. onDestroy leaves it alone while the status is SAVING.
			Playlist.PlaylistLoader theLoader = loader = 
					new Playlist.PlaylistLoader(playlist);
			
			if (theLoader != null) {
				try {
					theLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast saved success
					broadcast = new Intent();
					
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			    	broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (broadcast == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		// Persist the status so it can be read without the service
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_PREF_KEY, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static so the playlist outlives each service instance. Access is not
		// synchronized.
		sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the status field, so callers set the status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	
		if (filename != null) {
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Stop if loading in progress - just mark cancelled to notify loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Any expander still pending or running is cancelled when the service goes away.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Stop if expanding in progress
			expander.cancel();
		}
		super.onDestroy();
	}

	// (Called on IntentService thread, independent of activity lifecycle)
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
				
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An absent or empty filename fails at once, without calling loadPlaylist.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					
				    // Cancellation wins over any result. A cancelled loader also counts as
				    // cancelled.
				    if (cancelled || 
				    		(loader != null && loader.isCancelled()) || 
				    		(expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    	
				    } else if (result != null) {
				    	if (result != null) {
						    // Broadcast loaded success
						    Intent broadcast = new Intent();
						    
						    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
					    	// Share the loaded playlist with later save and expand actions
					    	sharedPlaylist = result;
					    	
					    	broadcast.putExtra(EXTRA_FILENAME, filename);
					    	
					    	// Receivers get the playlist id for later EXPAND or SAVE requests.
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
	
						    broadcastManager.sendBroadcast(broadcast);
				    	}
				    } else {
				    	// Broadcast loaded failure
					    Intent broadcast = new Intent();
					    
					    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				    	// Tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
				    	broadcast.putExtra(EXTRA_STATUS, status.name());
				    	
				    	broadcast.putExtra(EXTRA_FILENAME, filename);

				    	broadcastManager.sendBroadcast(broadcast);
				    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist from an earlier load or expand; without one it ends with
				// ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);

				// Take local reference so no thread problem if another sets it during execution
				final Playlist alias = sharedPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				
				Playlist playlist = null;
				
				if (alias != null) {
					playlistId = alias.id;
				
					// Each id must name a string-array resource. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// The save is requested only when the extra is true and the filename is not
					// the empty string.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					// A cancel that arrived earlier stops the job before any resources are read,
					// and the method returns straight away.
					if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    	return;
				    } else {
						Resources res = getResources();
						
						if (res != null) {
							// The expander is seeded with the shared playlist's id and title, so
							// the expanded playlist keeps the same id. The description is copied
							// over just below.
							expander = 
									new Playlist.PlaylistExpander(alias.id, alias.title);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander confirm = expander;
								confirm.title = alias.title;
								confirm.description = alias.description;
								
								// The four arrays are passed together to addTracks, and build
								// returns a new Playlist.
								playlist = confirm.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
				    }
					
				    // A cancel that arrives while building wins over a built playlist.
				    if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    	
				    } else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService and sharedPlaylist both get the expanded playlist.
				    	AudioService.onPlaylistExpanded(playlist);
				    	
				    	if (playlist != null) {
						    // Broadcast expanded success
						    Intent broadcast = new Intent();
						    
						    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
					    	// Share the expanded playlist with later save and expand actions
					    	sharedPlaylist = playlist;
					    	
					    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						    broadcastManager.sendBroadcast(broadcast);
				    	}
				    	
						// The save runs within the same call, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and the SAVED broadcast comes
						// after the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
				    } else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist has been shared yet, savePlaylist reports ERROR_SAVING with an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the shared playlist
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				// Stop if loading in progress - just mark cancelled to notify loader
				if (loader != null) {
					// Sets the loader's state directly, as onDestroy does; the loader is expected
					// to check it.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
