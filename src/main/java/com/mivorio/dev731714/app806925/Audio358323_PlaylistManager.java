/*
 * Runs playlist work on the service's worker thread, one intent at a time: loading a playlist from
 * a named file, expanding the held playlist with tracks from string-array resources, and saving it
 * to a file. Each step records a PlaylistStatus in a volatile field and also in private shared
 * preferences, so the static is-helpers can read progress through any ContextWrapper. Results go
 * out as local broadcasts. The held playlist sits in a static field shared across service
 * instances, so EXPAND and SAVE report an error unless a LOAD or setLoadedPlaylist has filled it.
 * CANCEL is handled in onStartCommand, ahead of the queue, so it can stop work already running.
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

/**
 * onHandleIntent runs on a single background thread while onStartCommand and onDestroy run on the
 * main thread, which is why the fields both sides touch are volatile.
 */
public class Audio358323_PlaylistManager
    extends IntentService
{
    /**
     * Request actions a caller puts on the intent that starts this service; onHandleIntent
     * dispatches on them.
     */
    public static final String ACTION_CANCEL    = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND    = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD      = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE      = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.action.SAVE";
    /**
     * Every action string in this class, request or broadcast, begins with this prefix, so a
     * receiver that matches on it sees both kinds.
     */
    private static final String BROADCAST       = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.";
    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this app process get
     * them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR   = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_EXPANDED = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME             = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS               = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used only when a LOAD intent carries no max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final int MAX_AGE_MILLISECS_DEFAULT = 0x5265c00;
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358323.PlaylistManager";
    /**
     * The single key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String STATUS    = "STATUS";
    /**
     * Set by CANCEL and never cleared within this instance, so later LOAD or EXPAND intents it
     * handles end as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Held in fields so the main thread can cancel the loader or expander while the worker uses
     * it.
     */
    private volatile com.mivorio.dev731714.app806925.Playlist.PlaylistExpander expander;
    private volatile com.mivorio.dev731714.app806925.Playlist.PlaylistLoader fileTask;
    /**
     * Static, so it outlives a single service instance; setLoadedPlaylist, a successful LOAD and a
     * successful EXPAND replace it.
     */
    private static Playlist loadedPlaylist;
    /**
     * broadcastError reads this value, so callers set the status before they send an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio358323_PlaylistManager() {
        super("Audio358323_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, because that test requires a
     * positive limit.
     */
    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358323_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * load sets no status here, so the caller's LOADING stays; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l) {
        // Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // mid-load.
        fileTask = new com.mivorio.dev731714.app806925.Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileTask != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // file's age.
                long time1 = System.currentTimeMillis();
                fileTask.load(this, s);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Age is the start time minus the file's timestamp: start 10000 and timestamp
                    // 4000 give 6000, which is stale against a limit of 5000; a negative age,
                    // meaning a timestamp in the future, is also stale.
                    long time2 = time1 - fileTask.timestamp;
                    if (l > 0L && (time2 < 0L || time2 > l)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh, uncancelled, successful load is built and handed to
                    // AudioService.
                    playlist = fileTask.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * With no stored key the result is UNKNOWN; a stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
    	PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains(STATUS)) {
        	String status2 = sharedpreferences.getString(STATUS, status1.name());
        	status1 = PlaylistStatus.valueOf(status2);
        }
        return status1;
    }

    public static String getActionPrefix() {
        return BROADCAST;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist1) {
        loadedPlaylist = playlist1;
    }

    private void savePlaylist(Playlist playlist1, String s) {
        // A null playlist or a null or empty filename fails at once; the error broadcast carries
        // the filename only when it is non-null.
        if (playlist1 == null || s == null || "".equals(s)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else{
        	setStatus(PlaylistStatus.SAVING);
        	// A loader that wraps the given playlist, stored in the field so onDestroy can see
        	// that a save is in progress.
        	fileTask = new com.mivorio.dev731714.app806925.Playlist.PlaylistLoader(playlist1);
        	if(fileTask != null){
        		try {
            		if (false) throw new IOException(); // Appease Java compiler
					// SAVED and the saved broadcast happen only after save returns without
					// throwing.
					fileTask.save(this, s);
					setStatus(PlaylistStatus.SAVED);
            		Intent intent = new Intent();
            		intent.setAction(ACTION_PLAYLIST_SAVED);
            		intent.addCategory(Intent.CATEGORY_DEFAULT);
            		intent.putExtra(EXTRA_FILENAME, s);
            		broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
	                e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(s, null);
				}
        	}
        }
    }

    private void setStatus(PlaylistStatus Status) {
        status = Status;
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                String statusStr = Status.name();
				editor.putString(STATUS, statusStr);
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so the reason a receiver sees is whatever
		// setStatus last wrote.
		intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any context; the
     * status is not reset when the service ends.
     */
    static boolean isExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        if (readStatus(contextwrapper) != PlaylistStatus.EXPANDING)
            flag = false;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.LOADING && playliststatus != PlaylistStatus.EXPANDING)
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.SAVING && playliststatus != PlaylistStatus.EXPANDING)
            flag = false;
        return flag;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast sent from onHandleIntent depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled during SAVING, so shutdown does not mark an in-progress save
        // as cancelled; the expander is cancelled whenever it is pending or running.
        if(status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())){
        	fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
        	expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String playlistId;
		String filename;
		Playlist playlist;
		Intent broadcastIntent;
		// A null intent is ignored, and the status is left as it was.
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so an empty name moves from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation can come from the CANCEL flag, the loader state or the
					// expander, and any one of them turns the result into CANCELLED_LOADING even
					// when the load succeeded.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled() ) && (expander == null || !expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent . addCategory(Intent . CATEGORY_DEFAULT);
								// The held playlist is replaced only here, on a successful load
								// that was not cancelled.
								loadedPlaylist = playlist;
								broadcastIntent . putExtra(EXTRA_FILENAME, filename);
								broadcastIntent . putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager . sendBroadcast(broadcastIntent);
							}
						} else {
							// playlist wasn't loaded
							broadcastIntent = new Intent();
							broadcastIntent . setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent . addCategory(Intent . CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent . putExtra(EXTRA_STATUS, status.name());
							broadcastIntent . putExtra(EXTRA_FILENAME, filename);
							broadcastManager . sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the held playlist, never from a file.
				playlist = loadedPlaylist;
                playlistId = playlist == null ? null : playlist.id;
				// All four resource IDs are read unconditionally below, so a caller must supply
				// each one.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a missing (null) filename does not, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				Playlist expandedPlaylist = null;
				// With no held playlist the ID is also null, so the error broadcast carries
				// neither a filename nor an ID.
				if(playlist == null){
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, playlistId);
                    return;
				} else if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the held one's id and title, and the lines below
						// copy its remaining metadata.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							// The four arrays go in side by side, so entry i of each one describes
							// the same track.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from the main thread during addTracks or
				// build.
				if (expander == null || !expander.isCancelled()) {
					if (expandedPlaylist != null) {
						// EXPANDED is written and broadcast before any save, so a save that
						// follows overwrites it with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2 .setAction(ACTION_EXPANDED);
							intent2 . addCategory(Intent . CATEGORY_DEFAULT);
							// The expanded playlist replaces the held one, so a later SAVE writes
							// the expanded version.
							loadedPlaylist = expandedPlaylist;
							intent2 . putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager . sendBroadcast(intent2);
						}
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the held playlist; savePlaylist sets SAVING again when its arguments
				// are valid, or ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // do nothing here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ){
				cancelled = true;
				if(fileTask != null){
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
	            if(expander != null){
	                expander.cancel();
	            }
				// Stopping leads to onDestroy, which applies its own cancel checks to the loader
				// and expander.
				stopSelf();
			}
		}

		// Every intent, CANCEL included, still goes on to the queue, where CANCEL has no further
		// effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
