/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread that
 * IntentService provides, with the intent's action string choosing the branch in onHandleIntent.
 * Loading reads a file through Playlist.PlaylistLoader and keeps the result only if it is recent
 * enough. Expanding builds a larger playlist from the current one plus string-array resources, and
 * saving writes the current playlist to a file. Results reach local broadcast receivers, and each
 * status change is also written to private shared preferences so the static readStatus and
 * isLoading-style checks can see progress from anywhere in the app. The current playlist sits in a
 * static field shared by all requests, and a cancel intent is acted on in onStartCommand as soon
 * as it arrives rather than waiting in the queue.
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

public class Audio358333_PlaylistManager extends IntentService {
    
    // IntentService can perform, e.g. ACTION_LOAD  
    private static final String ACTION_LOAD = 
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, which sets the cancel flag and stops the service; the copy that
     * is then queued does nothing in onHandleIntent.
     */
    private static final String ACTION_CANCEL = 
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.CANCEL";
    
    // Parameters
    private static final String PARAM_FILENAME = 
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds for a loaded file; zero or less accepts any age, as
     * createLoadIntent's 0L does, and a missing extra makes onHandleIntent use 86,400,000 ms, one
     * day.
     */
    private static final String PARAM_MAX_AGE_MILLISECS = 
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only when the expand intent's filename is not the empty string; the expanded playlist
     * is then saved to that filename.
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = 
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource ids name the string arrays read by the expand branch; each defaults to 0
     * when the extra is missing.
     */
    private static final String PARAM_FILES_RES_ID = 
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = 
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_PLAYLIST_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts, taken from the status
     * field at the moment of sending.
     */
    private static final String PARAM_STATUS =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist because the file was missing, stale or unreadable;
     * an empty filename, cancellation and failed expand or save use BROADCAST_ERROR instead.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.ERROR";

    /**
     * Shared across requests and with other classes through the static getter and setter: a
     * successful load or expand replaces it, while expand and save read it. Being static, it
     * outlives a single service instance.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each keeps the most recent loader or expander, not only one that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so it also affects later requests
     * handled by the same instance.
     */
    private volatile boolean cancelled; 
    
    /**
     * In-memory copy of the last status; setStatus keeps it and the preferences entry in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    public Audio358333_PlaylistManager() {
        super("Audio358333_PlaylistManager");
    }
    
    /**
     * Prepare an intent for PlaylistManager to load
     * @param context
     * @param filename name of playlist file to load
     * @return intent that can be launched 
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it; hand it to startService
        // to queue a load.
        Intent intent=new Intent(ACTION_LOAD, null, context, Audio358333_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // POST-CONDITION: playlist or null
    private Playlist loadPlaylist(String filename, long unexpandedMaxAge) {
        // Returns null when the read is cancelled, fails or finds the file too old. The status
        // then says NOT_FOUND, ERROR_LOADING or STALE; a cancelled read without an
        // exception leaves the status the caller set.
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader !=null) {
            try {
                // The time is taken before the read, so the age is measured against the moment the
                // load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // already cancelled or error
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with a limit of 86,400,000 and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE; a timestamp
                    // later than now gives a negative age, which is also STALE unless the limit is
                    // zero or less.
                    long age = now - loader.timestamp;
                    if (unexpandedMaxAge <= 0 || (age >= 0 && age <= unexpandedMaxAge)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // the loaded playlist is older than the maximum age
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * gets the status of the playlist manager 
     * @param context typically your Application 
     * @return the playlist manager's status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN; 
        
        // The preferences name and the "STATUS" key must match what setStatus writes.
        SharedPreferences statusPrefs = context.getSharedPreferences(
                "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            // A stored value that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            pStatus = PlaylistStatus.valueOf(statusPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return pStatus;
    }
    
    /**
     * gets the operation or action prefix
     * @return the prefix
     */
    public static String getActionPrefix() {
    	// The action and broadcast names declared here begin with this prefix; the extra names do
    	// not.
    	return "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	// Replaces the playlist that later expand and save requests use; nothing is persisted.
    	currentPlaylist = p;
    }
    
    // save a playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // Any path that does not reach saved = true, such as a null playlist, a null or empty
        // filename or an IOException, ends in ERROR_SAVING and an error broadcast.
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the writer in the loader field makes it visible to onStartCommand; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                
                Intent reply = new Intent();
                reply.setAction(BROADCAST_PLAYLIST_SAVED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(reply);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    // stores the status and persists it in the shared preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    
    private void broadcastError(String filename, String playlistId) { 
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status before calling; the filename and id
        // extras are added only when not null.
        reply.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; 
    }

    /**
     * Is playlist manager active?
     * @param context typically your Application
     * @return true if playlist manager is currently expanding tracks
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        
        // Reads the stored value rather than the field, so it needs no running instance, and
        // whatever status was stored last is reported.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        
        return expanding;
    }

    /**
     * Is playlist manager active?
     * @param context typically your Application
     * @return true if playlist manager is currently loading or expanding 
     * tracks
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading here, so this is true during both steps.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        
        return loading;
    }
    
    /**
     * Is playlist manager active?
     * @param context typically your Application
     * @return true if playlist manager is currently saving or expanding 
     * tracks
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        
        PlaylistStatus status = readStatus(context);
        // Expanding counts as saving too, since an expand may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        
        return saving;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set before any intent is handled, because onHandleIntent, savePlaylist and
        // broadcastError all send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // if the playlist is being saved then don't cancel loader 
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled by setting its state directly, the same way
                // onStartCommand does it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoading reports it at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                long unexpandedMaxAge = intent.getLongExtra(
                    PARAM_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                    
                Playlist p = null;
                // An empty or missing filename fails without touching the file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, unexpandedMaxAge);
                    
                    // Cancellation is checked after the load returns, so a cancel during the read
                    // gives CANCELLED_LOADING whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled())
                      || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else { 
                        if (p != null) {
                            if (p != null) {
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only when a load succeeds.
                                currentPlaylist = p;
                                reply.putExtra(PARAM_FILENAME, filename);
                                reply.putExtra(PARAM_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                        } else {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing loaded, as set by
                            // loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING.
                            reply.putExtra(PARAM_STATUS, status.name());
                            reply.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(reply);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist is current when this intent is handled, not
                // when it was sent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                Playlist p = null;
                if (original != null) {
                    // These ids must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                            PARAM_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // A cancel that arrived earlier skips the expansion altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                    	Resources resources = getResources(); 
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                original.id, original.title);
                            if (expander != null) {
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // Metadata comes from the original playlist; only the tracks come
                                // from the resource arrays.
                                expander.author = original.author;
                                expander.imageUrl = original.imageUrl;
                                expander.description = original.description;
                                expander.link = original.link;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel seen by the expander takes priority over a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before any save.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            reply.putExtra(PARAM_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        if (saveAfterExpanding) {
                            // The save uses the newly built playlist and the expand intent's
                            // filename.
                            savePlaylist(p, filename);
                        }
                    } else if (!cancelled) {
                        // When the expansion produced nothing and no cancel was flagged, the
                        // result is ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original.id);
                    }
                } else {
                    // there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ; // handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as each intent arrives, so a cancel reaches a loader or
            // expander while an earlier request is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // loader or expander.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on to be queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
