/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time, and keeps the result in a static field that other code in the package reads
 * through getLoadedPlaylist. Each action first records its progress with setStatus, which writes
 * it into private SharedPreferences, so readStatus and the is… helpers can report it from any
 * context. Every outcome goes out as a local broadcast carrying a filename, a playlist id or the
 * status name. A cancel arrives through onStartCommand on the main thread and flags the volatile
 * cancelled field, the current loader and the current expander so the busy worker can see it;
 * onDestroy flags unfinished work the same way. Successful loads and expansions are also passed to
 * AudioService.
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

public class Audio358331_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance while the process lives; SAVE and EXPAND
     * act on whatever it holds when they run, and it is replaced by a successful LOAD, a
     * successful EXPAND, or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast read it to tell receivers why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and every save, so onStartCommand and onDestroy reach whichever
     * loader is currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio358331_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio358331_PlaylistManager");
    }

    // --------
    //  Public
    // --------

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets package code swap the shared playlist without going through an intent; a later SAVE or
     * EXPAND then works on it.
     */
    static void setLoadedPlaylist(final Playlist newlyLoadedPlaylist) {
        Audio358331_PlaylistManager.loadedPlaylist = newlyLoadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it answers from any context even when
     * no service instance exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper libCtx) {
        PlaylistStatus result = readStatus(libCtx);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper libCtx) {
        PlaylistStatus result = readStatus(libCtx);
        return result == PlaylistStatus.SAVING
                || result == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper libCtx) {
        return readStatus(libCtx) == PlaylistStatus.EXPANDING;
    }

    /**
     * UNKNOWN is returned when the key has never been written; setStatus stores enum names, and a
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper libCtx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = libCtx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which only tests positive values, so
     * these intents accept a file of any age; an intent without the extra falls back to one day
     * instead.
     */
    static Intent createLoadIntent(final Context ctx, final String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio358331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // -----------------
    //  IntentService
    // -----------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any onHandleIntent runs, since every branch ends in a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running; during a load it is marked
        // CANCELLED by writing its state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader
                .isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Null intents are ignored without touching the status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set this up at the very start
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day (86400000 ms).
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MILLISECS_IN_A_DAY);
            Playlist playlist = null;

            // A null or empty name never reaches the loader: the status becomes ERROR_LOADING and
            // the error broadcast carries no filename, because broadcastError skips null values.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // handle cancellation
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Checked only after loadPlaylist returns, so a playlist finished before the
                // cancel is dropped here: loadedPlaylist keeps its old value and no LOADED
                // broadcast goes out, though loadPlaylist has already handed the playlist to
                // AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers that call getLoadedPlaylist get this
                // playlist; the status stays FRESH as set by loadPlaylist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set this up at the very start
            setStatus(PlaylistStatus.EXPANDING);

            // expand the currently loaded playlist
            final Playlist currPlaylist = loadedPlaylist;
            // Expansion works on a snapshot of the shared playlist; with none loaded it reports
            // ERROR_EXPANDING with neither filename nor id.
            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist = null;

            Resources res;
            String playlistId = currPlaylist.id;
            int filesResId;
            int titlesResId;
            int descsResId;
            int typesResId;
            String filename;
            boolean saveAfterExpanding;

            // A missing extra gives id 0, and getStringArray throws Resources.NotFoundException
            // for id 0, so callers have to pass all four array ids.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Both the boolean extra and a filename are needed; a null filename passes this test,
            // but savePlaylist then rejects it and reports ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel received before the build starts ends the action here, reporting the
            // current playlist's id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            } else if (currPlaylist == null || (res = getResources()) == null) {
                newPlaylist = null;
            } else {
                // The new builder starts from the current id and title and copies the remaining
                // metadata, then appends the tracks from the four resource arrays.
                expander = new Playlist.PlaylistExpander(currPlaylist.id,
                        currPlaylist.title);

                if (expander != null) {
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descs = res.getStringArray(descsResId);
                    final String[] types = res.getStringArray(typesResId);

                    expander.description = currPlaylist.description;
                    expander.artworkUrl = currPlaylist.artworkUrl;
                    expander.artist = currPlaylist.artist;
                    expander.link = currPlaylist.link;

                    newPlaylist = expander.addTracks(files, titles, descs, types).build();
                }
            }

            // handle cancellation during expansion
            if (expander != null && expander.isCancelled()) {
                // A cancel arriving during the build discards newPlaylist and reports the original
                // id.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                // EXPANDED stays in place unless a save follows, which moves the status through
                // SAVING to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, while loadedPlaylist is replaced only
                // afterwards.
                AudioService.onPlaylistExpanded(newPlaylist);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                // The save runs on the same worker thread, so any queued intent waits for it, and
                // it sends its own SAVED or error broadcast after the EXPANDED one.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set this up at the very start
            setStatus(PlaylistStatus.SAVING);

            // save the currently loaded playlist
            final Playlist currPlaylist = loadedPlaylist;
            // Whatever loadedPlaylist holds at this moment is saved; with no playlist, or a null
            // or empty filename, savePlaylist reports ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a worker
        // that is still busy with an earlier intent.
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
                // Asks the system to stop the service, which then leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent then does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    // ----------------------------
    //  File/Serialisation Related
    // ----------------------------

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null on every unsuccessful path, and the status tells which one: ERROR_LOADING
        // for a failed load or other IOException, STALE, or NOT_FOUND; a cancel without a failure
        // leaves it at LOADING. The loader is kept in the field so a cancel can reach it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before load runs, so the time spent loading does not count toward the file's
            // age.
            final long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } else {
                // A positive max age rejects files that are too old or dated in the future
                long age = timeNow - loader.timestamp;
                // With a one-day limit (86400000), a file stamped 90000000 ms ago gives an age of
                // 90000000, which is over the limit, so it is STALE; a stamp in the future gives a
                // negative age and is STALE too; a limit of 0 skips the check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            // Built only after the cancel, failure and age checks pass; AudioService receives it
            // before onHandleIntent runs its own cancel check.
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException extends IOException, so it has to be caught first to get
            // NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The playlist is wrapped in a new loader that replaces the field while saving. A null
     * playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING, and the
     * broadcast then omits a null filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Needed on the save-after-expand path, where the status is still EXPANDED at this
            // point.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // --------------
    //  Intent Related
    // --------------

    private void broadcastError(final String filename, final String playlistId) {
        // The status name comes from the field, so setStatus has to run first; every caller in
        // this class does so just before calling.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated before persisting, so local broadcasts see the new value even if no
        // preferences are available.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putString(STATUS, newStatus.name());
        // commit writes synchronously on the calling thread, so readStatus sees the new value as
        // soon as this returns.
        prefsEditor.commit();
    }

    // ------------------
    //  Static Constants
    // ------------------

    private static final String STATUS = "STATUS";

    /**
     * Used both as the name of the status preferences file and as the base of every action string.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358331.PlaylistManager";
    /**
     * Every request action and broadcast action starts with this; getActionPrefix exposes it.
     */
    static final String ACTION_PREFIX = PREFS_NAME + ".";
    /**
     * Extra keys are built from this prefix rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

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
     * 24 × 60 × 60 × 1000 = 86400000, the default max age when a LOAD intent lacks the extra.
     */
    private static final long MILLISECS_IN_A_DAY = 86400000L;
}
