/*
 * Runs playlist work in the background, one intent at a time on the IntentService worker thread. A
 * load reads a named file through a Playlist.PlaylistLoader, rejects it if it is older than a
 * maximum age, and publishes it as the static current playlist. An expand builds a larger playlist
 * from four string-array resources on top of the current one, and may then save it; a save writes
 * the current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so static helpers can read progress without the service. Results go out as
 * local broadcasts, and a cancel intent is handled at once in onStartCommand.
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

public class Audio358303_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent to local listeners; each carries the filename, playlist id or status
     * extras set in the code below.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the playlist outlives any one service instance and the static accessors can reach
     * it; it is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared within this instance, so every later load or expand
     * on the same instance reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio358303_PlaylistManager() {
        super("Audio358303_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted; a load intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358303_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file, hits a missing file or an
     * I/O error; only a missing file, staleness or an I/O error change the status here, so on
     * cancel or failure the caller's LOADING status is left in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Construct a new loader object
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        Playlist p = null;
        long timeNow;
        try {
            // The time is taken before load, so the age is measured from the start of the request.
            timeNow = System.currentTimeMillis();
            loader.load(this, filename);

            // Stop if loading was cancelled or failed
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }
            // Example: taken at 1,000,000 ms with a timestamp of 900,000 ms gives an age of
            // 100,000 ms, well under the one-day default of 86,400,000, so the file is used. A
            // negative age, meaning a timestamp after the request, also counts as stale.
            long fileAgeMillisecs = timeNow - loader.timestamp;
            if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
                // The saved playlist is older than allowed
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService gets the playlist here, before onHandleIntent checks for a cancel or
            // broadcasts anything.
            p = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // Update the audio service with the newly loaded playlist
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the persisted status, so callers in other components need only a context. An absent
     * key gives UNKNOWN; the stored text is always an enum name because setStatus writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Matches the start of every action and broadcast string above, but not of the extra keys or
     * the preferences name.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358303.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
     * ERROR_SAVING and an error broadcast. A success returns early so the error tail is skipped.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now targets this save loader, while
            // onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Inform any listeners that the playlist has been saved
                Intent variablesFoundIntent = new Intent();
                variablesFoundIntent.setAction(ACTION_PLAYLIST_SAVED);
                variablesFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                variablesFoundIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(variablesFoundIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // We shouldn't get here unless an error occurred saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor ed = sp.edit();
        if (ed == null) return;
        ed.putString("STATUS", status.name());
        ed.commit();
    }

    /**
     * The status name tells receivers which failure or cancel this was; filename and id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent variablesFoundIntent = new Intent();
        variablesFoundIntent.setAction(ACTION_ERROR);
        variablesFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
        variablesFoundIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            variablesFoundIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            variablesFoundIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(variablesFoundIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, not a running instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a v4 support library broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Cancel stuff we're doing
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, which is ignored.
        if (intent == null) return;
        final String action = intent.getAction();
        String playlistId;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A filename is required
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // If we've cancelled loading/expanding, report it and return
            if ((cancelled) ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra says why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when
            // the loader reported failure.
            if (p == null) {
                Intent variablesFoundIntent = new Intent();
                variablesFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                variablesFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                variablesFoundIntent.putExtra(EXTRA_STATUS, status.name());
                variablesFoundIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(variablesFoundIntent);
                return;
            }
            // INFORM LISTENERS THAT WE'VE LOADED THE PLAYLIST
            if (p != null) {
                Intent variablesFoundIntent = new Intent();
                variablesFoundIntent.setAction(ACTION_PLAYLIST_LOADED);
                variablesFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending, so receivers that call getCurrentPlaylist already see the
                // new playlist.
                setCurrentPlaylist(p);
                variablesFoundIntent.putExtra(EXTRA_FILENAME, filename);
                variablesFoundIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(variablesFoundIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = getCurrentPlaylist();
            // Nothing to expand without a current playlist
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            playlistId = p.id;
            // All four ids must be supplied: the default 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so save can still be requested;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpand = !("".equals(newFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // If we've cancelled loading/expanding, report it
            if (cancelled == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, (p != null) ? p.id : null);
                return;
            } else {
                if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlistId, p.title);
                        if (expander != null) {
                            String[] filenameArray, titlesArray, descriptionsArray, trackTypesArray;
                            filenameArray = res.getStringArray(filesResId);
                            titlesArray = res.getStringArray(titlesResId);
                            descriptionsArray = res.getStringArray(descriptionsResId);
                            trackTypesArray = res.getStringArray(trackTypesResId);
                            // Copies the current playlist's metadata, so the expanded playlist
                            // keeps it; the id and title were given to the constructor.
                            expander.description = p.description;
                            expander.artworkUrl = p.artworkUrl;
                            expander.author = p.author;
                            expander.link = p.link;
                            expandedPlaylist = expander.addTracks(filenameArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
            }
            // A cancel during expansion throws away the built playlist, so the current playlist
            // stays as it was.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the expanded playlist before it becomes current and before
                // listeners are told.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // INFORM LISTENERS THAT WE'VE EXPANDED THE PLAYLIST
            if (expandedPlaylist != null) {
                Intent variablesFoundIntent = new Intent();
                variablesFoundIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                variablesFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(expandedPlaylist);
                variablesFoundIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(variablesFoundIntent);
            }
            // If the 'save after expanding' flag is set, save the playlist
            if (saveAfterExpand) {
                // Runs after the EXPANDED broadcast, so listeners get that first and then either
                // SAVED or an error.
                savePlaylist(expandedPlaylist, newFilename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, and reports an error if there is no current
            // playlist.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel takes effect during a load or expand instead of waiting behind it; the cancel intent
     * still goes to super and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service calls onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
