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
 * An {@link IntentService} subclass for managing Playlist objects.
 * You can start an IntentService using {@link Context#startService}. The
 * IntentService will create a default worker thread that
 * runs in the background.
 */
public class Audio358310_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.";
    }

    private static final String actionPrefix = getActionPrefix();

    // Extras use a prefix without the section id
    private static final String extraPrefix = "com.mivorio.dev731714.app806925.PlaylistManager.";

    // Name of the preferences holding the status
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358310.PlaylistManager";

    // Actions
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    // Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

    // Extras
	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME"; // The filename of the playlist to load
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS"; // The age of the playlist to load, as compared to the playlist date, if any
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS"; // The status of the playlist manager
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID"; // The id of the playlist
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	// Current playlist
	private static Playlist currentPlaylist = null;
	
	// status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    // PlaylistManager cancelled flag
    private volatile boolean cancelled = false;

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager = null;

    /**
	 * Returns the intent for loading a playlist.
	 *
	 * @see IntentService
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358310_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check. The 24-hour default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist status stored in the preferences
	 * 
	 * @param context the application context
	 * @return the current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
            if (settings.contains("STATUS")) {
            	// Enum.valueOf throws IllegalArgumentException if the stored name no longer
            	// matches a PlaylistStatus constant.
            	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
    	}
    	return status;
	}
	
	/**
	 * Returns true if the playlist is currently being retrieved
	 * 
	 * @param context the application context
	 * @return true if the playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading and also as saving, since an expand may end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns true if the playlist is currently being expanded
     *
     * @param context the application context
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Returns true if the playlist is currently being saved
	 * 
	 * @param context the application context
	 * @return true if the playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Set the Current Playlist
	 * 
	 * @param playlist the Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist is shared by every instance of this service and outlives a
		// destroyed instance within the process.
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the Current Playlist
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio358310_PlaylistManager() {
		super("Audio358310_PlaylistManager");
	}

    /**
     * Get the LocalBroadcastManager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup
     */
    @Override
    public void onDestroy() {
        // Cancel any loader or expander
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to
                // long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	            	// Broadcast playlist not loaded due to error
		            broadcastError(filename, null);
				} else {
		            // Get the playlist
		            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
		            // Check if cancelled or playlist not loaded
		            if (cancelled ||
		            		(playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation is checked before the null result, so a cancelled load
						// reports CANCELLED_LOADING through BROADCAST_ERROR rather than
						// BROADCAST_PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	// Broadcast playlist not loaded due to CANCELLED_LOADING
			            broadcastError(filename, null);
		            } else if (playlist == null) {
			            // Broadcast playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
			            // ERROR_LOADING, or still LOADING if the loader was cancelled or failed
			            // without throwing.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
		            } else {
		            	if (playlist != null) {
                            // Broadcast new playlist loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            }
				}
            }  else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                Playlist currentPlaylist = Audio358310_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Nothing to expand
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so every error broadcast below can name the
                // playlist.
                String playlistId = currentPlaylist.id;

                // Get the extras
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Get the expanded playlist
                final Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    // Get the resources
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander == null) {
                            expandedPlaylist = null;
                        } else {
                            // Get the arrays
                            String[] filesArray = resources.getStringArray(filesId);
                            String[] titlesArray = resources.getStringArray(titlesId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.link = currentPlaylist.link;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.author = currentPlaylist.author;
                            expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // See if cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast playlist not loaded due to cancelled
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast playlist not loaded due to error
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Trigger Expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast playlist expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The local currentPlaylist shadows the static field, so the class qualifier
                    // is needed to replace the shared playlist. It is replaced only after a
                    // successful expand.
                    Audio358310_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Save the expanded playlist
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Get the filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/**
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMillis the maximum age allowed for this playlist to be loaded. If it's older than this, it will not be used.
	 * @return the playlist from the given filename
	 */
	private Playlist loadPlaylist(String filename,  long maxAgeMillis) {
        Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			if (playlistLoader != null) {
                // The start time is taken before load(), so the age is measured from when loading
                // began, not after the file was read.
                long loadproc_starttime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long lastUpdateAge = (loadproc_starttime - playlistLoader.timestamp);

					// A maxAgeMillis of 0 or less skips the age check. A negative age means
					// the timestamp lies after the start time and is also treated as stale. Example:
					// with 86,400,000 ms allowed, a playlist updated 90,000,000 ms before the
					// start is stale.
					if (maxAgeMillis > 0 && (lastUpdateAge < 0 || lastUpdateAge > maxAgeMillis)) {
						// Playlist is deemed to be stale
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// Playlist is deemed to not be stale
						playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before IOException because FileNotFoundException is its
			// subclass. Java rejects the reverse order.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
	}

    /**
     * Write the playlist to a file
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here. broadcastError then leaves out the filename extra.
            broadcastError(filename, null);
            return;
        }

        // Write the file
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from loading, so a later cancel or onDestroy acts on this
        // saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);

        // Broadcast playlist saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Stops the PlaylistManager as soon as possible
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check that this is an action command
		if (intent != null) {
			// Cancel the action
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the cancel intent arrives, while the
                // worker may still be busy. That is why cancelled, the loader and the expander are
                // volatile. The intent is still passed to super and queued, where it does nothing.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

				// stopSelf() ends the service even with intents still queued, and onDestroy then
				// cancels any running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Save the PlaylistManager's new Status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The status is persisted so readStatus can answer for other components. commit() writes
        // synchronously on the worker thread, so the value is visible before any following
        // broadcast.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error to allow the UI to update
     *
     * @param filename the filename
     * @param playlistId  the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from the status. The filename and playlist id extras
        // are present only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
