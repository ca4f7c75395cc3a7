/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent takes LOAD, EXPAND and
 * SAVE intents one at a time and reads a playlist file through a PlaylistLoader, adds tracks from
 * string-array resources through a PlaylistExpander, or writes the current playlist to a file.
 * Results go out as local broadcasts carrying the file name, the playlist id or a status name. The
 * current playlist is kept in a static field, so EXPAND and SAVE work on what an earlier LOAD or
 * EXPAND produced. Each status change is also written to private shared preferences, which the
 * static isLoading, isExpanding and isBusy checks read. A CANCEL intent is caught on the main
 * thread in onStartCommand, so it can mark work that is already running as cancelled.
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

public class Audio358354_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead,
     * because onHandleIntent would only reach it after the running job has finished.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.CANCEL";

    /**
     * The four resource-id extras are read by EXPAND with a default of 0, and each must name a
     * string-array resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 /**
	  * When this extra is missing, onHandleIntent uses a limit of 86400000 ms (24 hours); a value
	  * of zero or less turns the age check off.
	  */
	 private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Holds PlaylistStatus.name(), the same text that setStatus stores in shared preferences.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    
    // broadcasts
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every reply path
     * can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the playlist outlives this service instance; it is set after a successful LOAD or
     * EXPAND, before the broadcast goes out, and read by EXPAND, SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Matches the start of the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.";
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }
    
    private static final String PERSIST_FILE = "com.mivorio.dev731714.app806925.Audio358354.PlaylistManager";
    private static final String PERSIST_STATUS = "STATUS";
    
    /**
     * Returns UNKNOWN when no status has been stored; otherwise it returns the value from the last
     * setStatus, even when it is called from another component.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PERSIST_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PERSIST_STATUS)) {
                stat = PlaylistStatus.valueOf(prefs.getString(PERSIST_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }
    
    /**
     * Updates the field first, because broadcastError reads status.name() for its reply; commit
     * writes synchronously on the calling thread, so readStatus sees the new value right away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PERSIST_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PERSIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Counts EXPANDING as loading; isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Creates an intent that makes this service load a playlist from the
     * given file. The loaded playlist is accepted regardless of its age.
     *
     * @param filename name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio358354_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 overrides the 24-hour default that onHandleIntent applies when the extra
        // is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    public Audio358354_PlaylistManager() {
        // The argument names the worker thread.
        super("Audio358354_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Loads a playlist from the given file. A maximum age of zero or less
     * disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled from the main
        // thread.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {

            // The start time is taken before the file is read, so the age is measured from when
            // loading began, not from when it ended.
            long start = System.currentTimeMillis();

            try {
                // load the playlist file
                loader.load(this, filename);

                // On cancel no status is set here, on loader error ERROR_LOADING; null is returned.
                if (loader.isCancelled()) {
                    // cancelled, do nothing
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    boolean abort = false;

                    if (maxAge > 0) {
                        long lastModified = loader.timestamp;
                        // Example: with maxAge 86400000 and a timestamp 1000 ms before start,
                        // elapsed is 1000 and the playlist is built; a timestamp later than start
                        // makes elapsed negative, which also counts as stale.
                        long elapsed = start - lastModified;
                        if (elapsed < 0 || elapsed > maxAge) {
                            abort = true;
                        }
                    }

                    if (abort) {

                        // loaded playlist is too old

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // build the playlist from the loaded data
                        playlist = loader.build(this);

                        // done
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent sends its
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }

            } catch (FileNotFoundException ex) {
                // A missing file gives NOT_FOUND instead of ERROR_LOADING, so receivers can tell
                // the two apart through the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null after a cancel, a loader failure, a stale file, a missing file or an IOException;
        // the status says which one.
        return playlist;
    }
    
    /**
     * Runs in background thread to save a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed on to broadcastError, which then leaves the filename extra
        // out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to be written; onDestroy leaves it alone while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent reply = new Intent();
                    reply.setAction(ACTION_PLAYLIST_SAVED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(reply);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The status extra reflects the last setStatus, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(ACTION_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }  
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }
   
    @Override
    public void onCreate() {
        super.onCreate();    
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save is left to finish; only a load or an expansion that is running or pending gets
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
					 // 86400000 ms is 24 hours, the default limit on the playlist file's age.
					 long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // check for cancellation
                    if (cancelled 
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is published before the broadcast, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            Audio358354_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist, so an expansion needs an earlier LOAD or EXPAND;
                // without one it reports ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist result = null;
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save only happens when the flag is set and the filename is not empty; with a
                // null filename and the flag set, savePlaylist reports ERROR_SAVING.
                final boolean save = "".equals(filename) ? false :
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // check for cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                    
                } else if (playlist != null) {
                    // expand the playlist with the tracks from the string array resources
                    
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in a field so that a CANCEL or onDestroy can
                        // reach it while addTracks runs.
                        Playlist.PlaylistExpander handler = this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (handler != null) {
                            // getStringArray throws Resources.NotFoundException for an id that is
                            // not a string-array resource, including the default of 0.
                            final String files[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String trackTypes[] = res.getStringArray(trackTypesResId);
                            // The current playlist's track arrays go to the expander before
                            // addTracks adds the resource entries.
                            handler.files = playlist.files;
                            handler.descriptions = playlist.descriptions;
                            handler.titles = playlist.titles;
                            handler.trackTypes = playlist.trackTypes;
                            result = handler.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // check for cancellation
                if (expander != null 
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                    
                } else if (result != null) {
                    // done
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told before the EXPANDED broadcast, as in the load path.
                    AudioService.onPlaylistExpanded(result);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);  
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (result != null) {
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PLAYLIST_EXPANDED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is replaced before the broadcast, so a later SAVE writes the
                    // expanded playlist.
                    Audio358354_PlaylistManager.loadedPlaylist = result;
                    reply.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(reply);
                }
 
                // The save runs after the EXPANDED broadcast and sends its own SAVED or error
                // broadcast.
                if (save) {
                    savePlaylist(result, filename);
                }
                
                
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the inputs are checked; savePlaylist then sets SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist, for example before any LOAD, ends in ERROR_SAVING.
                savePlaylist(Audio358354_PlaylistManager.loadedPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
               // handled in onStartCommand
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can reach a loader or expander that is busy on
            // the worker thread; the intent still goes to super and is then ignored by
            // onHandleIntent.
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

    /**
     * Both fields are written on the worker thread and read in onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
}
