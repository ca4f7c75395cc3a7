/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and announces each outcome with a local broadcast. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static query methods can read progress from
 * any context without a service instance. The static currentPlaylist outlives the service: a
 * successful load stores it, and a later expand or save reads it, so expanding needs an earlier
 * load. Cancel requests are handled in onStartCommand on the main thread, which flags the running
 * loader or expander while the worker is still busy.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio358355_PlaylistManager extends IntentService {
    /**
     * The broadcast and request actions are all built from this prefix, and getActionPrefix
     * exposes it to receivers.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358355.PlaylistManager.";
    /**
     * Extra keys use their own prefix, so senders and receivers must use these exact constants.
     */
    private final static String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Status is persisted under this preferences file and key so that getStatus reads the latest
     * value written by setStatus.
     */
    private final static String PREFERENCES_NAME = "com.mivorio.dev731714.app806925.Audio358355.PlaylistManager";
    private final static String PREFERENCE_STATUS = "STATUS";
    /**
     * Used only when a load intent carries no max-age extra; 86400000 ms is 24 hours.
     */
    private final static int DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches after
     * their work.
     */
    private volatile boolean cancelled;
	/**
	 * Static so that it outlives this service instance; the expand and save requests work on
	 * whatever an earlier load or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio358355_PlaylistManager() {
		super(Audio358355_PlaylistManager.class.getSimpleName());
	}

    static Intent createLoadIntent(Context context, String playlistFile) {
        // Launch service with intent to load the playlist file
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audio358355_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns the staleness check in loadPlaylist off, because that check only
        // runs when maxAgeMillis > 0.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns a playlist only on the FRESH path; every other path returns null after recording the
     * reason with setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so time spent reading the file does not add to its
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Don't build the playlist if the loader was cancelled or has failed
            if (loader.isCancelled() || loader.isFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, fileAge
            // is 90000000 and the status becomes STALE. A timestamp in the future gives a negative
            // age, which also counts as stale.
            long fileAge = now - loader.timestamp;
            if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                // If the maximum age was exceeded, don't try to build the playlist
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Build the playlist from the loaded files
            playlist = loader.build(this);

            setStatus(PlaylistStatus.FRESH);

            // Provide a reference to this playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
            // It's not an error if the playlist does not exist - just return null
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_STATUS)) {
                String synthesizedStatus = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(synthesizedStatus);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING when an
     * IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	
    	// The save goes through a loader wrapping the playlist. While the status is SAVING,
    	// onDestroy leaves this loader running.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
    	
    	try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		
    		Intent broadcast = new Intent();
    		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(broadcast);
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * commit writes synchronously on the calling worker thread, so getStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(android.content.ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, so the handlers rely on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that is still in progress
    	if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	String action = null;
    	
    	if (intent == null) {
    		return;
    	}
    	action = intent.getAction();
    	
    	if (ACTION_LOAD.equals(action)) {
    		// LOADING is stored before the filename check, so isLoadingOrExpanding reports true
    		// from the start of the request.
    		setStatus(PlaylistStatus.LOADING);

    		String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}

    		// Load the playlist
    		Playlist playlist = loadPlaylist(filename, maxAge);

    		// Cancellation can arrive from the main thread while loadPlaylist runs, so the flags
    		// are checked again once it returns.
    		if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		if (playlist != null) {
    			if (playlist != null) {
	    			// Broadcast that the playlist has been loaded
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			
	    			// currentPlaylist is set before the broadcast, so receivers calling
	    			// getCurrentPlaylist get the new playlist.
	    			currentPlaylist = playlist;
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    			broadcastManager.sendBroadcast(broadcast);
    			}
    		} else {
    			// Post a broadcast advising that the playlist was not loaded
    			Intent broadcast = new Intent();
    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			
    			// The status here is the reason loadPlaylist recorded for returning null.
    			broadcast.putExtra(EXTRA_STATUS, status.name());
    			broadcast.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcast);
    		}    		
    	} else if (ACTION_EXPAND.equals(action)) {
    		// Expanding starts from the playlist left by an earlier load; without one it fails at
    		// once with ERROR_EXPANDING.
    		setStatus(PlaylistStatus.EXPANDING);

            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String audioServicePlaylistId = loadedPlaylist.id;

    		// Each id defaults to 0 when its extra is absent, so callers supply all four
    		// string-array resources.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Saving after expansion needs both a non-empty filename and the extra set to true.
    		// For example, a filename of "" gives false whatever the extra says.
    		boolean saveAfterExpanding = (!"".equals(filename)
                    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    : false);

    		// Get the playlist
    		Playlist playlist = null;
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, loadedPlaylist.id);
    			return;
    		} else {
                if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the loaded playlist's id and title and copies its
                        // image, author and description. The tracks come from four string arrays
                        // read from resources.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descResId);
                            String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;

                            playlist = expander.addTracks(fileNames, titles, descriptions, trackTypeNames)
                                    .build();
                        }
                    }
                }
    		}

            // Check for cancellation once more before setting status to expanded
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, audioServicePlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist first. currentPlaylist is then replaced,
                // so a later save stores the expanded version.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    // Broadcast that the playlist has been expanded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs on the same worker thread after the broadcast, so the status moves
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, audioServicePlaylistId);
            }
    	} else if (ACTION_SAVE.equals(action)) {
    		// SAVING is stored before the filename is read, so isSavingOrExpanding reports true at
    		// once; savePlaylist validates the filename.
    		setStatus(PlaylistStatus.SAVING);

    		// Save the playlist
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(currentPlaylist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
            // See onStartCommand
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // still busy. The intent is still passed to super and queued, where onHandleIntent treats
        // it as a no-op.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
