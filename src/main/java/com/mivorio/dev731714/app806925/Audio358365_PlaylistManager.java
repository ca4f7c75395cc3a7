/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll the last written status through the
 * static isX and getStatus helpers. Cancel requests are handled separately on the main thread in
 * onStartCommand, which marks the live loader or expander as cancelled. onHandleIntent checks
 * those flags once the work returns. The static currentPlaylist links the steps: a successful load
 * or expand sets it, and expand and save read it, so expand fails unless a load succeeded first or
 * setCurrentPlaylist was called.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358365_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read in onDestroy and broadcastError, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so every later intent handled by this service
	 * instance sees it as true.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field, rather than as a local, so onStartCommand and onDestroy on the main thread
	 * can cancel a load or save in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public static final String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String FILES_RESOURCE_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RESOURCE_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), parsed in onHandleIntent as the default
	 * maximum age when a load intent has no MAX_AGE_MILLISECS extra.
	 */
	public static final String VALUE_MAX_AGE_MILLISECS_ONE_DAY = "86400000";
	
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev731714.app806925.Audio358365.PlaylistManager";
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	public Audio358365_PlaylistManager() {
		super("Audio358365_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
	 * intent never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio358365_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() { return "com.mivorio.dev731714.app806925.Audio358365.PlaylistManager."; }
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored. The stored text is always written with name()
	 * by setStatus, which keeps valueOf able to parse it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MANAGER_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Here we set the loader's state to cancelled to kill it. 
			// We don't do this while we're saving the playlist
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// And if we're expanding we cancel that as well
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each start request arrives, before the request is queued. A
	 * cancel can therefore reach work already running instead of waiting behind it. The cancel
	 * intent still goes to super and later reaches onHandleIntent, which matches none of its
	 * actions.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Here we check for cancel. The other actions are handled in onHandleIntent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				// It's possible for there to be no loader or expander.
				// If loader or expander were created, then operation will be cancelled.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even if intents are still queued,
				// and onDestroy then repeats the cancellation.
				this.stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// If the extra is missing, the default is one day; a value of 0, as set by
				// createLoadIntent, means no age limit.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, Long.parseLong(VALUE_MAX_AGE_MILLISECS_ONE_DAY));
				if (filename == null || "".equals(filename)) {
					// A bit of protection against bad filenames
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A flag on the service, the loader or the expander counts as a cancel. A
					// cancelled loader returns null from loadPlaylist without setting a status, so
					// this branch is where that status gets set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// If the playlist is null and nothing was cancelled, loadPlaylist has
							// already set a status such as STALE, NOT_FOUND or ERROR_LOADING, and
							// this broadcast carries that status.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcastIntent.putExtra(STATUS, status.name());
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = false;
				// Taken once, so the static value can't change under this expand while it runs.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String id = oldPlaylist.id;
					// All four ids must name string-array resources, because the default 0 is not
					// a valid resource id for getStringArray.
					int filesResId = intent.getIntExtra(FILES_RESOURCE_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID, 0);
					String filenameAfterExpanding = intent.getStringExtra(FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING set and a filename that isn't empty. A
					// missing (null) filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						playlist = null;
						error = true;
					} else {
						if (oldPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// Stored in the field so a cancel arriving during addTracks or
								// build can reach it. The new playlist keeps the old playlist's id
								// and title, and lines below copy over its other metadata.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = oldPlaylist.description;
									expander.album = oldPlaylist.album;
									expander.artist = oldPlaylist.artist;
									expander.artwork = oldPlaylist.artwork;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives while tracks are being added is only noticed here,
					// after build has returned.
					if (!error && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						error = true;
					}
					// On success the order is: EXPANDED status, AudioService notified, broadcast
					// (which replaces currentPlaylist), then the optional save, whose status then
					// replaces EXPANDED.
					if (!error && playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filenameAfterExpanding);
						}
					} else {
						if (!error) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or on I/O error. Cancelled returns
	 * without setting a status, and onHandleIntent then reports the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		try {
			// The time is read before loading, so time spent reading the file doesn't add to the
			// playlist's age.
			final long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return playlist;
			if (loader.isFailed()) {
				setStatus(errorStatus);
				return playlist;
			}
			// Example: with a max age of 86400000 and a timestamp 90000000 ms in the past, the age
			// is over the limit and the result is STALE. A timestamp in the future gives a
			// negative age, which is stale too. A max age of 0 or less skips this check.
			long playlistAge = currentTimeMillis - loader.timestamp;
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				// Playlist is stale
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Yay, we have a loaded, non-stale playlist
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only through one of the exceptions; the other paths return from inside the try.
		setStatus(errorStatus);
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the load-time loader, and while the status is SAVING, onDestroy leaves
				// this one alone.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a null or empty filename, and a save that threw IOException.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This assignment is what lets a later expand or save run after a load succeeds.
		currentPlaylist = playlist;
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before broadcastError for
		// receivers to see the right cause.
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
