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
 * An {@link IntentService} subclass for loading, expanding, and saving playlists. The service:
 * <ul>
 *     <li>receives and processes directives to load, expand, and save playlists,</li>
 *     <li>broadcasts reports of successes and failures to load, expand, and save operations,</li>
 *     <li>keeps the last load, expansion, or save status in the shared preferences, and</li>
 *     <li>provides a static reference to the most recently loaded or expanded playlist</li>
 * </ul>
 */
public class Audio358340_PlaylistManager extends IntentService {

    /** The name of the {@link Intent} action used to load a playlist */
    private static final String ACTION_LOAD =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.action.LOAD";
    /** The name of the {@link Intent} action used to expand the current playlist */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.action.EXPAND";
    /** The name of the {@link Intent} action used to save a playlist */
    private static final String ACTION_SAVE =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.action.SAVE";
    /**
     * The name of the {@link Intent} action used to cancel a load, expansion, or save of the
     * playlist
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.action.CANCEL";

    /** The name of the extra that holds the name of the playlist file */
    private static final String EXTRA_FILE_NAME =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    /** The name of the extra that holds the maximum age of a saved playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The name of the extra that holds the name of the current {@link PlaylistStatus} */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    /** The name of the extra that holds the ID of the current playlist */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The name of the extra that holds the resource ID of the {@link String}[] which holds the
     * audio files of the tracks to be expanded into an existing playlist
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The name of the extra that holds the resource ID of the {@link String}[] which holds the
     * titles of the tracks to be expanded into an existing playlist
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The name of the extra that holds the resource ID of the {@link String}[] which holds the
     * descriptions of the tracks to be expanded into an existing playlist
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * The name of the extra that holds the resource ID of the {@link String}[] which holds the
     * track types of the tracks to be expanded into an existing playlist
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The name of the extra that tells whether the expanded playlist is to be saved to the
     * given file afterwards
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The name of the broadcast sent when a playlist has been loaded */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** The name of the broadcast sent when a playlist has not been loaded */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The name of the broadcast sent when there is an error during the load, expansion or save of
     * a playlist
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.broadcast.ERROR";
    /** The name of the broadcast sent when a playlist has been expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The name of the broadcast sent when a playlist has been saved */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** The name of the shared preference that holds the service's persistent data */
    private static final String SHARED_PREFERENCE_NAME =
            "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager";
    /** Name of the preference that holds last load, expansion, or save status */
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * changes the status on the worker thread. Every change goes through setStatus, which also
     * writes it to the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance. Other classes read and replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile so the main thread can cancel work started on the worker thread. savePlaylist also
     * replaces this field with the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so every later intent handled by this instance
     * sees the cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio358340_PlaylistManager() {
        super("Audio358340_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If the requested action is a cancellation, marks the service as cancelled, cancels the
     * current loader and expander and asks for the service to be stopped.
     * @param intent intent with params when starting the service, or {@code null}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            boolean cancelAction = ACTION_CANCEL.equals(action);
            if (cancelAction) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) expander.cancel();

                // Request that the service is stopped as soon as possible
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including the cancel intent,
        // which is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a running load (unless a save is in progress) and a running expansion when the
     * service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A running save is not interrupted. While the status is SAVING, the loader field holds
        // the loader created by savePlaylist.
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

    /**
     * Creates and returns an {@link Intent} to load the playlist with the given file name,
     * without any limit on the age of the saved playlist.
     * @param context {@link Context} from which the service is called
     * @param fileName name of the file which contains the playlist
     * @return an {@link Intent} to load a playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio358340_PlaylistManager.class);
        result
                .putExtra(EXTRA_FILE_NAME, fileName)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    /**
     * Tries to load a playlist from the given file. If the file cannot be read, is too old, or
     * the load was cancelled or failed, {@code null} is returned instead.
     * @param fileName the name of the file which contains the playlist
     * @param maxAgeMillis maximum age of the saved playlist in milliseconds; 0 or less means
     *                     that any age is accepted
     * @return result of loading the playlist, or {@code null} if none
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the time of the request, before the file is opened.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    // loading has been cancelled or has failed, so abandon it
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // For example, a playlist saved 90 000 ms before startTime gives loadTime 90 000.
                // A saved time later than startTime gives a negative loadTime, which counts as
                // stale when a limit is set.
                long loadTime = startTime - loader.timestamp;
                if (maxAgeMillis > 0) {
                    // check against max age if a recent load is required
                    if (loadTime < 0 || loadTime > maxAgeMillis) {
                        // return too-old status
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                // The status becomes FRESH whenever maxAgeMillis is 0 or less, because then no age
                // check runs.
                result = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load a new playlist and set it as the current playlist

                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // The default is 1000 * 60 * 60 * 24 = 86 400 000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
                // An empty name is still added to the error broadcast. A null name is not.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // post the error
                    broadcastError(fileName, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // This check runs after the load, so a playlist loaded just before a cancel
                // arrives is dropped and currentPlaylist is left unchanged.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                ) {
                    // the service, the loader or the expander has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // post the cancellation
                    broadcastError(fileName, null);
                    return;
                }
                if (newPlaylist != null) {
                    // broadcast that a new playlist was loaded
                    if (newPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only here. When a load fails or is
                        // cancelled, the previous playlist stays current.
                        currentPlaylist = newPlaylist;
                        // include the new playlist ID with the broadcast
                        newIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // broadcast the loading failure
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    newIntent.putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(newIntent);
                }
                return;
            }

            // add content (tracks) to an existing playlist and set it as the current playlist

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local variable, because setCurrentPlaylist
                // may replace it from another thread during the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // post the error
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // All four resource IDs must be supplied. The default 0 is never a valid resource
                // ID, and getStringArray throws Resources.NotFoundException for it.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test,
                // but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // build the expanded playlist
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // post the error
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // set up the data needed to expand the playlist
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);

                            // pass along some info about the current playlist
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            // expand the playlist with the new content
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked even when expand returned a playlist. A cancelled expansion never
                // replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    // a cancellation request was received during expansion, so cancel the operation
                    // and don't process the new playlist, if there is one
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // post the cancellation
                    broadcastError(null, id);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    // broadcast that the playlist was expanded
                    if (newPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the optional save below, so an ACTION_SAVE handled later
                        // also saves the expanded playlist.
                        currentPlaylist = newPlaylist;
                        // include the new playlist ID with the broadcast
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    if (saveAfterExpansion) {
                        // savePlaylist overwrites the status, so after a save the stored status is
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // post the error
                    broadcastError(null, id);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saves whatever is current at this moment. If there is no current playlist, this
                // ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader, which replaces the loader field so that
     * onStartCommand and onDestroy see the saver. It broadcasts SAVED with the file name, or an
     * error. A null playlist, or a null or empty name, is reported as ERROR_SAVING without
     * touching the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // post the error
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // include the file name with the broadcast
            newIntent.putExtra(EXTRA_FILE_NAME, fileName);
            broadcastManager.sendBroadcast(newIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // post the error
            broadcastError(fileName, null);
        }
    }

    /**
     * Called only from the worker thread. The blocking commit() makes the new value visible to
     * readStatus in other components as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status, so callers must call setStatus before this. The
     * file name and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        // post the error
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            newIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistID != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Returns the current playlist, if there is one; {@code null} otherwise
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The stored value persists across process restarts, so it is the last status written, not
     * proof that an operation is running. valueOf throws IllegalArgumentException if the stored
     * name is not a current PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the prefix of the action and broadcast names and of the preference file name. It
     * does not match the extra names, which lack the Audio358340 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358340.PlaylistManager.";
    }
}
