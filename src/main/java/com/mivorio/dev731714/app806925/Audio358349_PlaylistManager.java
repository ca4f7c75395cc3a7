/*
 * Runs playlist work (load, expand, save) on an IntentService worker thread and reports each
 * outcome through local broadcasts. Load and save go through Playlist.PlaylistLoader, while expand
 * builds a new playlist from four string-array resources through Playlist.PlaylistExpander and can
 * save the result afterwards. The static currentPlaylist holds the latest result, so expand and
 * save act on whatever the last successful load or expand, or setCurrentPlaylist, left there.
 * Status changes are written both to a volatile field and to private shared preferences, which the
 * static getters read. Cancel is acted on from the main thread in onStartCommand while the worker
 * may still be busy.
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

public class Audio358349_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches load, expand and save; cancel is acted on in onStartCommand
	 * instead, so it takes effect at once rather than waiting behind running work.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358349.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358349.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358349.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358349.PlaylistManager.action.CANCEL";

	/**
	 * Serves both as the prefix of every broadcast action and as the shared preferences file name.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev731714.app806925.Audio358349.PlaylistManager";

	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

	/**
	 * Static so the playlist outlives each service instance, which is destroyed once its queue
	 * drains; written only on a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Loads sent through this intent skip the staleness check; intents without the extra get a
	 * one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio358349_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Audio358349_PlaylistManager() {
		super("Audio358349_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * When the status is SAVING the loader is the one writing the file, so it is left running;
	 * loads and expansions are flagged so the worker abandons them.
	 */
	@Override
	public void onDestroy() {
		// Leave a save in progress alone
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			// Abandon a pending or running load
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				handleCancel(intent);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
						* 1000);
				handleLoad(filename, maxAgeMilliSecs);
			} else if (ACTION_EXPAND.equals(action)) {
				// Missing resource ids come back as 0, which is never a resource id, so callers
				// must supply all four.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test; if the flag is set, savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				handleExpand(filesId, titlesId, descriptionsId, typesId, saveAfterExpanding, filename);
			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				handleSave(filename);
			}
		}
	}

	/**
	 * Cancellation is checked only after loadPlaylist returns, since a cancel can arrive from the
	 * main thread during the load; it wins over a loaded playlist, which is then dropped without
	 * becoming current. cancelled is never reset, so it stays set for the rest of this service
	 * instance.
	 */
	private void handleLoad(final String filename, final long maxAgeMilliSecs) {
		setStatus(PlaylistStatus.LOADING);
		if ((filename != null) && !"".equals(filename)) {
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
					|| ((this.expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else {
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves whatever currentPlaylist holds at the moment this intent is handled, not when it was
	 * sent.
	 */
	private void handleSave(String filename) {
		setStatus(PlaylistStatus.SAVING);
		final Playlist playlist = currentPlaylist;
		savePlaylist(playlist, filename);
	}

	private void savePlaylist(final Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing this.loader makes onDestroy and handleCancel see the saving loader rather
			// than an earlier loading one.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException; the return
		// above skips this on success.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * unexpandedId is captured first so error broadcasts name the playlist that was being
	 * expanded.
	 */
	private void handleExpand(final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId, boolean saveAfterExpanding,
			final String filename) {
		Playlist result = null;
		setStatus(PlaylistStatus.EXPANDING);
		final Playlist playlist = currentPlaylist;
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String unexpandedId = playlist.id;
		// A cancel that already happened on this instance stops expansion before any resources are
		// read.
		if (this.cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		} else if (playlist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (this.expander != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] types = resources.getStringArray(trackTypesResId);
					this.expander.artist = playlist.artist;
					this.expander.artworkUrl = playlist.artworkUrl;
					this.expander.album = playlist.album;
					this.expander.genre = playlist.genre;
					result = this.expander.addTracks(files, titles, descriptions, types).build();
				}
			}
		}
		// A cancel that arrives during addTracks or build wins over a built result, which is then
		// discarded.
		if ((this.expander != null) && this.expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpandedId);
		} else if (result != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before currentPlaylist is replaced and the expanded broadcast
			// is sent.
			AudioService.onPlaylistExpanded(result);

			if (result != null) {
				final Intent expandedIntent = new Intent();
				expandedIntent.setAction(PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = result;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcaster.sendBroadcast(expandedIntent);
			}
			// The status then goes EXPANDED to SAVING to SAVED or ERROR_SAVING, so the stored
			// status ends up describing the save.
			if (saveAfterExpanding) {
				savePlaylist(result, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, unexpandedId);
		}
	}

	/**
	 * Unlike onDestroy, this marks the loader cancelled even during a save. stopSelf leads to
	 * onDestroy, and IntentService drops queued intents not yet handled.
	 */
	private void handleCancel(Intent intent) {
		this.cancelled = true;
		if (this.loader != null) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null) {
			this.expander.cancel();
		}
		stopSelf();
	}

	/**
	 * The status sent is the current field value, so every caller sets the status before calling
	 * this. Expand errors pass a null filename, and load and save errors pass a null id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(PACKAGE_NAME + ".broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * nowTime is taken before loading, so time spent reading does not add to the age. With maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge and the status is STALE. A
	 * timestamp in the future gives a negative age, which is also stale. Every outcome except
	 * FRESH returns null, and a cancelled loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long nowTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long ageInMilliSecs = nowTime - this.loader.timestamp;
					if ((maxAgeMilliSecs > 0) && ((ageInMilliSecs < 0) || (ageInMilliSecs > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the next step or
	 * broadcast and stays readable after the service is destroyed.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	/**
	 * These checks read the stored status rather than the field, so they work without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getKeyPrefix() {
		return PACKAGE_NAME + ".";
	}
}
