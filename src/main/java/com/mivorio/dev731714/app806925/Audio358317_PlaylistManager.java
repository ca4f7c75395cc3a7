/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load, expand and save pass their result through
 * the static currentPlaylist, so a load, or a call to setCurrentPlaylist, must come before expand
 * or save, or those report errors. Every status change is also written to shared preferences, so
 * the static query helpers can read progress from any component. Cancel requests are handled in
 * onStartCommand on the main thread and set flags that the worker thread checks.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Class to handle loading, expanding and saving of playlists in background

public class Audio358317_PlaylistManager extends IntentService {
	/**
	 * Without its trailing dot, this prefix is also the shared-preferences file name used by
	 * setStatus and readStatus, so changing it loses the stored status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.";
	
	private static final String ACTION_LOAD = 		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 	ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 	ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = 	EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name in the NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = 		EXTRA_PREFIX + "extra.STATUS";
	/**
	 * These four extras are string-array resource ids that the expand action reads and passes to
	 * addTracks in this order; they default to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = 		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = 	EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 	BROADCAST_PREFIX + "ERROR";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; a successful load, a successful expand or
	 * setCurrentPlaylist replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Each load and each save replaces this loader. It is kept in a field so that cancel and
     * onDestroy can mark the running loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
	public Audio358317_PlaylistManager() {
		super("Audio358317_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age is 24 hours: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms. buildLoadIntent passes 0, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				Playlist playlist = null;
        	    if (filename != null && !"".equals(filename)) {
        	    	playlist = loadPlaylist(filename, maxAgeMilliSecs);
        	    	
        	    	// The result is dropped if a cancel arrived or the loader reports
        	    	// cancellation, and also if an expander left from an earlier expand in this
        	    	// instance reports it.
        	    	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	        	    	if (playlist != null) {
	        	    		if (playlist != null) {
	        	    		    Intent intentLoaded = new Intent();
	        	    		    intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	        	    		    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        	    		    currentPlaylist = playlist;
		        	    		intentLoaded.putExtra(EXTRA_FILENAME, filename);
		        	    		intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	    		broadcastManager.sendBroadcast(intentLoaded);
	        	    		}
		        	    } else {
	        	    		// A null playlist here means loadPlaylist set NOT_FOUND, STALE or
	        	    		// ERROR_LOADING, and the status extra tells receivers which one.
	        	    		Intent intentNotLoaded = new Intent();
	        	    		intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	    		intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        	    		intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
	        	    		intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
	        	    		broadcastManager.sendBroadcast(intentNotLoaded);
		        	    }
        	    	} else {
        	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    		broadcastError(filename, null);
        	    	}
        	    } else {
        	    	// A null or empty filename fails at once, without the loader being created.
        	    	setStatus(PlaylistStatus.ERROR_LOADING);
        	    	broadcastError(filename, null);
        	    }
	        } else if(ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist expandedPlaylist = null;
	        	// The static field is copied to a local, so a setCurrentPlaylist call made during
	        	// the expansion cannot change the input partway through.
	        	Playlist inputPlaylist = currentPlaylist;
	        	if (inputPlaylist != null) {
		        	String playlistId = inputPlaylist.id;
		        	
		        	int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A save is only requested when the flag is true and the filename is not the
		    		// empty string.
		    		boolean isSaveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, inputPlaylist.id);
		        		return;
		        	} else if (inputPlaylist != null) {
		        		Resources res = getResources();
		        		if (res != null) {
			        		String files[] = null;
			        		String titles[] =  null;
			        		String descriptions[] =  null;
			        		String trackTypes[] = null;

			        	    // Stored in the field before addTracks runs, so that a cancel or
			        	    // onDestroy arriving meanwhile can call expander.cancel().
			        	    expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
			        	    if (expander != null) {
				    		    files = res.getStringArray(filesId);
				    		    titles = res.getStringArray(titlesId);
				    		    descriptions = res.getStringArray(descriptionsId);
				    		    trackTypes = res.getStringArray(trackTypesId);
				    		    
				    		    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        	    }
		        		}
		        	} 
		        	
		        	// Cancellation is checked before the result, so a playlist built by an
		        	// expander that was cancelled partway is discarded, not broadcast.
		        	if ((expander != null && expander.isCancelled())) { // cancelled while expanding
	        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	    	broadcastError(null, playlistId);
	        	    } else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
	    				AudioService.onPlaylistExpanded(expandedPlaylist);
	    				if (expandedPlaylist != null) {
	        			    Intent intentExpanded = new Intent();
	        			    intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        			    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	        			    
	        			    // The expanded playlist replaces the current one, so a later SAVE
	        			    // writes the expanded version.
	        			    currentPlaylist = expandedPlaylist;
	        			    intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        			    broadcastManager.sendBroadcast(intentExpanded);
		        	    }
	    				
	    				// The save runs on the same worker thread after the EXPANDED broadcast, so
	    				// receivers see EXPANDED before SAVED or ERROR.
	    				if (isSaveAfterExpanding)
	    					savePlaylist(expandedPlaylist, filename);
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
	    			} 
	        	} else {
	        		// With no current playlist there is no id to report, so the error broadcast
	        		// has neither a filename nor a playlist id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        	
	        } else if(ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);

	        	// A null current playlist or a missing filename makes savePlaylist report
	        	// ERROR_SAVING.
	        	Playlist playlist = currentPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        } else if(ACTION_CANCEL.equals(action)) {

	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. An IntentService handles
		// queued intents one after another, so cancelling through the queue would only take effect
		// after the current work had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
        // While a save is running, the loader is the one writing the file, so it is not cancelled
        // here, which lets the save finish.
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        
        super.onDestroy();
    }
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null; 
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is taken before the load, so the measured age does not include the
            	// load's own duration.
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                // After a cancelled or failed load this returns null; a failed load sets
                // ERROR_LOADING.
                if (loader.isFailed())
                	setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                	return playlist;
                // For example, with now = 5,000,000 and timestamp = 3,200,000, the age is
                // 1,800,000 ms, which is fresh under the default 86,400,000. A negative age, from
                // a timestamp later than now, counts as stale.
                long ageMilliSecs = now - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs <= maxAgeMilliSecs && ageMilliSecs >= 0)) {
                	playlist = loader.build(this);
        			setStatus(PlaylistStatus.FRESH);

        			// Only a fresh playlist is built and passed to AudioService; for a stale one
        			// this method returns null.
        			AudioService.onPlaylistLoaded(playlist);
                } else {
                	setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader field now wraps the playlist being saved, which is why onDestroy leaves
    		// it alone while the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    	    if (loader == null) {
    	    	return;
    	    }
            try {
            	loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			
        	    Intent intentSaved = new Intent();
        	    intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        	    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
        		intentSaved.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(intentSaved);
        		// Returning here skips the error tail, which is reached on invalid input or a
        		// failed save.
        		return;
            } catch (IOException e) {
            	e.printStackTrace();
            }
    	} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	/**
	 * Persisting each status lets readStatus and the is-helpers answer without a reference to the
	 * running service.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
        // commit() writes synchronously, so a readStatus call made right after this sees the new
        // value.
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", playlistStatus.name());
	    		editor.commit();
	        }
        }
	}

	private void broadcastError(String filename, String playlistId) {
	    Intent intentError = new Intent();
	    intentError.setAction(BROADCAST_ERROR);
	    intentError.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reports whatever status was set just before the call, for example CANCELLED_EXPANDING or
	    // ERROR_SAVING.
	    intentError.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intentError.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intentError);
	}

	static Intent buildLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service; the caller still has to pass it to
		// startService.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358317_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't care about age
		return intent;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
	        if (preferences.contains("STATUS")) {
	        	String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        	status = PlaylistStatus.valueOf(statusName);
	        }
        }
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		// Counts EXPANDING as loading too, so this is true throughout load followed by expand.
		boolean isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		boolean isExpanding = status == PlaylistStatus.EXPANDING;
		return isExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		boolean isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isSavingOrExpanding;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist for a later expand or save without running a load first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
