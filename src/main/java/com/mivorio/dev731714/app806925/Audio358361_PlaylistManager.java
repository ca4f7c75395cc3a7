/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Every phase change goes through setStatus, which stores the status
 * in SharedPreferences so the static readStatus helpers can query it from any ContextWrapper. The
 * static currentPlaylist is shared with callers: a successful load or expand replaces it, and the
 * expand and save actions read from it. A cancel request is handled at once in onStartCommand on
 * the main thread, where it sets volatile flags that the worker thread checks between steps.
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

public class Audio358361_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.dev731714.app806925.Audio358361.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358361.PlaylistManager";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	public static final String ACTION_CANCEL_LOADING = PREFIX + "action.CANCEL";

	public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";

	public static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";

	public static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
        
	public static final String BROADCAST_EXPAND_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives any one service instance; onHandleIntent reads and writes it from the
	 * worker thread while callers reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a saved file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio358361_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, because valueOf throws on anything else; setStatus writes name(), so it meets
	 * that rule.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if ((preferences != null) && preferences.contains(STATUS_KEY)) {
			value = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, which is why these fields are volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio358361_PlaylistManager() {
		super("Audio358361_PlaylistManager");
	}

	/**
	 * Reports the current status field, so callers must call setStatus first. A null filename or
	 * id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPAND_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The time is taken before load(), so the age does not include the time spent reading the
	 * file. For example, with maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000
	 * and the playlist is built and marked FRESH. A timestamp in the future gives a negative age
	 * and counts as STALE. If the loader was cancelled, the status is left as it was and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING. An IOException falls through to the same error path. Only a successful save
	 * returns early and sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the preference is written before this returns and a
	 * readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is running, the loader is not marked cancelled, so the file write is not
	 * interrupted by the service stopping. Any pending or running expander is cancelled either
	 * way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default max age is one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from onStartCommand may have landed during the load. Any of the
					// three cancel signals sends the flow to CANCELLED_LOADING below, in place of
					// a loaded or not-loaded broadcast.
					if (!cancelled) {
						if ((playlistLoader == null) || !playlistLoader.isCancelled()) {
							if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										Intent newintent = new Intent();
										newintent.setAction(BROADCAST_PLAYLIST_LOADED);
										newintent.addCategory(Intent.CATEGORY_DEFAULT);
										currentPlaylist = playlist;
										newintent.putExtra(EXTRA_FILENAME, filename);
										newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
										broadcastManager.sendBroadcast(newintent);
									}
								} else {
									Intent newintent = new Intent();
									newintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									newintent.addCategory(Intent.CATEGORY_DEFAULT);
									// Carries the status loadPlaylist left: NOT_FOUND, STALE or
									// ERROR_LOADING.
									newintent.putExtra(EXTRA_STATUS, status.name());
									newintent.putExtra(EXTRA_FILENAME, filename);
									broadcastManager.sendBroadcast(newintent);
								}
								return;
							}
						}
					}
					// Reached only when one of the cancel checks above failed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever the last load or expand left in currentPlaylist. If
				// it is null, the action fails with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when missing. getStringArray throws
					// Resources.NotFoundException for 0 or an unknown id, so every one of these
					// extras must name a string-array resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a requested save still
					// runs, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expander is built from the current playlist's id and
									// title, and then takes its artist, album, genre and image
									// URL, so the expanded playlist keeps the same metadata.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.artist = playlist.artist;
									expander.album = playlist.album;
									expander.genre = playlist.genre;
									expander.imageUrl = playlist.imageUrl;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// Checked again after building, because a cancel can arrive from
					// onStartCommand while the tracks are being added.
					if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							// The order here is: set the status, notify AudioService, replace
							// currentPlaylist and broadcast, then save. When the save runs, the
							// status moves on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent newintent = new Intent();
								newintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								newintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								newintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(newintent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds at the moment this intent is handled, not
				// at the moment it was sent.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are acted on immediately here instead of waiting
		// in the onHandleIntent queue
		if (intent != null) {
			final String action = intent.getAction();
			// Marks the running loader and expander as cancelled so the worker thread's checks
			// stop its work. stopSelf then leads to onDestroy, which cancels anything still
			// pending or running.
			if (ACTION_CANCEL_LOADING.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Still passes the intent to IntentService so it is queued; onHandleIntent does nothing
		// for a cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

}
