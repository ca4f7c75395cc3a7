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
import java.util.concurrent.TimeUnit;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept both in a field and in shared preferences, so the static queries can read it without a
 * service instance. Results go out as Intents with BROADCAST_* actions.
 */
public class Audio358336_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	
	//Action constants
	public static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358336.PlaylistManager.";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	//Extra parameters
	public static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	//Shared Preferences constants
	public static final String SHARED_PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358336.PlaylistManager";
	public static final String SHARED_PREF_STATUS = "STATUS";

	public Audio358336_PlaylistManager() {
		super("Audio358336_PlaylistManager");
	}

	/**
	 * Convenience method for creating the Intent to load a playlist
	 * @param context Used to address the service
	 * @param filename The name and path containing playlist data
	 * @return The load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio358336_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio358336_PlaylistManager.class);
		i.putExtra(Audio358336_PlaylistManager.EXTRA_FILENAME, filename);
		//A maxAge of 0 allows playlist data of any age.
		//Without this extra the default value is 24 hours (86400000)
		i.putExtra(Audio358336_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Attempts to load a playlist from the specified file
	 * @param filename The name and path containing playlist data
	 * @param maxAge The maximum age (in milliseconds) of the playlist data (0 or less will allow any age)
	 * @return A populated Playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long lastLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				
				// Age is measured from the time taken just before loading. With maxAge 86400000, a
				// file modified 25 hours earlier gives age 90000000, which is stale. A negative
				// age, meaning a modification time in the future, is also stale.
				long age = lastLoad - loader.timestamp;

				if (maxAge > 0 && (
						(age < 0) ||
						(age > maxAge)
						)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// FRESH is set only after the age check passes and the task builds a playlist.
				result = loader.build(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);	
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Get the saved playlist status from the SharedPrefs
	 * @param context Used for preference access
	 * @return the current/saved playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio358336_PlaylistManager.SHARED_PREFS_NAME, 0);
		// The status is stored by enum name. valueOf throws IllegalArgumentException for a string
		// that names no PlaylistStatus constant.
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(Audio358336_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Get the playlist's Intent Scheme prefix
	 * @return The Intent Scheme prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param aLoadedPlaylist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist aLoadedPlaylist) {
		loadedPlaylist = aLoadedPlaylist;
	}

	/**
	 * Save a playlist to the specified file
	 * @param playlist The Playlist to save
	 * @param filename The name and path to save playlist data in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends in ERROR_SAVING and nothing is written.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save task goes into the shared loader field, so onDestroy can see it. onDestroy
			// leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					//Notify those who care
					Intent statusMessage = new Intent();
					statusMessage.setAction(BROADCAST_PLAYLIST_SAVED);
					statusMessage.addCategory(Intent.CATEGORY_DEFAULT);
					statusMessage.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(statusMessage);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the current playlist status in the SharedPrefs
	 * @param newStatus the new playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(Audio358336_PlaylistManager.SHARED_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(Audio358336_PlaylistManager.SHARED_PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so the static status queries see the new value as
				// soon as this returns.
				prefsEd.commit();
			}
		}
	}

	/**
	 * Issue a Playlist error broadcast
	 * @param filename The name and path containing playlist data
	 * @param playlistId The unique identifier for the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorMsg = new Intent();
		errorMsg.setAction(BROADCAST_PLAYLIST_ERROR);
		errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so callers must call setStatus with the error
		// status before broadcasting.
		errorMsg.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorMsg.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorMsg);

		return;
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Is a playlist currently being expanded
	 * @param context Used for resource access
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist currently being loaded or expanded
	 * @param context Used for resource access
	 * @return true if loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is a playlist currently being saved or expanded
	 * @param context Used for resource access
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A task that is saving is not marked cancelled, so a save already under way is not
		// abandoned when the service stops.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
				((expander.isRunning()) || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, data older than 24 hours counts as stale. createLoadIntent
				// passes 0 to accept data of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						TimeUnit.DAYS.toMillis(1) //24 hours
						);

				// Rejected before any file access. The error broadcast then carries no filename
				// extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist finalPlaylist = loadPlaylist(filename, maxAge);

				// A cancel flag, or a loader or expander that reports cancelled, is treated as a
				// cancelled load. cancelled is never cleared, so every later load in this instance
				// takes this branch.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					Intent statusMessage = null;
					final boolean success = (finalPlaylist != null);

					if (success) {
						if (finalPlaylist != null) {
							statusMessage = new Intent();
							statusMessage.setAction(BROADCAST_PLAYLIST_LOADED);
							statusMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// calling getLoadedPlaylist see the new one.
							loadedPlaylist = finalPlaylist;

							statusMessage.putExtra(EXTRA_FILENAME, filename);
							statusMessage.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
							broadcastManager.sendBroadcast(statusMessage);
						}
						return;
					} else {
						statusMessage = new Intent();
						statusMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						statusMessage.addCategory(Intent.CATEGORY_DEFAULT);
						// The extra carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						statusMessage.putExtra(EXTRA_STATUS, status.name());
						statusMessage.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(statusMessage);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				// The id is kept here because loadedPlaylist is replaced on success, and the error
				// paths report the original id.
				String originalId = basePlaylist.id;
				// A missing resource extra leaves the id as 0. getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string disables saving. A null filename still sets shouldSave, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean shouldSave = 
						!"".equals(filename)
						&& 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final boolean success;

				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, basePlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before expanding, so onStartCommand
						// and onDestroy can cancel it mid-run.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String [] files = res.getStringArray(filesResId);
							String [] titles = res.getStringArray(titlesResId);
							String [] descriptions = res.getStringArray(descriptionsResId);
							String [] trackTypes = res.getStringArray(trackTypesResId);

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander ends as CANCELLED_EXPANDING, even if a playlist was
				// built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, originalId);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					success = true;
				} else {
					success = false;
				}

				Intent statusMessage = null;
				if (success) {
					if (newPlaylist != null) {
						statusMessage = new Intent();
						statusMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
						statusMessage.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						statusMessage.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(statusMessage);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, originalId);
					return;
				}

				// Saving happens only after a successful expand, using the new playlist and this
				// intent's filename.
				if (shouldSave) {
					savePlaylist(newPlaylist, filename);				
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set before savePlaylist's own checks, so isSavingOrExpanding is true
				// from the start of the request.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Cancel runs on the main thread as soon as it is delivered, not in queue order. It
			// flags and cancels the running work, then stops the service. The cancel intent is
			// still queued, and onHandleIntent ignores it.
			stopSelf();
		}
			
		return super.onStartCommand(intent, flags, startId);
	}
}
