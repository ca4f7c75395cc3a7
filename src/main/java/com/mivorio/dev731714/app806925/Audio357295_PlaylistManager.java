/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also persisted in private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers
 * without binding to the service. The static currentPlaylist is the shared hand-off between
 * requests: load and expand replace it, while expand and save read it. Cancel requests are caught
 * in onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

/**
 * Handles PlaylistManager load/expand/save actions in the background.
 */
public class Audio357295_PlaylistManager extends IntentService {
	/**
	 * Request actions that onHandleIntent handles; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through the local broadcaster, one per outcome.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file holding the last status under SP_STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager";
	private static final String SP_STATUS_KEY = "STATUS";

	private static String actionPrefix = "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.";
	/**
	 * Static, so it outlives a service instance between intents; setCurrentPlaylist lets other
	 * code seed it before an expand or save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so it lasts for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept so that onStartCommand and onDestroy can cancel the task in progress from another
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus persists each change.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio357295_PlaylistManager() {
		super("Audio357295_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; a load intent without this
	 * extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String newFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio357295_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, newFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is stale, missing or unreadable, or when
	 * the loader ends cancelled or still running; in that last case the status is left at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the time of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isRunning()) {
					long ageMilliSecs = now - loader.timestamp;
					// Example: with a max age of 86400000 and a file stamped 90000000 ms before
					// now, the age exceeds the limit and the status becomes STALE. A negative age,
					// meaning a timestamp in the future, also counts as stale, and a max age of 0
					// skips the check.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// Playlist file is too old; don't load it
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus cachedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_STATUS_KEY)) {
			String cachedStatusName = sp.getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			cachedStatus = PlaylistStatus.valueOf(cachedStatusName);
		}
		return cachedStatus;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED with the
	 * filename; missing input or an IOException instead gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Playlist or filename not specified
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set before it is persisted, so broadcastError, which reads status, sees the new
	 * value; commit writes synchronously, so readers in other components see it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null, so
	 * receivers must allow for absent extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus cachedStatus = readStatus(ctxWrapper);
		return cachedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus cachedStatus = readStatus(ctxWrapper);
		// EXPANDING counts as loading as well.
		return cachedStatus == PlaylistStatus.LOADING
				|| cachedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus cachedStatus = readStatus(ctxWrapper);
		// EXPANDING also answers true here, because an expand with SAVE_AFTER_EXPANDING goes on to
		// call savePlaylist.
		return cachedStatus == PlaylistStatus.SAVING
				|| cachedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any pending loader or expander tasks
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				// Filename not specified
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
				// Cancellation takes priority over a loaded result: even if loadPlaylist built a
				// playlist and told AudioService, the outcome is CANCELLED_LOADING and
				// currentPlaylist is not replaced.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Playlist loaded; broadcast result
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Playlist not loaded; broadcast status
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
					// the loader stopped without finishing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs an earlier load or setCurrentPlaylist.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = (originalPlaylist != null) ? originalPlaylist.id : null;
			// All four ids must be supplied: a missing extra gives 0, and getStringArray throws
			// Resources.NotFoundException for an id that has no array.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a non-empty filename; a null filename still passes
			// this test and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, (originalPlaylist != null) ? originalPlaylist.id : null);
				return;
			} else if (originalPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expander keeps the original id, title, shuffle mode and repeat mode, and
					// adds the four resource arrays as tracks.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (expander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.shuffleMode = originalPlaylist.shuffleMode;
						expander.repeatMode = originalPlaylist.repeatMode;
						expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand or onDestroy while tracks are
			// being added, and that outcome overrides any playlist that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Playlist expanded; broadcast result
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// ends at SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; a null playlist gives ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect while an earlier intent is still being handled. The cancel intent is still passed
		// to super and reaches onHandleIntent, where nothing is done with it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel this service's actions at first opportunity
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
