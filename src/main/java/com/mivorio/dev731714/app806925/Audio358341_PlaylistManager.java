/*
 * Runs playlist loading, expanding and saving as queued background work, then reports each outcome
 * through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL action intents.
 * onHandleIntent dispatches each action on the worker thread, while onStartCommand handles CANCEL
 * on the main thread by flagging the running loader or expander. Every state change goes through
 * setStatus, which also saves the status to shared preferences so the static isLoading,
 * isExpanding and isSaving queries can read it. The static currentPlaylist is set by LOAD and
 * EXPAND and read by EXPAND and SAVE, so those two need a playlist loaded or set first.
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
 * This service does the heavy lifting of loading, expanding, and saving the
 * playlist, keeping such work off the main thread.
 */
public class Audio358341_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors
	 * used by other classes.
	 */
	private static Playlist currentPlaylist;

	public Audio358341_PlaylistManager() {
		super("Audio358341_PlaylistManager");
	}

	/**
	 * Sets the max age to 0L, which loadPlaylist treats as accepting a cache file of any age.
	 */
	static Intent buildLoadIntent(Context ctx, final String filename) {
		Intent load = new Intent(Audio358341_PlaylistManager.getActionPrefix() + "action.LOAD", null, ctx, Audio358341_PlaylistManager.class);
		load.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		load.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return load;
	}

	/**
	 * Loads the playlist from the named file.
	 * 
	 * @param resource
	 *            Name of the playlist file.
	 * @param cacheMaxAge
	 *            Maximum number of milliseconds that a cache file can exist as
	 *            still cached data. A cache file older than this is ignored.
	 *            Set to 0 or less to accept a file of any age.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String resource, long cacheMaxAge) {
		Playlist result = null;

		try {
			loader = new Playlist.PlaylistLoader();
			if (null == loader) {
				return null;
			}
			// Taken before the load starts, so age is measured from the request rather than from
			// when reading finished.
			long now = System.currentTimeMillis();
			loader.load(this, resource);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// For example, with cacheMaxAge 86,400,000 (one day) and a file stamped two days
				// earlier, age is 172,800,000 and the result is STALE with a null return. A
				// timestamp in the future gives a negative age and is also treated as stale.
				long age = now - loader.timestamp;

				// respect request not to use stale cache
				if (cacheMaxAge > 0 && (age < 0 || age > cacheMaxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// The service is told before the caller's onHandleIntent publishes the playlist as
				// current and broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException x) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the status that setStatus stored, so it works from any context without a running
	 * service. It returns UNKNOWN when nothing has been stored yet. The stored name must match a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences saved = ctx.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager", MODE_PRIVATE);

		if (saved != null && saved.contains("STATUS")) {
			result = PlaylistStatus.valueOf(saved.getString("STATUS", PlaylistStatus.UNKNOWN
					.name())); // second parm is the default if no status is stored
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING broadcast below.
		if (playlist != null && (null != filename && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent saveIntent = new Intent();
				saveIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saveIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}

		// The status must be set before broadcastError, which copies the current status into the
		// broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is kept for the broadcasts, and the stored copy is for the static getStatus.
		this.status = status;
		SharedPreferences saved = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager", MODE_PRIVATE);

		if (null != saved) {
			SharedPreferences.Editor ed = saved.edit();
			if (null != ed) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as saving, because an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of saving is left running so that the save is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Performs the action named by the intent and broadcasts the outcome.
	 * 
	 * @param in
	 *            Details of the calling intent.
	 */
	@Override
	protected void onHandleIntent(Intent in) {
		if (in != null) {
			final String action = in.getAction();

			// load the playlist
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = in.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
				// is absent. buildLoadIntent always supplies 0.
				long cacheMaxAge = in.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000); // assume one day max age

				Playlist loaded;
				if (null != filename && !"".equals(filename)) {
					loaded = loadPlaylist(filename, cacheMaxAge);
				} else {
					// without a filename, can't do anything
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This check comes after the load returns, so a CANCEL that arrives during the
				// load reports CANCELLED_LOADING even when loadPlaylist produced a result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
						.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return; // loading or expanding or both were cancelled
				}

				if (loaded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loaded;
					broadcast.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String filename = null;
				// Captured before expanding so that the error broadcasts can still name the
				// original playlist.
				final String playlistId = playlist != null ? playlist.id : null;

				if (playlist != null) {
					// Each resource id defaults to 0 when its extra is missing. All four string
					// arrays are passed together to addTracks.
					final int filesResId = in.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = in.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = in.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = in.getIntExtra(
							"com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					filename = in.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
					// Saving after expanding is only considered when the filename is not empty.
					if (!"".equals(filename)) {
						saveAfterExpanding = in.getBooleanExtra(
								"com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist != null ? playlist.id : null);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander starts with the current playlist's id and title.
							// The author, artwork, description and link are then copied onto it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.link = playlist.link;

								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel issued while addTracks or build ran is reported here, ahead of the
					// success or failure checks.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The expanded result
						// replaces currentPlaylist afterwards.
						AudioService.onPlaylistExpanded(result);
						playlist = result;
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a later SAVE or EXPAND works on the
						// expanded version.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							// The save runs on the same worker thread, and its status and
							// broadcast follow the EXPANDED broadcast.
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
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Status is SAVING before savePlaylist runs, so onDestroy will not cancel the
				// loader during the save.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = in.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			} else {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent in, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt work
		// already running in onHandleIntent. Marking the loader state and calling cancel on the
		// expander let the running job notice and stop.
		if (null != in
				&& (getActionPrefix() + "action.CANCEL").equals(in.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to the superclass and reaches onHandleIntent,
			// which ignores it.
			stopSelf();
		}

		return super.onStartCommand(in, flags, startId);
	}

}
