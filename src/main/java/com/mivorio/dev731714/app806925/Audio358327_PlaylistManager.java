/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from resource
 * string arrays, and saves it, reporting each outcome through local broadcasts. Work runs on the
 * IntentService worker thread, one intent at a time. A cancel request is handled in
 * onStartCommand, which sets volatile flags and loader state that the worker checks after each
 * step. Each status change is kept in an instance field and also written to SharedPreferences, so
 * the static helpers can read it without the service instance. The loaded or expanded playlist is
 * held in a static field; expand and save both read that field, so a load or setCurrentPlaylist
 * must come first.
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

public class Audio358327_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these while the worker thread assigns
	 * them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the last value passed to setStatus; broadcasts send its name in the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358327.PlaylistManager";
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Only a cancel intent sets this and nothing here resets it, so every later load or expand
	 * handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by all instances of the service. Successful loads and expands write
	 * it; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private static final String STATUS_PREF_KEY = "STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * EXPANDING counts here and also in isSaving, so both return true while an expand is running.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING 
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(
					sp.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.";
	}

	/**
	 * Passing 0 as the max age turns off the staleness check in loadPlaylist, which applies only
	 * when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio358327_PlaylistManager.class);
		serviceIntent.putExtra(FILENAME, filename);
		serviceIntent.putExtra(MAX_AGE_MILLISECS, 0L);  // this feature is unused here
		return serviceIntent;
	}

	public Audio358327_PlaylistManager() {
		super(Audio358327_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is acted on here rather than in onHandleIntent, because onHandleIntent would
		// only see it after the intents queued before it. The intent is still passed to super and
		// queued, where it reaches an empty branch.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state 
					= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading reports true as soon as the
				// intent is handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always sets 0.
				long maxAgeMilliseconds =
						intent.getLongExtra(
								MAX_AGE_MILLISECS, 
								24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked in this order: the service flag, then the loader, then
				// any expander left over from an earlier expand in this instance.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlistLoader != null && playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlistExpander != null
						&& playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so a receiver that calls
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result without cancellation means loadPlaylist already set NOT_FOUND,
					// STALE or ERROR_LOADING; the status name tells receivers which one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the whole expand works on one
				// playlist.
				Playlist info = currentPlaylist;
				if (info != null) {
					String playlistId = info.id;
					Playlist playlist = null;
					// Resource ids default to 0 when missing; Resources.getStringArray throws
					// NotFoundException for an id that does not exist.
					final int urls = intent.getIntExtra(
							FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(
							TITLES_RES_ID, 0);
					final int descs = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					final int tracks = intent.getIntExtra(
							TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)
							&& intent.getBooleanExtra(
									SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, info.id);
						return;
					} else {
						final Resources r = getResources();
						if (r != null) {
							// now expand playlist
							playlistExpander = 
									new Playlist.PlaylistExpander(
											info.id, 
											info.title);
							if (playlistExpander != null) {
								final String[] item_urls = r.getStringArray(urls);
								final String[] item_titles = r.getStringArray(titles);
								final String[] item_descs = r.getStringArray(descs);
								final String[] item_tracks = r.getStringArray(tracks);
								// Gives the expander the current playlist's titles, track types
								// and descriptions before the new arrays are added.
								playlistExpander.titles = info.titles;
								playlistExpander.trackTypes = info.trackTypes;
								playlistExpander.descriptions = info.descriptions;
								playlist = playlistExpander.addTracks(item_urls, item_titles, item_descs, item_tracks).build();
							}
						}
					}
					// onStartCommand can cancel the expander while addTracks or build is running,
					// so this is checked after they return.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so status then moves on to
						// SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the static field holds; if it is null, savePlaylist sets
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish. Otherwise a pending or running loader is
		// marked cancelled. A pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state 
				= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @param maxAge Maximum age of cached file in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on cancellation, failure, staleness or an exception, with status set in
		// each case except cancellation, where the caller sets CANCELLED_LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load. A timestamp later than this gives a negative age, which
				// counts as stale.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					return playlist;
				}
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example with maxAge 86,400,000: a timestamp 90,000,000 ms before now gives an
				// age above maxAge, so the result is STALE. A timestamp 1,000 ms after now gives
				// an age of -1,000, also STALE. With maxAge 0 the check is skipped.
				final long age = now - playlistLoader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Only reached when the load finished and passed the age check, so FRESH and the
				// AudioService call always follow a build.
				playlist = playlistLoader.build(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}        
		return playlist;
	}

	/**
	 * Replaces playlistLoader with one wrapping the playlist, so the SAVING check in onDestroy
	 * applies to this save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = 
					new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is stored before the broadcast, so receivers calling readStatus see
					// the final state.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only when save throws IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the static readers see the new value before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers call setStatus before this. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
