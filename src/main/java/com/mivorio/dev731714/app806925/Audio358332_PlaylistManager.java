/*
 * Runs playlist work on an IntentService worker thread: load, expand and save requests arrive as
 * intents and are handled one at a time in onHandleIntent, while a cancel request is caught
 * earlier in onStartCommand so it can flag the job in progress. Each stage records its progress in
 * the status field and mirrors it into private SharedPreferences, where the static readStatus and
 * isBusy helpers read it from other components. The playlist produced by a load or expand is held
 * in the static loadedPlaylist, which later expand and save requests read. Outcomes are announced
 * through local broadcasts carrying filename, playlist id or status extras.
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

public class Audio358332_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; onDestroy checks it so that a save is not
	 * interrupted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
	 * outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand
	 * handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;	
	/**
	 * Static, so the result outlives this service instance; expand and save requests work on
	 * whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio358332_PlaylistManager() {
		super("Audio358332_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip its age check, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio358332_PlaylistManager.ACTION_LOAD, null, context, Audio358332_PlaylistManager.class);
		intent.putExtra(Audio358332_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio358332_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, with the matching status
	 * saved. A cancelled load also returns null but saves no status, so the caller decides how to
	 * report it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {		
		PlaylistStatus failStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {	
				// Taken before the load, so the time spent reading does not add to the computed
				// age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example with a limit of 86400000: a timestamp 90000000 ms old exceeds it and
					// gives STALE, and a timestamp later than now gives a negative age, also
					// STALE.
					long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0) {
						if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
							saveStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// Only a complete, uncancelled and fresh enough load gets here; AudioService
					// is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					Playlist playlist = loader.build(this);
					saveStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled loader skips this, so the status stays at the LOADING value
				// onHandleIntent stored.
				if (loader.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} catch (FileNotFoundException fnfe) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			saveStatus(failStatus);
		}
		return null;
	}	

	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(LOCAL_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			String strStatus = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as busy for both loading and saving, since an expand reads the loaded
		// playlist and can be followed by a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so a
	 * readStatus after this returns sees the new value.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(LOCAL_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; an
	 * IOException from the loader does the same.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success;
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader alone instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {	
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					success = true;
					Intent saved = new Intent();
					saved.setAction(Audio358332_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(Audio358332_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
				} catch (IOException ioe) {	
					ioe.printStackTrace();
					success = false;
				}
			}
			else {
				return;
			}
		}
		else {
			success = false;
		}
		if (!success) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, because every result and error broadcast goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename check, so isBusyLoading reports true for the whole
				// request.
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra defaults to 86400000 ms; createLoadIntent supplies 0, which
				// disables the age check.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {			
					final Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
					// Cancellation is tested before the result, so a cancel wins even when
					// loadPlaylist returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(Audio358332_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers of PLAYLIST_LOADED can
							// fetch it through getLoadedPlaylist.
							loadedPlaylist = playlist;	
							loaded.putExtra(Audio358332_PlaylistManager.EXTRA_FILENAME, filename);
							loaded.putExtra(Audio358332_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
					else {
						Intent notLoaded = new Intent();
						notLoaded.setAction(Audio358332_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);	
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notLoaded.putExtra(Audio358332_PlaylistManager.EXTRA_STATUS, status.name());
						notLoaded.putExtra(Audio358332_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);	
					} 
				}
				else {
					// No load is attempted for a null or empty filename.
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
				}
			}			
			else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Starts from the last loaded or expanded playlist; without one the request fails
				// with ERROR_EXPANDING and no ids.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each of the four ids must name a string-array resource; the default 0 is not
					// a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag set and a non-empty filename.
					final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);	
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Id and title, and below the description, image, author and link,
							// come from the loaded playlist; only the tracks come from the
							// resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);								
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId); 
								expander.description = playlist.description;		
								expander.imageUrl = playlist.imageUrl;							
								expander.author = playlist.author;		
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the work, so a cancel that arrives mid-expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					}
					else if (expandedPlaylist != null) {	
						saveStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before the EXPANDED broadcast and
						// before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expanded = new Intent();
							expanded.setAction(Audio358332_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);	
							loadedPlaylist = expandedPlaylist;
							expanded.putExtra(Audio358332_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// The save runs in this same request, moving status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
						}
					}
					else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					}
				}
				else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently loaded; a null one ends in ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}			
			else if (ACTION_CANCEL.equals(action)) {
				// use onStartCommand instead
			}
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel can reach a job
			// onHandleIntent is still running; the cancel intent is still passed to super and
			// queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null, so
	 * callers save the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(Audio358332_PlaylistManager.BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);	
		error.putExtra(Audio358332_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(Audio358332_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(Audio358332_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);	
	}

	/**
	 * Shared by the action and broadcast names; the extras and the preferences file use their own
	 * fixed strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925.Audio358332.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * Private preferences file in which saveStatus keeps the status under PREF_STATUS.
	 */
	private static final String LOCAL_PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358332.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

}
