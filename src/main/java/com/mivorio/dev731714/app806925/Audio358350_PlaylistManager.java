/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send intents carrying the ACTION_
 * constants; onHandleIntent passes each one to loadPlaylist, the inline expand branch or
 * savePlaylist. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers such as getStatus can check progress from outside the
 * service. The last loaded or expanded playlist is kept in a static field that the expand and save
 * requests read. A cancel intent is handled in onStartCommand on the main thread, which flags the
 * running tasks for the worker to check afterwards.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358350_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix hands it to
	 * other code.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358350.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * These are sent only through LocalBroadcastManager, so receivers must register with that
	 * manager inside the same process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";
	protected static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	protected static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	
	protected static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	
	protected static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	protected static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Used when nothing has been stored yet, both for the in-memory field and for getStatus.
	 */
	protected static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	protected static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358350.PlaylistManager";
	protected static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * Broadcasts copy its name, so setStatus must run before a broadcast is built.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and stays set after the service is destroyed, for
	 * as long as the process lives. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;

	public Audio358350_PlaylistManager() {
		super(Audio358350_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The 0L max age means a playlist loaded through this intent is never reported as STALE. An
	 * intent that lacks the extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358350_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the built playlist and marks FRESH only when the loader neither failed nor was
	 * cancelled and the age check passes. Every other path returns null and leaves STALE,
	 * NOT_FOUND or ERROR_LOADING in status. A cancelled loader leaves LOADING for onHandleIntent
	 * to act on.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader fetcher = playlistTask = new Playlist.PlaylistLoader();
		if (fetcher != null) {
			try {
				// The time is taken before the load, so the time the load itself takes is not
				// counted in the file's age.
				long now = System.currentTimeMillis();
				playlistTask.load(this, filename);
				if (!playlistTask.isCancelled() && !playlistTask.isFailed()) {
					long age = now - playlistTask.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day), a file modified 90,000,000
					// ms ago is STALE. A timestamp later than now gives a negative age, which
					// is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = playlistTask.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (playlistTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the status from preferences rather than from a service instance, so any context can
	 * query it even when the service is not running. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				String statusName = preferences.getString(PREFS_KEY_STATUS, DEFAULT_STATUS.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, a null filename or an empty filename skips the save entirely and goes
	 * straight to the error path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistTask makes onDestroy leave this save alone, because onDestroy
			// skips the loader while the status is SAVING.
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if (playlistTask != null) {
				try {
					playlistTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every failure, whether bad input or an IOException, ends as ERROR_SAVING plus an error
		// broadcast carrying the filename, which may be null.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name as the reason. The filename and playlist ID
	 * are included only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result is sent through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled by setting its state directly, unless a save is under way. An
		// expander is cancelled through cancel() whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning())) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored before the filename is checked, so a missing name still goes
			// through LOADING before ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio358350_PlaylistManager.EXTRA_KEY_FILENAME);
				// Example: an intent without this extra gets DateUtils.DAY_IN_MILLIS, that is
				// 86,400,000 ms. createLoadIntent passes 0, which turns the check off.
				long maxAgeMillis = intent.getLongExtra(Audio358350_PlaylistManager.EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING if a cancel arrived during the load.
					if (cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_FILENAME, filename);
							broadcastIntent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why no playlist was loaded, for example
						// STALE or NOT_FOUND as left by loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_STATUS, status.name());
						broadcastIntent.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the static playlist once, so the whole expansion works on one playlist
				// even if currentPlaylist is replaced while it runs.
				Playlist original = currentPlaylist;
				String currentPlaylistId = null;
				Playlist expanded = null;
				if (original != null) {
					currentPlaylistId = original.id;
					// A missing resource ID extra leaves 0, and Resources.getStringArray throws
					// Resources.NotFoundException for that ID.
					int resFilesId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
					int resTitlesId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
					int resDescriptionsId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int resTrackTypesId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
					// Example: with no filename extra, null is not equal to "", so the save flag
					// decides alone. If it is true, savePlaylist then receives null and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(original.id, original.title);
							if (expandTask != null) {
								String[] files = res.getStringArray(resFilesId);
								String[] titles = res.getStringArray(resTitlesId);
								String[] descriptions = res.getStringArray(resDescriptionsId);
								String[] trackTypes = res.getStringArray(resTrackTypesId);
								// The new expander starts with the original playlist's
								// description, files, titles and track types. addTracks then takes
								// the four resource arrays, and build() on the expander it returns
								// gives the expanded playlist.
								expandTask.description = original.description;
								expandTask.files = original.files;
								expandTask.titles = original.titles;
								expandTask.trackTypes = original.trackTypes;
								Playlist.PlaylistExpander resultTask = expandTask.addTracks(files, titles, descriptions, trackTypes);
								expanded = resultTask.build();
							}
						}
					}
					// Checked after the expansion, so a cancel from onStartCommand that reached
					// expandTask turns a finished expansion into CANCELLED_EXPANDING.
					if (expandTask != null && expandTask.isCancelled()) {
						// Task was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is switched
						// to the expanded one only below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent br = new Intent();
							br.setAction(BROADCAST_PLAYLIST_EXPANDED);
							br.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							br.putExtra(Audio358350_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(br);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVED
						// or ERROR_SAVING, and receivers see a separate save result.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always works on whatever playlist the last load or expansion stored. If
				// none exists, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so a cancel can reach tasks while the worker
			// is still inside onHandleIntent. The volatile fields make the flags visible to that
			// thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistTask != null) {
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still handed to the superclass and queued, but onHandleIntent
		// ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
