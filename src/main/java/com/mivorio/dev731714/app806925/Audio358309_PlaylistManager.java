/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * dispatched by intent action in onHandleIntent. Each step records a PlaylistStatus in a field and
 * persists it to shared preferences, so the static is...() helpers can query progress without a
 * service instance. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A static currentPlaylist holds the last loaded or expanded playlist, and expand and
 * save read it, so a load or setCurrentPlaylist must come first. A cancel intent is handled in
 * onStartCommand on the caller's thread by flagging the running loader or expander and stopping
 * the service.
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
 * This IntentService loads, expands or saves Playlists on a worker thread.
 * To trigger a particular operation, create and fire (with startService) the appropriate intent.
 */
public class Audio358309_PlaylistManager extends IntentService {

    // action names
    private static final String ACTION_LOAD     = getPrefix() + "action.LOAD";
    /**
     * ACTION_LOAD is private, so other classes start a load only through createLoadIntent.
     */
    static final String ACTION_EXPAND   = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE     = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL   = getPrefix() + "action.CANCEL";

    // broadcast action names
    static final String BROADCAST_PLAYLIST_LOADED       = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * the playlist id, SAVED the filename, and ERROR the status name plus whichever of filename
     * and playlist id is non-null.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED   = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED     = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED        = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR                 = getPrefix() + "broadcast.ERROR";

    // extra names
    static final String EXTRA_FILENAME          = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID       = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * createLoadIntent sets this to 0, which disables the age check; when absent, onHandleIntent
     * falls back to DEFAULT_EXPIRY_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the expand intent also has a filename that is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS            = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    /**
     * These extras hold string-array resource ids read with getStringArray during expansion; an
     * absent extra yields 0, which getStringArray rejects with Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID      = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID     = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24*60*60*1000 = 86,400,000, computed in int arithmetic, which fits below 2^31 before
     * widening to long.
     */
    static final long DEFAULT_EXPIRY_AGE_MILLISECS  = 24*60*60*1000;  // 1 day

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch loader and
     * expander while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Read by broadcastError and just_notify_no_playlist to fill EXTRA_STATUS, so it must be set
     * before those are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and not cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    private static final String PLAYLISTMANAGER_SETTINGS  = "com.mivorio.dev731714.app806925.Audio358309.PlaylistManager";

    private static final String STATUS_KEY  = "STATUS";

    /**
     * Static so it outlives individual service instances and is reachable from the static
     * accessors; written by just_notify_loaded, just_notify_expanded and setCurrentPlaylist, read
     * by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audio358309_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio358309_PlaylistManager");
    }

    /**
     * Explicit intent aimed at this service; the max age of 0 accepts any successfully read file
     * regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio358309_PlaylistManager.class);
        intent.putExtra(Audio358309_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio358309_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return a Playlist, or null if not found/nothing to load
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        // The loader is stored in the field before loading so a cancel from onStartCommand or
        // onDestroy can reach it. Currently the null check always passes.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                // If the loader ends cancelled or failed without throwing, no status is set here,
                // so the status stays LOADING as set by onHandleIntent and null is returned.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // we found the file and all went well

                    // check the age if needed
                    long age = start - loader.timestamp;
                    // start is taken before the read, so age = start - timestamp; with max age
                    // 86,400,000 and a file stamped 90,000,000 ms before start, age exceeds the
                    // limit and the result is STALE with null returned. A negative age, meaning a
                    // timestamp after start, is also STALE unless the check is disabled.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, but currentPlaylist is only set
                        // later in just_notify_loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must precede IOException because FileNotFoundException is its
                // subclass; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was persisted. valueOf throws IllegalArgumentException for a
     * string that is not a constant name; setStatus only writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_SETTINGS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * Prefix shared by action and broadcast names; the EXTRA_ names use their own literal. It can
     * be called during static field initialisation because it returns a constant.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.";
    }

    /**
     * Lets another component provide the input for ACTION_EXPAND or ACTION_SAVE without a prior
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio358309_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast with the filename. Success returns early after the SAVED broadcast. The
     * loader field is reused for saving.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // save
        if (playlist != null && filename != null && !"".equals(filename)) {
            // With SAVING set first, onDestroy leaves the loader alone and does not flag an
            // in-progress save as cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);  // throws IOException
                setStatus(PlaylistStatus.SAVED);

                // send notification
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                // The return skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Persisting the status lets readStatus see it from other components even after this
        // instance is destroyed; commit writes synchronously before returning.
        status = newStatus;

        // save new status to shared prefs
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_SETTINGS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so every caller sets the failure status just before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, not the field, so they reflect the last setStatus
     * call from any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before any onHandleIntent, so broadcasts sent from the
        // worker always find this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is underway, and an active
        // expander is cancelled, so the worker's isCancelled checks take the cancel path.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions other than load, expand, save and cancel fall through without effect.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the read so isLoadingOrExpanding reports true while the file is
                // loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                    // don't notify if the Loading was cancelled or another operation has taken over
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any one of the three sources triggers this path: the service flag, the
                        // loader state set by onStartCommand or onDestroy, or an expander flagged
                        // cancelled earlier in this instance. A playlist that was built is then
                        // discarded and not broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result covers stale, not found, I/O error, and silent loader failure;
                    // the NOT_LOADED broadcast's status tells these apart, for example STALE for
                    // an expired file or LOADING for a silent failure.
                    if (playlist != null) {
                        just_notify_loaded(filename, playlist);
                    } else {
                        just_notify_no_playlist(filename);
                    }
                } else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
                // the playlist being expanded.
                final Playlist intermediate = currentPlaylist;

                if (intermediate != null) {
                    String playlistId = intermediate.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;

                    // check for cancellation
                    if (cancelled) {
                        // Cancellation is checked before any resources are read or an expander is
                        // created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, intermediate.id);
                        return;
                    } else if (intermediate != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before adding tracks so a cancel intent can flag
                            // it during expansion.
                            expander = new Playlist.PlaylistExpander(intermediate.id, intermediate.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies this from the intermediate playlist so the expanded
                                // playlist keeps it.
                                expander.link = intermediate.link;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // don't notify if the expansion was cancelled or another operation has taken over
                    if (expander != null && expander.isCancelled()) {
                        // Checked after building, so a cancel during expansion discards
                        // newPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        // Order: EXPANDED is persisted, AudioService is notified, the broadcast is
                        // sent, then an optional save moves the status to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist becomes
                        // newPlaylist in just_notify_expanded.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        just_notify_expanded(newPlaylist);

                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with a null currentPlaylist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job that is
        // already running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service
                stopSelf();
            }
        }
        // Every intent, including cancel, is still handed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void just_notify_loaded(String filename, Playlist playlist) {
        // Setting currentPlaylist here makes the loaded playlist the input for later expand and
        // save actions.
        if (playlist != null) {
            // send notification
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void just_notify_no_playlist(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status explains why there is no playlist.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void just_notify_expanded(Playlist playlist) {
        if (playlist != null) {
            // send notification
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE writes the
            // expanded version.
            currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }
}
