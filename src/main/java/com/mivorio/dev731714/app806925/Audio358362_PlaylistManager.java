/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions,
 * and each branch records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can check
 * progress from other components. The most recent playlist is held in a static field that persists
 * between intents, so EXPAND and SAVE work on whatever an earlier LOAD or EXPAND stored there.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader and
 * expander before the intent is queued.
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

public class Audio358362_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358362.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are suffixes, not complete actions: every send site prepends ACTION_PREFIX, so
	 * receivers must register for the concatenated string.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status name is stored, in the preferences file named by the action
	 * prefix without its trailing dot.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Static so it outlives a single service instance; the LOAD and EXPAND branches replace it,
	 * and SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * runs on the worker thread and reads these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader fileHandler;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	

	public Audio358362_PlaylistManager() {
		super("Audio358362_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * limit is positive.
	 */
	static Intent createLoadIntent(Context context, String filesPath) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio358362_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filesPath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a built playlist only when the load finishes without cancellation or failure and
	 * passes the age check; otherwise it returns null and leaves the reason in status. When the
	 * loader is cancelled without failing, status stays at the LOADING value set by the caller.
	 */
	private Playlist loadPlaylist(String filesPath, long maxAgeMilliSecs) {

		Playlist playlist = null;

		fileHandler = new Playlist.PlaylistLoader();

		if (fileHandler != null) {
  			try {
				// now is captured before load runs, so time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, filesPath);
  				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
  					long age = now - fileHandler.timestamp;
  					// Example: with a limit of 500 and a timestamp 1000 ms before now, age is 1000
  					// > 500, so the result is STALE and null. A timestamp in the future gives a
  					// negative age and is also treated as stale.
  					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
  						setStatus(PlaylistStatus.STALE);
  					} else {
  						playlist = fileHandler.build(this);
  						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	/**
	 * Reads the same preferences file that setStatus writes, so any component with a
	 * ContextWrapper can query progress, even after the service has stopped. Returns UNKNOWN when
	 * no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
  			getActionPrefix().substring(0, getActionPrefix().length() - 1),
  			MODE_PRIVATE
  		);
		if (settings != null && settings.contains(STATUS)) {
  			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
  		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saving needs a non-null playlist and a non-empty filename. Any other input, or an
	 * IOException from save, falls through to ERROR_SAVING and an error broadcast. The early
	 * return after success skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			try {
				fileHandler.save(this, filename);
  				setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
  				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
  		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	
	/**
	 * Updates the in-memory field and persists the name with commit(), which writes synchronously,
	 * so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
  			getActionPrefix().substring(0, getActionPrefix().length() - 1),
  			MODE_PRIVATE
  		);
		if (settings != null) {
  			SharedPreferences.Editor editor = settings.edit();
  			if (editor != null) {
  				editor.putString(STATUS, status.name());
  				editor.commit();
  			}
  		}

	}

	/**
	 * The current status name goes into every error broadcast so that receivers can tell which
	 * kind of failure occurred. The filename and playlist id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_ERROR);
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

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
		// Every broadcast call depends on this field, and the framework runs onCreate before
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left alone.
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			if (fileHandler.isPending() || fileHandler.isRunning()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
    	super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

        	String action = intent.getAction();

        	if (ACTION_LOAD.equals(action)) {
        		
        		// LOADING is written before the extras are checked, so observers see it even when
        		// the filename turns out to be missing.
        		setStatus(PlaylistStatus.LOADING);
        		
        		String filesPath = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000
				);
        		Playlist playlist = null;
        		if (filesPath == null || "".equals(filesPath)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filesPath, null);
        		} else {
        			playlist = loadPlaylist(filesPath, maxAgeMilliSecs);
        			// Cancellation is checked first, so a load cancelled through onStartCommand
        			// reports CANCELLED_LOADING even if a playlist came back.
        			if (cancelled
        		    	|| fileHandler != null && fileHandler.isCancelled()
        		    	|| expander != null && expander.isCancelled()
        			) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filesPath, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filesPath);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        			} else {
   						if (playlist != null) {
   							Intent playlistLoadedIntent = new Intent();
	   						playlistLoadedIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
	   						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist sees the new playlist.
							loadedPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filesPath);
	   						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
   						}
        			}
        		}
        	
        	} else if (ACTION_EXPAND.equals(action)) {
        		
        		setStatus(PlaylistStatus.EXPANDING);

        		Playlist playlist = null;
        		
        		// A local copy of the static field lets the rest of this branch work on one
        		// snapshot even if setLoadedPlaylist replaces it meanwhile.
        		Playlist loadedPlaylist = Audio358362_PlaylistManager.loadedPlaylist;
        		
        		if (loadedPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		} else {

	        		String playlistId = loadedPlaylist.id;

	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filesPath = intent.getStringExtra(EXTRA_FILENAME);

	            	// A save runs only when the flag is set and the filename is not empty. A null
	            	// filename passes this check, but savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filesPath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	        		// A cancel that arrived earlier stops the branch before any resources are read
	        		// and leaves the status at CANCELLED_EXPANDING.
	        		if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
	        		} else if (loadedPlaylist != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
			    			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
			    			if (expander != null) {
		        				// Read the track arrays from the resources and add them to the playlist.
        	    				String[] files = resources.getStringArray(filesResId);
        	    				String[] titles = resources.getStringArray(titlesResId);
        	    				String[] descriptions = resources.getStringArray(descriptionsResId);
        	    				String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts with only the id and title, so the remaining
								// metadata is copied to keep it in the expanded playlist.
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
        	    				playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
			    			}
		    			}
	        		}
	        		
	        		// A cancel that arrives while tracks are being built overrides a finished
	        		// result.
	        		if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
	        		} else if (playlist == null) {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
	        		} else {
	        			// After EXPANDED, AudioService is notified, the static playlist is
	        			// replaced and the broadcast is sent. An optional save then moves the
	        			// status on to SAVED or ERROR_SAVING.
	        			setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
	           				Intent playlistExpandedIntent = new Intent();
	    					playlistExpandedIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
	    					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					Audio358362_PlaylistManager.loadedPlaylist = playlist;
	    					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(playlistExpandedIntent);
	   					}
	        			if (saveAfterExpanding) {
	        				savePlaylist(playlist, filesPath);
	        			}
	        		}
        		}

        	} else if (ACTION_SAVE.equals(action)) {
        		// SAVE uses the static playlist; if none has been loaded, savePlaylist reports
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
            	String filesPath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filesPath);

        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand.
        	}

        }
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the work already
	 * running instead of waiting behind it. The cancelled flag stays true for the rest of this
	 * instance, so later LOAD or EXPAND intents it handles report cancellation. The intent still
	 * goes to super, so it is queued and later reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
