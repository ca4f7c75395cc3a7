/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService,
 * driven by LOAD, EXPAND, SAVE and CANCEL actions. Each job writes its progress as a
 * PlaylistStatus into private shared preferences, so the static status queries can read it from
 * any component. Results go out as local broadcasts and to AudioService. The static
 * currentPlaylist links the jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL
 * is handled in onStartCommand on the main thread, before the worker queue sees it, by flagging
 * and cancelling the active loader and expander.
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

public class Audio358334_PlaylistManager extends IntentService {

	/**
	 * Returns whatever the last successful load, expand or setCurrentPlaylist call stored, or null
	 * if none has yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
     * it is. Without this extra, onHandleIntent falls back to a 24 hour limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.action.LOAD", null, context, Audio358334_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    /**
     * Reads the status the service last committed, or UNKNOWN if none was ever written. The stored
     * name must match a PlaylistStatus constant, because valueOf throws for any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING is included because an expand job can also lead on to a load-like change of
	 * currentPlaylist. Callers use this to detect work in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns a built playlist only when loading succeeds and the data is within the age limit.
     * Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), which onHandleIntent copies into the not-loaded broadcast. The loader is
     * kept in a field so that CANCEL and onDestroy can reach it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
            PlaylistStatus errorStatus = null;
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) {
					long playlistAge = now - store.timestamp;
					// For example, with a limit of 86400000 and a timestamp two days old, the age
					// is 172800000, which is over the limit, so the result is STALE and null. A
					// negative age (a timestamp in the future) is also treated as stale.
					if (maxPlaylistAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = store.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (store.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;		
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return result;
	}

	/**
	 * Builds a new playlist with the base's id and title, adding tracks from four parallel
	 * string-array resources. Shuffle and repeat modes are carried over from the base. It returns
	 * null if there is no base playlist.
	 */
	private Playlist expandPlaylist(Playlist base, int audioFilesId, int titlesId, int descriptionsId, int trackTypesId) {
		Playlist result = null;
		if (base != null) {
			Resources res = getResources();
			if (res != null) {
				this.expander = new Playlist.PlaylistExpander(base.id, base.title);
				if (this.expander != null) {
				    String[] audioFiles = res.getStringArray(audioFilesId);
				    String[] titles = res.getStringArray(titlesId);
				    String[] descriptions = res.getStringArray(descriptionsId);
				    String[] trackTypes = res.getStringArray(trackTypesId);

                    this.expander.shuffleMode = base.shuffleMode;
					this.expander.repeatMode = base.repeatMode;
					
					result = this.expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
				}
			}				
		}
		return result;		
	}
	
	/**
	 * Keeps the in-memory status for broadcasts and persists it for readStatus. commit writes
	 * synchronously, so a reader in another component sees the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra holds the current status field, so setStatus must run before this for
	 * receivers to see the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name()); 
		if (filename != null) {
			intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * A null base or an empty or null filename skips straight to ERROR_SAVING plus an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED and returns before reaching the error
	 * path. An IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist base, String filename) {
		if (base != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(base);
			if (store == null) {
				return;
			}
			try {
				if (false) {
					throw (IOException) null;
				}
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	public Audio358334_PlaylistManager() {
		super("Audio358334_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below relies on this manager, which is created before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so a save in progress is not interrupted by the
		// service shutting down. An expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 				
			}			
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); 								
		}
		super.onDestroy();
	}

	/**
	 * Runs one queued intent at a time on the worker thread. A LOAD or EXPAND job starts by
	 * publishing its in-progress status and ends with exactly one broadcast describing the
	 * outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist fresh = loadPlaylist(filename, maxPlaylistAgeMillis);
				// Checks the CANCEL flag and the loader state after loading, so a cancel that
				// arrives mid-load leads to CANCELLED_LOADING instead of a loaded broadcast.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (fresh != null) {
					if (fresh != null) {
						Intent outIntent = new Intent();
						outIntent.setAction("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.broadcast.PLAYLIST_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = fresh;
						outIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
						outIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", fresh.id);
						broadcastManager.sendBroadcast(outIntent);
					}
				} else {
					// The not-loaded broadcast carries the status left by loadPlaylist, such as
					// STALE or NOT_FOUND.
					Intent outIntent = new Intent();
					outIntent.setAction("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
					outIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(outIntent);
				}
				return;
			} else if ("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared current playlist. If none is loaded, the
				// job falls through to ERROR_EXPANDING with no playlist id.
				final Playlist base = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (base != null) {
				    playlistId = base.id;
				    final int audioFilesId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", 0);
				    final int titlesId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", 0);
				    final int descriptionsId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    final int trackTypesId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				    final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				    // A null filename passes the empty check, so with the save flag set,
				    // savePlaylist is still called and then reports ERROR_SAVING.
				    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				    if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, base.id);
				    	return;
				    } else {
					    expanded = expandPlaylist(base, audioFilesId, titlesId, descriptionsId, trackTypesId);
				    }
				    if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);
				    	return;
				    }
				    if (expanded != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService is told before the broadcast is sent and before
				    	// currentPlaylist is replaced.
				    	AudioService.onPlaylistExpanded(expanded);
				    	if (expanded != null) {
				    		Intent outIntent = new Intent();
				    		outIntent.setAction("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = expanded;
				    		outIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				    		broadcastManager.sendBroadcast(outIntent);
				    	}
				    	if (saveAfterExpanding) {
				    		savePlaylist(expanded, filename);
				    	}
				    } else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    }
				    return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				 				
			} else if ("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.action.SAVE".equals(action)) {
				// The save reads whatever currentPlaylist holds when this intent reaches the front
				// of the queue.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.action.CANCEL".equals(action)) {
						// Taken care of in onStartCommand(). 
				return;
			}
		}
	}

	/**
	 * Cancellation has to happen here because onHandleIntent runs jobs one at a time, so a queued
	 * CANCEL would only be seen after the running job finished. The intent is still passed to
	 * super, which queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    if ("com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    	this.cancelled = true;
		    	if (this.store != null) {
		    		this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		    	} 
		    	if (this.expander != null) {
		    		this.expander.cancel(); 
		    	}
		    	stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the shared prefix of the action and broadcast names used by this service.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925.Audio358334.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist Pl){
		currentPlaylist=Pl;
	}

	/**
	 * Static, so it outlives a single service instance and can be reached by the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
}
