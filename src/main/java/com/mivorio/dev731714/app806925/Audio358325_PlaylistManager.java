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
 * An {@link IntentService} subclass for handling Playlist requests in a background thread
 */
public class Audio358325_PlaylistManager extends IntentService {
    /**
     * Broadcast actions add this segment after ACTION_PREFIX, so every action this service sends
     * or accepts starts with the string returned by getActionPrefix.
     */
    private static final String ACTION_BROADCAST_PREFIX = "broadcast.";
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";

    /**
     * Load the Playlist from the file specified in the intent
     *
     * @see IntentService
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Save the current Playlist to the file specified in the intent
     *
     * @see IntentService
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Expand the current Playlist using the string array resources specified in the intent,
     * and broadcast the result
     *
     * @see IntentService
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Cancel/Stop the PlaylistManager's current loading/saving/expanding Operation
     *
     * @see IntentService
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast an action when a Playlist is loaded
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast an action when a Playlist is not loaded
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast an action when a Playlist is saved
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast an action when a Playlist is expanded
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast an action when an error occurs
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * The file extra used to hold the file name of the Playlist to be loaded
     * (required for ACTION_LOAD)
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * The file extra used to hold the res-id of the string array
     * containing the track titles (used by ACTION_EXPAND)
     */
    public static final String EXTRA_TITLES_RESID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * The file extra used to hold the res-id of the string array
     * containing the descriptions (used by ACTION_EXPAND)
     */
    public static final String EXTRA_DESCRIPTIONS_RESID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * The file extra used to hold the res-id of the string array
     * containing the track types (used by ACTION_EXPAND)
     */
    public static final String EXTRA_TRACK_TYPES_RESID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The file extra used to hold the res-id of the string array
     * containing the track files (used by ACTION_EXPAND)
     */
    public static final String EXTRA_FILES_RESID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * The file extra used to hold the flag to indicate if the Playlist should be saved
     * after expanding it (optional for ACTION_EXPAND)
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The file extra used to return the status of the PlaylistManager in an error Broadcast
     * (always set for ACTION_ERROR)
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The file extra used to return the id of the Playlist in a Broadcast
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra containing the maximum age of a playlist in milliseconds, if a saved playlist is
     * to be used.  Set to zero to disable this check.
     * (defaults to one day for ACTION_LOAD)
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * This is ACTION_PREFIX without its trailing dot:
     * "com.mivorio.dev731714.app806925.Audio358325.PlaylistManager." becomes
     * "com.mivorio.dev731714.app806925.Audio358325.PlaylistManager". The status is stored in the
     * preferences file of that name.
     */
    private static final String PREFERENCES_FILE_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.lastIndexOf("."));

    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives this service instance, which stops once its intent
     * queue is empty. The static getters read it without a running service.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor required when extending {@link android.app.IntentService}
     */
    public Audio358325_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super("Audio358325_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358325_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a saved playlist of any age is used.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished and passed the age check. Otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        long startTime = 0;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load leaves playlist null. A failed one sets
                // ERROR_LOADING; a cancelled one does not change the status here.
                if(!loader.isCancelled() && !loader.isFailed()){
                    long age = startTime - loader.timestamp;
                    // An age below 0 means the saved timestamp is later than the start time, and
                    // that counts as stale too. With the one-day default, a file saved 25 hours
                    // earlier gives 90,000,000 > 86,400,000, so it is STALE.
                    if(max_age > 0 && ( age < 0 || age > max_age)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist is handed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Note - Cancelled Playlists is not an error!
            } catch (FileNotFoundException fileNotFoundException) {
                // A missing file is reported as NOT_FOUND rather than as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the PlaylistManager status
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws if the stored text is not a constant name. setStatus only ever
                // writes name() values, so the stored text maps back to a constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the string used as a prefix for filters with this
     * PlaylistManager
     * @return a string prefix for filters for this PlaylistManager
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist to the specified track list.  If null is passed,
     * the current track list is cleared
     * @param tracks
     */
    static void setCurrentPlaylist(Playlist tracks) {
        Audio358325_PlaylistManager.currentPlaylist = tracks;
    }

    /**
     * Save the specified Playlist to a file
     * @param playlist Playlist to save
     * @param filename filename to store the Playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails with ERROR_SAVING before anything
        // is written.
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED and its broadcast follow only a save that returned without an IOException.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast an Intent to indicate the Playlist was saved
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status goes both into the field, which broadcasts and onDestroy read, and into shared
     * preferences, so the static status checks see it from any component. commit() writes
     * synchronously, so the value is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(PREF_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId){
        // Broadcast an Intent to report the error
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is sent as it stands, so callers must call setStatus first. Every
        // caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
                intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the tracks in the currently loaded playlist
     * @return the tracks in the currently loaded playlist, or null is no playlist is loaded
     */
    static Playlist getCurrentPlaylist() {
        return Audio358325_PlaylistManager.currentPlaylist;
    }

    /**
     * Indicates if a playlist is currently being expanded
     * @param contextWrapper
     * @return true if PlaylistManager is currently expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if a playlist is currently being loaded or expanded
     * @param contextWrapper
     * @return true if PlaylistManager is currently loading or expanding a playlist, false otherwise
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if saving or expanding a playlist
     * @param contextWrapper
     * @return true if PlaylistManager is currently saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled on destroy. Only a pending or running load is.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long max_age =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age);

                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // Broadcast an Intent to indicate whether the Playlist was loaded
                        if (playlist != null) {
                            Intent alternateIntent = new Intent();
                            alternateIntent.setAction(ACTION_PLAYLIST_LOADED);
                            alternateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, and before the LOADED
                            // intent goes out.
                            currentPlaylist = playlist;
                            alternateIntent.putExtra(EXTRA_FILENAME, filename);
                            alternateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(alternateIntent);
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent2);
                        }
                    }
                } else {
                    // A null or empty filename is reported as an error, not as a NOT_LOADED
                    // result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion works on the current playlist. Without one, the result is
                // ERROR_EXPANDING with no playlist id.
                Playlist tracks = currentPlaylist;

                if (tracks != null) {
                    String playlistId = tracks.id;

                    // Each res-id extra defaults to 0 when absent, and 0 is not a valid resource
                    // id, so all four are required. getStringArray throws for an id it cannot
                    // find.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RESID, 0);

                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RESID, 0);

                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);

                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion skips the resource reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, tracks.id);
                    } else if (tracks != null) {
                        // Expand the Playlist using the string arrays from the specified Resources
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built with the current playlist's id and name, and
                            // below it takes its artist, album, genre and image.
                            expander = new Playlist.PlaylistExpander(tracks.id, tracks.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = tracks.artist;
                                expander.album = tracks.album;
                                expander.genre = tracks.genre;
                                expander.imageUrl = tracks.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a cancelled expansion is never
                    // broadcast as EXPANDED.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The early cancel has already been reported above.
                    } else if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the service that a playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast an Intent to indicate the Playlist was expanded
                            Intent alternateIntent = new Intent();
                            alternateIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            alternateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            alternateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(alternateIntent);
                        }
                        // Save the expanded Playlist if requested
                        if (saveAfterExpanding) {
                            // Saving uses the expanded playlist. The status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Broadcast an Intent to indicate the Playlist was not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the playlist is read, so isSavingOrExpanding reports true from here
                // on.
                setStatus(PlaylistStatus.SAVING);

                Playlist tracks = currentPlaylist;

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(tracks, filename);
            } else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by the worker thread after loading and before expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
