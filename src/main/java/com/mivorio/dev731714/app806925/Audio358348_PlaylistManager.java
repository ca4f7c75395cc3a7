/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the volatile status field and
 * also written to private SharedPreferences, so the static getStatus, isLoading and isBusy helpers
 * can read it from another component. The static currentPlaylist is shared state: a load or an
 * expand replaces it before its success broadcast goes out, and expand and save work on whatever
 * it holds, so a load or setCurrentPlaylist must come first. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader or expander.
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

public class Audio358348_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These two extras go on the outgoing broadcasts, not on incoming request intents.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
	 * get them.
	 */
	private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared in this class, so it affects every intent
	 * this instance handles afterwards.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError copies this value into EXTRA_STATUS, so it must be set before any error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// This is the active playlist, either just loaded or just expanded.
	private static Playlist currentPlaylist;

	public Audio358348_PlaylistManager() {
		super("Audio358348_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context parentContext, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, parentContext, Audio358348_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper parentContext) {
		return getStatus(parentContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper parentContext) {
		PlaylistStatus status = getStatus(parentContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saving and expanding count as busy, but plain LOADING does not.
	 */
	static boolean isBusy(ContextWrapper parentContext) {
		PlaylistStatus status = getStatus(parentContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper parentContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = parentContext.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets a caller set the playlist that a later expand or save will use, without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still inside onHandleIntent. The cancel intent is still passed to super,
	 * and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop without waiting for intent queue to empty
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so teardown does not cut off a save.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				boolean loaded = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the max age defaults to 86400000 ms (24 hours).
				// createLoadIntent always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading. loaded stays false, so neither the
				// cancel branch nor the not-loaded branch below runs.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					loaded = true;
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				// Cancellation is checked after loading and takes priority over a playlist that
				// was returned.
				if (loaded && (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
		                Intent i = new Intent();
		                i.setAction(ACTION_PLAYLIST_LOADED);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                // Do this before broadcasting so the latter has access to it in onReceive.
		                currentPlaylist = playlist;
		                i.putExtra(EXTRA_FILENAME, filename);
		                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcastManager.sendBroadcast(i);
					}
				} else if (loaded) {
		    		// Valid filename, but no playlist was loaded from it.
	                Intent i = new Intent();
	                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                // Sends the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
	                // still LOADING when the loader was cancelled.
	                i.putExtra(EXTRA_STATUS, status.name());
	                i.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses a snapshot so the whole expand works on one playlist, even if
				// currentPlaylist is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing extras default to resource id 0. Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so callers must supply all
					// four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save that follows the expand.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
				    } else if (playlist != null) {
				    	Resources resources = getResources();
				    	if (resources != null) {
					    	expander = new  Playlist.PlaylistExpander(playlist.id, playlist.title);
					    	if (expander != null) {
						    	final String[] expandedFiles = resources.getStringArray(filesResId);
						    	final String[] expandedTitles = resources.getStringArray(titlesResId);
						    	final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
						    	final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
						    	// Carry over the existing playlist's data.
						    	expander.files = playlist.files;
						    	expander.descriptions = playlist.descriptions;
						    	expander.titles = playlist.titles;
						    	expander.trackTypes = playlist.trackTypes;
						    	expandedPlaylist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
					    	}
				    	}
				    }
					// Checks the status so that no second error is broadcast when the earlier
					// cancelled branch already sent one.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
			                // This receives the expanded playlist.
			                // currentPlaylist is replaced just below.
			                AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
				                Intent i = new Intent();
				                i.setAction(ACTION_PLAYLIST_EXPANDED);
				                i.addCategory(Intent.CATEGORY_DEFAULT);
				                // Do this before broadcasting so the latter has access to it in onReceive.
				                currentPlaylist = expandedPlaylist;
				                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					            broadcastManager.sendBroadcast(i);
							}
							// The save runs right after the expanded broadcast on the same thread,
							// so status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Reached when there is no current playlist. The error goes out with a null
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand.
			}
		}
	}

	/**
	 * Assigns the saving loader to the shared loader field, which onDestroy checks, and uses the
	 * saved flag so that any failure path (bad arguments or an IOException) ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
	                i.setAction(ACTION_PLAYLIST_SAVED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                i.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the load finishes, is not cancelled and is fresh; in every
	 * other case it returns null and sets a status. Example: with maxAgeMillis 86400000 and a
	 * stored timestamp 90000000 ms before now, age is 90000000, which exceeds the limit, so the
	 * status is STALE and the result is null. A timestamp later than now gives a negative age and
	 * is also stale. If the loader is cancelled without failing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failureStatus = null;
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;

					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					failureStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failureStatus != null) {
				setStatus(failureStatus);
			}
		}
		return playlist;
	}

	/**
	 * commit writes to disk synchronously, so getStatus called from another component right away
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra always reflects the current status field. Filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}
}
