/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, sharing
 * one playlist through a static field that each request reads or replaces. A load reads a file
 * through a PlaylistLoader and checks its age; on success it stores the playlist and broadcasts
 * its id. An expand builds a new playlist from the current one plus four string-array resources,
 * and can save it afterwards; a save writes the current playlist. Each step records its status in
 * a volatile field and in private shared preferences, so static helpers can read progress from
 * other components. A cancel intent is handled in onStartCommand on the main thread, so it can
 * reach a request that is already running.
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
 * Loads, expands and saves playlists on a background thread and reports the
 * results as local broadcasts.
 */
public class Audio358339_PlaylistManager extends IntentService {
	
	static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.action.EXPAND";
	
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	// Broadcast Intent Actions
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.broadcast.ERROR";

	/**
	 * Matches the start of every action and broadcast constant above, but not the extra keys,
	 * which lack the Audio358339 segment.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev731714.app806925.Audio358339.PlaylistManager.";	}
	
    /**
     * Static, so the playlist outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared, so later load or expand requests handled by
     * the same instance are reported as cancelled.
     */
    private volatile boolean cancelled = false;
    
    public Audio358339_PlaylistManager() {
        super("Audio358339_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * Creates an intent that makes this service load the playlist from the
     * given file. A max age of 0 skips the age check.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio358339_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 overrides the one-day default read in onHandleIntent, so loads started
        // from this factory accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l*60*60*24);
            // A null filename is left out of the error broadcast by broadcastError, while an empty
            // one is sent as an empty extra.
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            Playlist playlist = (Playlist)loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after the load returns, because a cancel may arrive while
            // loadPlaylist is blocked; the expander is checked too since one cancel targets both.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
            else if (playlist == null) {
            	Intent loaderFailedIntent = new Intent();
            	loaderFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	loaderFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	loaderFailedIntent.putExtra(EXTRA_STATUS, status.name());
            	loaderFailedIntent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(loaderFailedIntent);
            }
            else {
            	if (playlist != null) {
            		Intent loaderFinishedIntent = new Intent();
            		loaderFinishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		loaderFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Stored before the broadcast goes out, so receivers can read it at once
            		// through getCurrentPlaylist.
            		Audio358339_PlaylistManager.currentPlaylist = playlist;
            		loaderFinishedIntent.putExtra(EXTRA_FILENAME, filename);
            		loaderFinishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(loaderFinishedIntent);
            	}
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion starts from whatever the static field holds, whether set by an earlier
        	// load, expand or setCurrentPlaylist.
        	Playlist inputPlaylist = Audio358339_PlaylistManager.currentPlaylist;
        	if (inputPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError((String)null, (String)null);
        		return;
        	}
        	Playlist expandedPlaylist = null;
        	String playlistId = inputPlaylist.id;
        	
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving needs the extra set to true and a non-empty filename; a null filename passes
        	// this test but savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError((String)null, inputPlaylist.id);
            	return;
        	}
        	else if (inputPlaylist != null) {
        		Resources res = getResources();
        		if (res != null) {
            		// Kept in the field rather than a local so a cancel or onDestroy can stop it
            		// while addTracks and build run.
            		expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
            		if (expander != null) {
            			String[] files = res.getStringArray(filesResId);
            			String[] titles = res.getStringArray(titlesResId);
            			String[] descriptions = res.getStringArray(descriptionsResId);
            			String[] trackTypes = res.getStringArray(trackTypesResId);	
            		
            			expander.description = inputPlaylist.description;
            			expander.author = inputPlaylist.author;
            			expander.imageUrl = inputPlaylist.imageUrl;
            			expander.link = inputPlaylist.link;

            			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            		}	
        		}
        	}
        	// Checked again after building, because a cancel can land during addTracks or build
        	// and must win over a finished result.
        	if (expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError((String)null, playlistId);
            	return;
        	}
            if (expandedPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	// AudioService is told before the broadcast and before the static field is
            	// replaced.
            	AudioService.onPlaylistExpanded(expandedPlaylist);
            	if (expandedPlaylist != null) {
            		Intent expanderFinishedIntent = new Intent();
            		expanderFinishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		expanderFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		Audio358339_PlaylistManager.currentPlaylist = expandedPlaylist;
            		expanderFinishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            		broadcastManager.sendBroadcast(expanderFinishedIntent);
            	}
            	// Saves the expanded playlist, which by now is also the current one, so a later
            	// save intent writes the same data.
            	if (saveAfterExpanding) {
            		savePlaylist(expandedPlaylist, filename);
            	}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError((String)null, playlistId);
            }
        	
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Writes the shared playlist; if none exists savePlaylist sets ERROR_SAVING and
        	// broadcasts an error.
        	savePlaylist(Audio358339_PlaylistManager.currentPlaylist, filename);
        }
    }

	/**
	 * commit writes synchronously, so once this returns, getStatus in any component of the same
	 * process sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358339.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the value set just before, so callers must call setStatus first for
	 * receivers to learn the cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(errorIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy skips cancelling it while status is
		// SAVING so a write in progress is not interrupted.
		loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
        try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(savedIntent);
        	return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio358339_PlaylistManager.currentPlaylist = playlist;
    } 
   
    /**
     * Reads the persisted value, so it works from any context even when the service is not
     * running; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358339.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			final String statusName = prefs.getString("STATUS", defaultStatus.name());
    			return PlaylistStatus.valueOf(statusName);
    		}
		}
    	return defaultStatus;
	}
      
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return playlist;
    	}
        try {
        	// Time is taken before loading, so the load's own duration does not count toward the
        	// file's age.
        	long now = System.currentTimeMillis();
        	loader.load(this, filename);
        	if (loader.isCancelled() || loader.isFailed()) {
        		if (loader.isFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		// A cancelled load returns null without a new status; onHandleIntent then records
        		// CANCELLED_LOADING.
        		return playlist;
        	}
        	long age = now - loader.timestamp;
        	// A zero limit disables the check. Example: a timestamp 10,000 ms before now with a
        	// 5,000 ms limit gives age 10,000 and STALE; a timestamp in the future gives a
        	// negative age and is stale as well.
        	if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
        		setStatus(PlaylistStatus.STALE);
        		return null;
        	}
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
    		// This catch must precede the IOException one because FileNotFoundException is its
    		// subclass; Java rejects the reverse order.
    		setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
        return playlist;
    }
        
    @Override
    public void onDestroy() {
    	// Setting the loader state directly is how a load is cancelled, since the loader offers no
    	// cancel call here, unlike the expander.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null &&  (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
	}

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
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
