/*
 * Handles playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). The latest loaded or expanded playlist is kept in the static currentPlaylist,
 * so EXPAND and SAVE act on whatever an earlier LOAD or setCurrentPlaylist left there. Each step
 * records its PlaylistStatus through setStatus, both in a volatile field and in shared
 * preferences, so the static getStatus, isLoading, isSaving and isExpanding can report progress
 * without a reference to the service. Cancellation is handled in onStartCommand, which runs before
 * the intent is queued, so it can stop a load or expand that onHandleIntent is still running.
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

public class Audio357293_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
        "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used by LOAD and replaced again by every save, so after a save it holds the saving loader.
     * It is volatile because onStartCommand and onDestroy read it on the main thread while the
     * worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * A new expander is created for each EXPAND request that has a playlist to expand;
     * cancellation reaches it through onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so once a CANCEL arrives every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance, which stops once its queue is empty; the static
     * accessors below read and write the same value.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which the framework runs before any onHandleIntent call; every
     * broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio357293_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio357293_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any running tasks
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored: no status is written and nothing is broadcast.
        if (intent == null) {
            return;
        }

        /////////////////////////
        // PlaylistManager.LOAD
        /////////////////////////
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to 24 hours; a max age of 0 skips the stale check
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;
            // A missing or empty filename skips loading; broadcastError adds the filename extra
            // only when it is non-null, so an empty string is sent but null is not.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The expander check can come from an earlier EXPAND on this instance, so a cancelled
            // expander also turns a later LOAD into CANCELLED_LOADING.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // A non-null playlist means loadPlaylist accepted the file and set FRESH.
                if (playlist != null) {
                    if (playlist != null) {
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It is still
                    // LOADING when the loader reports failure without throwing.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent
                        .putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
        }

        /////////////////////////
        // PlaylistManager.EXPAND
        /////////////////////////
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copies the static field once, so the rest of this branch works on one playlist even
            // if setCurrentPlaylist is called meanwhile.
            Playlist mustBeExpanded = currentPlaylist;
            String currentPlaylistId = null;
            if (mustBeExpanded != null) {
                currentPlaylistId = mustBeExpanded.id;
            } else {
                // error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            // A missing resource id defaults to 0, and Resources.getStringArray throws
            // NotFoundException for an id that does not exist, so all four extras must be
            // supplied.
            final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int DESCRIPTIONS_RES_ID = intent
                .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int TRACK_TYPES_RES_ID = intent
                .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // an empty filename means the expanded playlist is not saved
            final boolean saveAfter = (("".equals(filename)) ? false : intent
                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist playlist = null;
            // Checked before any resources are read, so a CANCEL that arrived earlier stops the
            // expansion with no expander created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if (mustBeExpanded != null) {
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(
                        mustBeExpanded.id, mustBeExpanded.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(FILES_RES_ID);
                        String[] titles = res.getStringArray(TITLES_RES_ID);
                        String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
                        String[] expTypeFromRes = res.getStringArray(TRACK_TYPES_RES_ID);
                        // The expander gets the source playlist's title, author, description and
                        // artwork, so the built playlist keeps them along with the tracks that
                        // addTracks adds.
                        playlistExpander.title = mustBeExpanded.title;
                        playlistExpander.author = mustBeExpanded.author;
                        playlistExpander.description = mustBeExpanded.description;
                        playlistExpander.artwork = mustBeExpanded.artwork;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, expTypeFromRes)
                            .build();
                    }
                }
            }

            // A cancel that lands while build runs wins even if a playlist was produced;
            // AudioService is then not told and currentPlaylist keeps the unexpanded playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    // currentPlaylist is replaced by the expanded one just after.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // The save runs after PLAYLIST_EXPANDED is sent, so the stored status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
        }

        /////////////////////////
        // PlaylistManager.SAVE
        /////////////////////////
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is written here and again in savePlaylist; a null currentPlaylist or a
            // missing filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }

        /////////////////////////
        // PlaylistManager.CANCEL
        /////////////////////////
        else if (ACTION_CANCEL.equals(action)) {
            //do nothing here because cancelled gets set to true in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its timestamp, unlike an intent
     * without this extra, which gets the default.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio357293_PlaylistManager.class);
        i.putExtra(Audio357293_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio357293_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The file age is now minus the loader's timestamp, and now is read before load, so time spent
     * loading is not counted. Example: with maxAge 86400000 and a timestamp 10800000 ms before the
     * call, age 10800000 is within range, so the result is FRESH. A timestamp in the future gives
     * a negative age, which counts as STALE unless maxAge <= 0. Null is returned in every case
     * except FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long fileAge = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    fileAge -= playlistStore.timestamp;
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the stored status is current before the next step runs or a
     * broadcast goes out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
            "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /**
     * EXPANDING counts here as well as SAVING, matching the save that can follow an expansion.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * On success, status becomes SAVED, PLAYLIST_SAVED is sent and the method returns. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means a later onStartCommand cancel or onDestroy refers to
            // this saving loader; onDestroy leaves it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this,
                        filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent
                        .putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading too, so a caller checking isLoading and isSaving gets true from
     * both during an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status name lets receivers tell which step failed; the filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    // prefix shared by this service's actions and broadcasts
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app806925.Audio357293.PlaylistManager.";
    }
}
