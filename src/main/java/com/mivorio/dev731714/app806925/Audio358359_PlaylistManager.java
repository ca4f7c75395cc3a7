/*
 * Runs playlist work (loading a playlist from a file, expanding it with tracks from string-array
 * resources, and saving it) one intent at a time on the IntentService worker thread. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can query progress from any Context. Results go out as local broadcasts, and the
 * latest playlist is kept in a static field that expand and save read. A cancel intent is
 * intercepted in onStartCommand on the main thread and flags the loader and expander that the
 * worker thread is using.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app806925.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app806925.Playlist.PlaylistLoader;
import com.mivorio.dev731714.app806925.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358359_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist. Expand and save both read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio358359_PlaylistManager() {
		super("Audio358359_PlaylistManager");
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys lack the
	 * "Audio358359." segment and do not share this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925." + "Audio358359." + "PlaylistManager.";
	}

	static Intent createLoadIntent(Context pCtx, String pFilename) {
		Intent result = new Intent(ACTION_LOAD, null, pCtx, Audio358359_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, pFilename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because it
		// treats any value <= 0 as "no limit".
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus lStatus = readStatus(pContext);
		return lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper pContext) {
		return readStatus(pContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper pContext) {
		PlaylistStatus lStatus = readStatus(pContext);
		return lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus persisted. It returns UNKNOWN when nothing has been stored
	 * yet, so callers can check progress without a reference to the running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper pContext) {
		PlaylistStatus lResult = PlaylistStatus.UNKNOWN;
		SharedPreferences lPrefs = pContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (lPrefs != null) {
			if (lPrefs.contains(PREF_STATUS)) {
				String lStr = lPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				lResult = PlaylistStatus.valueOf(lStr);
			}
		}
		return lResult;
	}

	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// While saving, the loader in use is the one savePlaylist created, so a save in progress
		// is not marked cancelled. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		// This runs on the main thread before the intent is queued, so it can flag work that
		// onHandleIntent is already doing. The cancel intent is still passed on to super, and
		// onHandleIntent ignores it.
		if (pIntent != null && ACTION_CANCEL.equals(pIntent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}

	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			String lAction = pIntent.getAction();
			if (ACTION_LOAD.equals(lAction)) {
				setStatus(PlaylistStatus.LOADING);
				
				String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
				long lMaxAge = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (lFilename == null || "".equals(lFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lFilename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(lFilename, lMaxAge);
					// Cancellation takes priority over the load result. Even a successful load
					// reports CANCELLED_LOADING if any of the three flags is set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(lFilename, null);
					} else {
						// A null result leaves the status at STALE, NOT_FOUND or ERROR_LOADING.
						if (newPlaylist == null) {
							Intent lIntent = new Intent();
							lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							lIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lIntent.putExtra(EXTRA_STATUS, status.name());
							lIntent.putExtra(EXTRA_FILENAME, lFilename);
							broadcastManager.sendBroadcast(lIntent);
						} else if (newPlaylist != null) {
							Intent lIntent = new Intent();
							lIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							lIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load; a failed
							// load leaves the previous one in place.
							currentPlaylist = newPlaylist;
							lIntent.putExtra(EXTRA_FILENAME, lFilename);
							lIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(lIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(lAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// A local copy is taken so the rest of this expansion uses the same playlist even
				// if setCurrentPlaylist swaps the static field meanwhile.
				Playlist lInitialPlaylist = currentPlaylist;
				if (lInitialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String lId = lInitialPlaylist.id;
					int lFilesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int lTitlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int lDescriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int lTypesId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test here. In that case
					// savePlaylist later reports ERROR_SAVING.
					boolean lSave = !"".equals(lFilename) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lInitialPlaylist.id);
						return;
					} else if (lInitialPlaylist != null) {
						Resources lResources = getResources();
						if (lResources != null) {
							// The expander is kept in the field so a cancel arriving during
							// addTracks can reach it. It copies the playlist's metadata and then
							// builds a new playlist from four parallel resource arrays.
							expander = new PlaylistExpander(lInitialPlaylist.id, lInitialPlaylist.title);
							if (expander != null) {
								String[] lFiles = lResources.getStringArray(lFilesResId);
								String[] lTitles = lResources.getStringArray(lTitlesResId);
								String[] lDescriptions = lResources.getStringArray(lDescriptionsResId);
								String[] lTypes = lResources.getStringArray(lTypesId);
								expander.author = lInitialPlaylist.author;
								expander.link = lInitialPlaylist.link;
								expander.description = lInitialPlaylist.description;
								expander.imageUrl = lInitialPlaylist.imageUrl;
								newPlaylist = expander.addTracks(lFiles, lTitles, lDescriptions, lTypes).build();
							}
						}
					}
					// A cancelled expander is checked before a null result, so cancellation is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent lIntent = new Intent();
							lIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							lIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							lIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(lIntent);
						}
						// The save runs inside this same intent, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (lSave) {
							savePlaylist(newPlaylist, lFilename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(lAction)) {
				setStatus(PlaylistStatus.SAVING);
				String lFilename = pIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, lFilename);
			} else if (ACTION_CANCEL.equals(lAction)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillis) {
		// Each load creates a fresh loader, so earlier cancel state does not carry over. The field
		// is kept so onStartCommand and onDestroy can cancel it.
		loader = new PlaylistLoader();
		Playlist lResult = null;
		if (loader != null) {
			try {
				// The clock is read before load, so the time spent loading does not count toward
				// the age.
				long lTime = System.currentTimeMillis();
				loader.load(this, pFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Leave the result null
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: clock at 1,000,000 and file timestamp at 940,000 give an age of
					// 60,000. That is within 86,400,000, so the status is FRESH. A negative age,
					// where the timestamp is after the clock reading, counts as STALE unless the
					// max age is <= 0.
					long lPlaylistAge = lTime - loader.timestamp;
					if (pMaxAgeMillis <= 0 || (lPlaylistAge >= 0 && lPlaylistAge <= pMaxAgeMillis)) {
						lResult = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(lResult);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return lResult;
	}

	private void savePlaylist(Playlist pPlaylist, String pFilename) {
		// On invalid input the status becomes ERROR_SAVING and only an error broadcast is sent; no
		// file is written.
		if (pPlaylist == null || pFilename == null || "".equals(pFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the loader field. That is why
			// onDestroy checks for SAVING before cancelling.
			loader = new PlaylistLoader(pPlaylist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, pFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent lIntent = new Intent();
					lIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					lIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lIntent.putExtra(EXTRA_FILENAME, pFilename);
					broadcastManager.sendBroadcast(lIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pFilename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		// commit() writes synchronously, so readStatus calls from other components see the new
		// status as soon as this returns.
		SharedPreferences lPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (lPrefs != null) {
			SharedPreferences.Editor lEditor = lPrefs.edit();
			if (lEditor != null) {
				lEditor.putString(PREF_STATUS, pStatus.name());
				lEditor.commit();
			}
		}
	}

	private void broadcastError(String pFilename, String pPlaylistId) {
		Intent lIntent = new Intent();
		lIntent.setAction(BROADCAST_ERROR);
		lIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure occurred. The filename and
		// playlist id are added only when they are known.
		lIntent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) {
			lIntent.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			lIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcastManager.sendBroadcast(lIntent);
	}
}
