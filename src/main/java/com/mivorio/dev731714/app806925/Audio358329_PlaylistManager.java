/*
 * Runs playlist work (load from a file, expand with tracks from string-array resources, save to a
 * file) one request at a time on the IntentService worker thread, chosen by the intent's action.
 * Each step writes its progress to a SharedPreferences status entry, so other components can poll
 * it through the static getStatus helpers. Outcomes go out as local broadcasts. The most recent
 * playlist is kept in a static field: LOAD and EXPAND replace it, and EXPAND and SAVE read it, so
 * a LOAD or setLastPlaylist call must come before them. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the service and cancels the current loader and expander.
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

public class Audio358329_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is written on LOAD or EXPAND success and
     * by setLastPlaylist, and read by EXPAND, SAVE and getLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it
     * and cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL request and never cleared here, so any later LOAD or EXPAND handled by
     * this same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus. Error and not-loaded broadcasts send
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio358329_PlaylistManager() {
        super("Audio358329_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast names used below, but not the extra keys,
     * which lack the Audio358329 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.";
    }

    
    /**
     * Returns null for a stale, missing or unreadable file. A loader that is cancelled or has
     * failed after load sets no status here, so the status stays LOADING for onHandleIntent to
     * resolve.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        Playlist playlist = null;
        
        
        // Kept in the field, not in a local, so a CANCEL arriving on the main thread can mark this
        // loader cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                
                
                // Taken before load, so time spent opening the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                
                loader.load(this, playlistName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A positive max age rejects saved playlists that are too old or dated in the future
                    long elapsedMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    playlist = this.loader.build(this);

                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes. The result is UNKNOWN if no
     * status was ever stored. A stored string that is not a constant name would make valueOf
     * throw.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets a caller provide the playlist that a later EXPAND or SAVE will use, without going
     * through LOAD.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    
    private void savePlaylist(Playlist playlist, String playlistName) {

        // Starts as true, so a null playlist or a null or empty name skips the save and ends in
        // ERROR_SAVING with an error broadcast.
        boolean saveFailed = true;
        
        if (playlist != null && playlistName != null && !"".equals(playlistName)) {

            setStatus(PlaylistStatus.SAVING);

            
            // The playlist is wrapped in a loader for writing and stored in the field. onDestroy
            // leaves this loader alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
                saveFailed = false;
                try {
                    loader.save(this, playlistName);

                    // Reached only when save returned without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", playlistName);
                    broadcastManager.sendBroadcast(savedIntent);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    saveFailed = true;
                }
            }
            else {
                return;
            }
        }
        
        // The error broadcast carries the filename, which may be null, and never a playlist id.
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    }
    
    /**
     * The field is set before the preferences are written, so a broadcastError that follows
     * reports the same status. commit writes synchronously, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. The max age of 0 turns off the staleness
        // check, whereas a LOAD intent without the extra gets the one-day default.
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.LOAD", null, context, Audio358329_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set before any onHandleIntent call, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled. Otherwise a pending or
        // running loader is marked cancelled. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
            Playlist playlist = null;
            
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so that the cases loadPlaylist leaves untouched (a cancelled or failed
                // loader) still read LOADING afterwards.
                setStatus(PlaylistStatus.LOADING);
                
                String playlistFilename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the default is one day (86400000 ms).
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                boolean loadFailed = false;
                
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis); 
                }
                else {
                    loadFailed = true;
                }
                
                if (loadFailed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLastPlaylist get
                        // this playlist.
                        Audio358329_PlaylistManager.lastPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", playlistFilename);
                        loadedIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Only a loader that failed without an exception leaves LOADING here. STALE,
                    // NOT_FOUND and ERROR_LOADING are kept. For example, a missing file gives
                    // PLAYLIST_NOT_LOADED with STATUS set to NOT_FOUND.
                    if (status == PlaylistStatus.LOADING) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                boolean expansionFailed = true;
                Playlist expandedPlaylist = null;
                // Read once into a local, so a setLastPlaylist call from another thread cannot
                // swap the source partway through.
                final Playlist srcPlaylist = lastPlaylist;
                if (srcPlaylist != null) {
                    expansionFailed = false;
                    
                    String sourcePlaylistId = srcPlaylist.id;
                    // All four extras must name existing string-array resources, because
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    int filesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. If the flag is set,
                    // savePlaylist then rejects that name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // Checked before any resources are read. The return skips the expansionFailed
                    // block below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, srcPlaylist.id);
                        return;
                    }
                    else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] description = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The title and id go to the constructor. The other metadata is
                                // copied from the source so the expanded playlist keeps it.
                                this.expander.description = srcPlaylist.description;
                                this.expander.author = srcPlaylist.author;
                                this.expander.imageUrl = srcPlaylist.imageUrl;
                                this.expander.link = srcPlaylist.link;
                                
                                expandedPlaylist = expander
                                        .addTracks(files, titles, description, types).build();
                            }
                        }
                    }
                    
                    // A cancel during expansion wins over any result that was built, and nothing
                    // is stored or broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourcePlaylistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        
                        // AudioService receives the expanded playlist. lastPlaylist becomes the
                        // expanded one just after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced here so that a later SAVE writes the expanded playlist, not
                            // the source.
                            Audio358329_PlaylistManager.lastPlaylist = expandedPlaylist;
                            
                            expandedIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, sourcePlaylistId);
                    }
                }
                
                // True only when there was no last playlist, so the error carries neither a
                // filename nor an id.
                if (expansionFailed) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
                // With no last playlist yet, this ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.CANCEL".equals(action)) {
                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect right away instead of waiting in the work queue
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread so it takes effect while earlier work is still
            // running on the worker thread. The intent is still queued by super below, but its
            // onHandleIntent branch does nothing.
            if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.CANCEL".equals(action)) {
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
                
        // Every intent, including CANCEL, must pass through super so that it is queued for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
