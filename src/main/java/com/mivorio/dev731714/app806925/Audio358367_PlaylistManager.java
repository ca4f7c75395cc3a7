/*
 * An IntentService that loads, expands and saves playlists on its worker thread, writing every
 * status change to private SharedPreferences and reporting results through local broadcasts.
 * onHandleIntent picks the work from the intent action. LOAD reads a named file with
 * Playlist.PlaylistLoader and checks the playlist's age. EXPAND appends tracks from string-array
 * resources to the last playlist with Playlist.PlaylistExpander. SAVE writes the last playlist to
 * a file. The static lastPlaylist feeds EXPAND and SAVE, so a LOAD or setLastPlaylist must come
 * first, while CANCEL is caught in onStartCommand on the main thread and sets the volatile fields
 * that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio358367_PlaylistManager extends IntentService {
    /**
     * Intercepted in onStartCommand, so cancellation takes effect while earlier intents are still
     * being handled; onHandleIntent ignores it.
     */
    public static final String CANCEL_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.CANCEL";
    private static final String EXPAND_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.EXPAND";
    private static final String LOAD_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION="com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Serves as the input file for LOAD, the output file for EXPAND and SAVE, and identifies the
     * file in result and error broadcasts.
     */
    public static final String FILENAME_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID_EXTRA ="com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Applies only when a LOAD intent carries no max-age extra; 24 × 60 × 60 × 1000 = 86,400,000
     * ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // one day
    /**
     * Static, so it survives between service instances in the process; IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so a load started here
     * accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context applicationContext, String playlistFilename) {
        Intent intent = new Intent(LOAD_ACTION, null, applicationContext, Audio358367_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);

        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale playlist, and
     * the status records which one. For example, with maxAgeMillis 86,400,000 and a timestamp
     * 90,000,000 ms before now, the age exceeds the limit, so the status becomes STALE and the
     * result is null. A negative age, meaning a timestamp later than now, also counts as stale. If
     * the loader is cancelled without failing, the status stays LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String chapterName, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load runs, so the time spent loading does not count toward the
                // age.
                Long now = System.currentTimeMillis();
                loader.load(this, chapterName);
                if (false == (loader.isCancelled() || loader.isFailed())) {
                    Long playlistAgeMilliSecs = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.build(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED_ACTION.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever written. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_NAME + ".";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * fileExists becomes true only when save returns without an IOException. A null playlist, or a
     * null or empty filename, skips the save and ends in ERROR_SAVING plus an error broadcast
     * carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Boolean fileExists = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    fileExists = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }

            if (fileExists) {
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(FILENAME_EXTRA, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
        }

        if (fileExists == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called from elsewhere sees the new value once
     * this returns. The field copy is what broadcastError and the NOT_LOADED broadcast report.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(STATUS, newStatus.name());
                preferenceEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first. Null arguments simply
     * leave their extras out.
     */
    private void broadcastError(String playlistFilename, String expansionPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (playlistFilename != null)
            broadcast.putExtra(FILENAME_EXTRA, playlistFilename);
        if (expansionPlaylistId != null)
            broadcast.putExtra(PLAYLIST_ID_EXTRA, expansionPlaylistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist() {return lastPlaylist; }

    /**
     * These query the stored status rather than the field, so any component can call them without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio358367_PlaylistManager() {
        super("Audio358367_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent reaches onHandleIntent, and every broadcast in this class
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy during SAVING is left alone so that an in-progress save is not marked
        // cancelled. Expanders are cancelled regardless of status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is stored before the extras are checked, so even a bad request moves
                // through LOADING to an error state.
                setStatus(PlaylistStatus.LOADING);

                final String chapterName = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

                if (chapterName != null && !"".equals(chapterName)) {
                    Playlist playlist = loadPlaylist(chapterName, maxAge);

                    // Cancellation is checked only after the load returns. The cancelled flag
                    // never resets within an instance, and the expander field may still hold an
                    // expander from an earlier EXPAND, so either one can also mark a later load as
                    // cancelled.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(chapterName, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Later EXPAND and SAVE requests work on this playlist.
                            lastPlaylist = playlist;

                            broadcast.putExtra(FILENAME_EXTRA, chapterName);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else{
                        // Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. The
                        // status extra tells receivers which one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(STATUS_EXTRA, status.name());
                        broadcast.putExtra(FILENAME_EXTRA, chapterName);

                        broadcastManager.sendBroadcast(broadcast);

                        return;
                    }
                }

                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(chapterName, null);
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or setLastPlaylist.
                Playlist basePlaylist = lastPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist result = null;
                String basePlaylistId = (basePlaylist != null)?basePlaylist.id:null;

                // All four IDs must be supplied. The default 0 is not a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String outputFilename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving after expansion needs both the flag and a non-empty filename. For
                // example, "" gives false whatever the flag says. A null filename gets through
                // here, and savePlaylist then reports ERROR_SAVING.
                final boolean shouldSaveExpansion =
                        ("".equals(outputFilename))?false:intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                // Cancellation is checked once here, before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = this.getResources();

                    if (res != null) {
                        // The expander takes the base playlist's id and title. Author, image URL
                        // and description are copied below, so the expanded playlist keeps the
                        // base metadata.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                        if (expander != null) {
                            String [] expansionFiles = res.getStringArray(filesResId);
                            String [] expansionFileTitles = res.getStringArray(titlesResId);
                            String [] expansionFileDescriptions = res.getStringArray(descriptionsResId);
                            String [] expansionTrackTypes = res.getStringArray(trackTypesResId);

                            expander.author = basePlaylist.author;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expander.description = basePlaylist.description;
                            result = expander
                                    .addTracks(expansionFiles, expansionFileTitles, expansionFileDescriptions, expansionTrackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during addTracks or build is caught here, and any result
                // is dropped.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);

                    return;
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before lastPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // A later SAVE will write the expanded playlist, not the one originally
                        // loaded.
                        lastPlaylist = result;

                        broadcast.putExtra(PLAYLIST_ID_EXTRA, result.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get that first and
                    // then either SAVED or an error.
                    if (shouldSaveExpansion) {
                        savePlaylist(result, outputFilename);
                    }
                    return;
                }

                // Reached when getResources returned null or the expander produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (SAVE_ACTION.equals(action)) {
                // Marks the request as started; savePlaylist sets SAVING again only when its
                // arguments are valid.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(lastPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so the flags change
        // while the worker may still be busy. stopSelf then ends the service, and onDestroy
        // cancels whatever is still active. The CANCEL intent is still passed to super and queued,
        // but onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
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

}
