/*
 * Loads, expands and saves a playlist in the background, one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Load reads a
 * saved playlist through Playlist.PlaylistLoader, rejects it if it is too old, and keeps it in the
 * static loadedPlaylist. Expand builds a larger playlist from that loaded one plus string-array
 * resources. Save writes loadedPlaylist to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static is* helpers. A cancel request is acted on in onStartCommand, which flags the active
 * loader or expander from the main thread.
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

public class Audio357291_PlaylistManager extends IntentService
{
    public static String getActionPrefix()
    {
        return "com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.";
    }
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcasts reuse the action prefix, but extras use EXTRA_PREFIX, which lacks the Audio357291
     * segment, so receivers must read extras with these constants rather than rebuilding keys from
     * ACTION_PREFIX.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is persisted in this preferences file under PREFS_KEY_STATUS as the enum
     * constant's name, which readStatus turns back into a PlaylistStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio357291.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    public Audio357291_PlaylistManager()
    {
        super("Audio357291_PlaylistManager");
    }
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is in use, for loading or for saving. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Passes a maximum age of 0, which loadPlaylist treats as accepting a saved playlist of any
     * age. An intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        return new Intent(ACTION_LOAD, null,
                context, Audio357291_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }
    /**
     * Returns null when the loader is cancelled or has failed, or when the file is stale, missing
     * or unreadable. The loader is kept in playlistStorage so a cancel can reach it while load
     * runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.isFailed()) {
                    return null;
                }
                // Example: a playlist saved 90,000 ms ago against a maximum of 86,400,000 ms is
                // accepted. A negative age means timestamp is later than now, and it counts as
                // stale when a maximum is set.
                final long age = now - playlistStorage.timestamp;
                // a non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is built only after the freshness check passes, and AudioService is
                // told about it before the caller stores it.
                final Playlist playlist = playlistStorage.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored value that is not a constant
     * name would make valueOf throw IllegalArgumentException, but setStatus writes only name()
     * values.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Static, so it is shared across service instances and with callers of getLoadedPlaylist and
     * setLoadedPlaylist. A successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio357291_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     * The wrapping loader is stored in playlistStorage, and onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent saved = new Intent()
                        .setAction(BROADCAST_PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit() writes synchronously, so the new status is already stored before any broadcast that
     * follows. Components that call readStatus after receiving that broadcast therefore see the
     * matching status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * The current status name goes into every error, so one ERROR action covers load, expand and
     * save failures and cancellations. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent()
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Audio357291_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename) {
            error.putExtra(Audio357291_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            error.putExtra(Audio357291_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving here, so either check reports true during an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, so every broadcast below can use it; these
        // broadcasts stay inside the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is marked
        // cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null) {
                if (playlistStorage.isRunning() || playlistStorage.isPending()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if (null != intent)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so an empty or missing
                // filename goes from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day, 1000 × 3600 × 24 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 3600l * 24l);
                Playlist playlist = null;
                if (filename!=null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive from onStartCommand while the load runs, so the flag and
                    // both workers are checked afterwards. A cancelled load is reported as an
                    // ERROR broadcast with CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStorage!=null && playlistStorage.isCancelled()) ||
                            (playlistExpander!=null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        final Intent loaded = new Intent()
                                .setAction(BROADCAST_PLAYLIST_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        loaded.putExtra(Audio357291_PlaylistManager.EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel. The status then
                // carries its reason (STALE, NOT_FOUND or ERROR_LOADING), or it is still LOADING
                // if the loader reported failure.
                final Intent loaded = new Intent()
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(Audio357291_PlaylistManager.EXTRA_STATUS, status.name())
                        .putExtra(Audio357291_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loaded);
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local variable, so the static field changing during the expansion
                // does not affect which playlist is expanded.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply each of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename passes this test, and
                    // if saving was requested, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the loaded playlist's id and title, copies
                            // its description, author and image URL, then appends the tracks read
                            // from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, because a cancel from the main thread can mark the
                    // expander while addTracks or build runs.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the status becomes EXPANDED, AudioService is told, loadedPlaylist
                    // is replaced and PLAYLIST_EXPANDED is sent with the id. An optional save then
                    // moves the status on to SAVING and SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expanded = new Intent()
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            expanded.putExtra(Audio357291_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no playlist loaded, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and a null loadedPlaylist there ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander while the worker is still busy with an earlier request. The
        // cancel intent is still passed to super and later reaches onHandleIntent, where it does
        // nothing. stopSelf ends the service, which leads to onDestroy.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage!=null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander!=null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
