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

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL takes
 * effect in onStartCommand instead, so it can reach a task that is already running. Each status
 * change is also written to shared prefs, so other components can read it through readStatus
 * without binding to the service.
 */
public class Audio358363_PlaylistManager extends IntentService {

	//================================
	// Constants
	//================================

	static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.action.SAVE";

	static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358363.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 24 hours in milliseconds (24 * 60 * 60 * 1000 = 86400000). It applies only when a LOAD
	 * intent has no max-age extra.
	 */
	static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000;

	//================================
	// Variables
	//================================

	// The current playlist. Note that this can be null - always check before using!
	private static Playlist currentPlaylist;

	// The loader being used for the current "LOAD" or "SAVE" operation.
	private volatile Playlist.PlaylistLoader loadTask;
	
	// The expander being used for the current "EXPAND" operation.
	private volatile Playlist.PlaylistExpander expandTask;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used to send broadcasts to this app.
	private LocalBroadcastManager broadcastManager;

	// Set to true if the user cancels an operation.
	private volatile boolean cancelled;


	//================================
	// Constructors
	//================================

	/**
	 * Constructor.
	 */
	public Audio358363_PlaylistManager() {
		super("Audio358363_PlaylistManager");
	}


	//================================
	// Public methods
	//================================


	/**
	 * Builds the intent necessary to request that this service load the passed playlist.
	 * @param filename The filename of the playlist.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358363_PlaylistManager.class);
		intent.putExtra(Audio358363_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Intents built here therefore never produce
		// STALE, and the 24-hour default is never used for them.
		intent.putExtra(Audio358363_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the status trom shared prefs.
	 * @return The status. If none exists the status "unknown" is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf throws if the stored string is not a constant name. setStatus only ever
			// stores name(), so renaming a PlaylistStatus constant breaks values already saved.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		// Returns the prefs name with a trailing dot. The prefs file itself is opened with
		// PREFS_NAME, which has no dot.
		return PREFS_NAME + ".";
	}

	/**
	 * The current playlist. Note that this can be null - always check before using!
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		// This is a static field, so the value outlives any one service instance and is shared
		// with every caller.
		currentPlaylist = p;
	}

	/**
	 * @return True if the service is busy expanding a playlist. False if not, or if it's busy with a other "save" or "load" request.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the service is busy loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as both loading and saving, because an expansion can end with a save.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the service is busy saving or expanding a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	//================================
	// Private methods
	//================================

	/**
	 * Loads a playlist. Sets the current status as it does this.
	 * @param filename The filename of the playlist.
	 * @param maxAge The maximum age the playlist is allowed to be, in milliseconds, or 0 for no limit.
	 * @return The loaded playlist or null if there was an problem.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Stored in the field before load() runs, so onStartCommand and onDestroy can mark it
		// cancelled while it works.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			PlaylistStatus status;
			try {
				// Load the playlist and note the load time.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// On cancel nothing is set here and null is returned; a loader error sets
				// ERROR_LOADING. onHandleIntent then checks the cancel flags and broadcasts.
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {

					long age = now - loadTask.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is fresh.
					result = loadTask.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before currentPlaylist is replaced in onHandleIntent.
					AudioService.onPlaylistLoaded(result);
				}
				else if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			catch (FileNotFoundException fe) {
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be swallowed as ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ie) {
				ie.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return result;
	}

	/**
	 * Saves a playlist.
	 * @param playlist The playlist.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
		// the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves loadTask alone, so a save runs to
		// completion.
		setStatus(PlaylistStatus.SAVING);

		// Now create a task to save the playlist.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask != null) {
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast to all the local listeners to indicate that the playlist has now been saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio358363_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the current playlist status and records it in shared prefs.
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so readStatus elsewhere sees the new value as soon as
		// this returns.
		status = newStatus;

		// Write it to a shared pref.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a suitable message.
	 */
	private void broadcastError(String filename, String id) {
		// Send a broadcast to describe the error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time. Every caller sets the error status first, and
		// that order must be kept.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	//================================
	// Overriding Service methods
	//================================

	/**
	 * Called when the service is first created. Can be an entry point along with onStartCommand.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. The IntentService runs onCreate before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// If there is a load task running and the status is not "SAVING" then cancel it. If it's a save task
		// then let it complete regardless.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
			// Marks the loader cancelled by setting its state directly; no cancel method is
			// called.
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expansion task, if one is running.
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called when this IntentService receives an intent to deal with.
	 * @param workIntent The intent.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent is ignored.
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

				Playlist newPlaylist = null;

				if (filename == null || "".equals(filename)) {
					// No filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Load the local playlist.
					newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// A cancel wins even if the playlist did load. The expandTask check also
					// covers an expansion started earlier in this service instance.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						// The user cancelled the loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist == null) {
						// The playlist could not be loaded, so send a broadcast to indicate failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here can be STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (newPlaylist != null) {
						// Send a broadcast to all the local listeners to indicate that a new playlist has loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success. A failed or cancelled load keeps the previous
						// playlist.
						Audio358363_PlaylistManager.currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// The expansion will now start.
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so the playlist being expanded stays the same even if
				// currentPlaylist is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Get the resource IDs to read in the expander, and whether and where to save the expanded playlist.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A missing filename counts as non-empty. With the flag set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled) {
						// User cancelled the expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand the playlist
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] playlistFiles;
							String[] playlistTitles = null;
							String[] playlistDescriptions = null;
							String[] playlistTrackTypes = null;
							if (expandTask != null) {
								playlistFiles = res.getStringArray(filesResId);
								playlistTitles = res.getStringArray(titlesResId);
								playlistDescriptions = res.getStringArray(descriptionsResId);
								playlistTrackTypes = res.getStringArray(trackTypesResId);
								expandTask.artist = playlist.artist;
								expandTask.imageUrl = playlist.imageUrl;
								expandTask.album = playlist.album;
								expandTask.description = playlist.description;
								newPlaylist = expandTask.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// A cancel during expand() wins over any result.
					if (expandTask != null && expandTask.isCancelled()) {
						// User cancelled the expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// Save the updated playlist as the latest one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							// Send a broadcast to all the local listeners to indicate that the playlist has been expanded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist becomes the expanded playlist before the optional
							// save.
							Audio358363_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Picked up from onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops the current loading or expansion.
		if (intent != null) {
			// This runs on the main thread while the worker may be busy. The cancelled flag then
			// stays true for the rest of this instance.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// Still queues the intent; a CANCEL intent reaching onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
