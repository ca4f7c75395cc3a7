/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that every instance and the static accessors
 * share. Each step records its progress in the status field and also writes the status name to
 * private shared preferences, so readStatus and the is* helpers can query it from any context.
 * Loading goes through a Playlist.PlaylistLoader. Expanding rebuilds the current playlist through
 * a Playlist.PlaylistExpander from four string-array resources, and saving writes a playlist
 * through a new loader. Outcomes go out as local broadcasts, and onStartCommand intercepts cancel
 * requests.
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

public class Audio358342_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from PREFIX, and getPrefsPrefix exposes it; the extra
	 * keys are spelled out in full and do not start with it.
	 */
	private static final String PREFIX = "com.mivorio.dev731714.app806925.Audio358342.PlaylistManager.";
	/**
	 * Name of the preferences file where updateStatus stores the status name under the key
	 * "STATUS".
	 */
	private static final String PREFS_KEY = "com.mivorio.dev731714.app806925.Audio358342.PlaylistManager";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Set only by a cancel request in onStartCommand on the main thread and never reset here;
	 * volatile so the worker thread sees the change.
	 */
	private volatile boolean cancelled = false;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful load or
	 * expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Passing 0 here overrides the one-day default read in onHandleIntent, so a playlist loaded
	 * this way is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358342_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio358342_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio358342_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a save is not marked cancelled; a loader that
		// is loading is cancelled by setting its state directly, and an expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// An empty or missing filename fails at once; broadcastError omits the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAge);
				// After the load, a cancel flag, a cancelled loader or a cancelled expander all
				// end the request as CANCELLED_LOADING. The expander may be left over from an
				// earlier EXPAND on this instance.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// On success the playlist becomes currentPlaylist before its id is broadcast. On
				// null, the NOT_LOADED broadcast carries the status that loadPlaylist left, such
				// as STALE or NOT_FOUND.
				if (playlist != null) {
					if (playlist != null) {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notifyIntent.putExtra(EXTRA_FILENAME, filename);
						notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				}
				else {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_STATUS, status.name());
					notifyIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notifyIntent);
				}
				
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND always works on the playlist most recently loaded, expanded or set.
				Playlist toExpand = currentPlaylist;
				String toExpandId = null;
				if (toExpand != null) {
					toExpandId = toExpand.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save even when the flag is true. A null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The cancel flag is checked once before the expansion starts. A cancel that
					// arrives during the expansion is caught by the expander check below.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
						playlist = null;
						return;
					}
					else {
						playlist = expandPlaylist(toExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
						return;
					}

					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist. currentPlaylist is switched to it just
						// below.
						AudioService.onPlaylistExpanded(playlist);
					
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					
						// The save uses the expanded playlist, so the final status becomes SAVED
						// or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpandId);
					}
				}
				else {
					// With no current playlist, toExpandId is still null, so the error broadcast
					// carries only the status.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, toExpandId);
				}
			}
				
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If currentPlaylist is null or the filename is missing, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
				
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	
	}
	
	/**
	 * Returns the built playlist or null. It leaves the status at FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or at LOADING on cancel. Replacing the store field lets a cancel request
	 * reach this loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		this.store = new Playlist.PlaylistLoader();
		if (store == null) {
			return playlist;
		}
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		try {
			// The time is taken before the load, so time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			// Returns null. A failed load sets ERROR_LOADING; a cancelled one is left to the caller.
			if (this.store.isCancelled() || this.store.isFailed()) {
				if (this.store.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: maxAge 86400000, now 1000000000 and timestamp 900000000 give an age of
			// 100000000, which exceeds the limit, so the result is STALE. A timestamp in the
			// future gives a negative age and is also STALE, and a maxAge of 0 skips the check.
			long age = now - this.store.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				errorStatus = PlaylistStatus.STALE;
				updateStatus(errorStatus);
				return null;
			}
			playlist = store.build(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException error) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException error) {
			error.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		updateStatus(errorStatus);
		return playlist;
	}
	
	/**
	 * Builds a new playlist that keeps the id and metadata of the given one and takes its tracks
	 * from the four string arrays. Each id must name a string-array resource.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (resources == null) {
			return expandedPlaylist;
		}
		
		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (this.expander == null) {
			return expandedPlaylist;
		}
		
		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		// The metadata is copied so the expanded playlist keeps the author, description and
		// artwork of the original.
		expander.title = playlist.title;
		expander.author = playlist.author;
		expander.description = playlist.description;
		expander.artworkUrl = playlist.artworkUrl;
		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		
		return expandedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// The loader that wraps the playlist replaces store; while the status is SAVING, onDestroy
		// does not cancel it.
		this.store = new Playlist.PlaylistLoader(playlist);
		if (this.store == null) {
			return;
		}
		try {
			// SAVED is set and broadcast only if save returns without an exception.
			store.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notifyIntent);
		}
		catch (IOException error) {
			error.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(Audio358342_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. It reads preferences only, so it needs
	 * no running service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio358342_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				readStatus = PlaylistStatus.valueOf(name);
			}
		}
		return readStatus;
	}
	
	/**
	 * The status extra comes from the status field, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	/**
	 * Runs on the main thread for every start request, so a cancel takes effect while the worker
	 * is still busy. The intent is still passed to super and queued, where onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request is acted on here, before it reaches the work queue
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING, so callers treat an expansion as a load in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Also true during EXPANDING, since an expansion can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static public String getPrefsPrefix() {
		return PREFIX;
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
