/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome to the app through local broadcasts. Every step first
 * records a PlaylistStatus in both a volatile field and shared preferences, so other components
 * can read progress through the static helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field that later expand and save intents read and replace.
 * Cancel intents are handled on the main thread in onStartCommand, where they set flags that the
 * worker checks after each step.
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

public class Audio358321_PlaylistManager extends IntentService {

    /**
     * Intent extras that callers set: the filename, the maximum age, the four string-array
     * resource IDs and the save flag.
     */
    private static final String ACTION = "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras that the service itself puts on its outgoing broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so that it outlives a single service instance and is shared by all instances and by
     * callers in the same process; the worker thread replaces it after a load or an expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing clears it for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Broadcasts read this field, so updateStatus must run before any broadcast that should carry
     * the new state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * These checks read the persisted status, so they work from any component with a
     * ContextWrapper, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a saved playlist of any
     * age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns the built playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; the loader is stored in a field so that onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A cancelled load returns null and leaves the status as it was; a failed load
                // returns null with ERROR_LOADING. The caller checks the cancel flags itself.
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {

                    // Example: now is 10,000 and the file's timestamp is 4,000, so age is 6,000;
                    // with a max age of 5,000 the playlist is STALE. A negative age, meaning a
                    // timestamp in the future, is also treated as STALE.
                    long age = now - playlistStorage.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistStorage.build(this);
                    }

                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);

                } else if (!playlistStorage.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.EXPAND";

    public Audio358321_PlaylistManager() {
        super("Audio358321_PlaylistManager");
    }

    /**
     * Every action constant and every broadcast action begins with this string, so receivers can
     * match on the prefix alone.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.";
    }

    /**
     * With no stored value the result is UNKNOWN; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager", 0);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This service will report it's state to activities and receivers in the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is running the loader is left alone, so only load work gets marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, while onHandleIntent may still be busy with an earlier intent, so a
     * cancel takes effect at once instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent matches none of its
        // branches for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            // Load a playlist ...
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms, one day, applies only when the extra is absent;
            // createLoadIntent always sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);
                // The flags are checked after loading because a cancel can arrive during the load;
                // a cancel then wins over any result the load produced.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. The status
                    // name lets receivers tell these apart.
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION + ".broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION + ".broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when the load succeeded, so a
                            // failed load keeps the previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expand the currently loaded playlist ...
            Playlist current = currentPlaylist;

            if (current == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = current.id;

            // The four resource IDs default to 0 when absent; each array is read with
            // getStringArray, so callers are expected to supply all four.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here; a missing filename still sets the
            // flag, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpansion = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            Playlist expanded = null;
            // The flag may already be set by a cancel that arrived before this intent reached the
            // worker.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander =
                            new Playlist.PlaylistExpander(current.id, current.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);

                        // The expanded playlist keeps the id, title, description, album, artist
                        // and artwork of the current one, so receivers can match it by id.
                        playlistExpander.description = current.description;
                        playlistExpander.album = current.album;
                        playlistExpander.artist = current.artist;
                        playlistExpander.artwork = current.artwork;

                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build because a cancel from onStartCommand can stop the expander
            // partway; that result is reported as cancelled, not as an error.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expanded == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    // currentPlaylist is only switched to the expanded one afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION + ".broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving happens only after the expanded playlist has been broadcast and
                    // stored, so the save writes that expanded playlist.
                    if (saveAfterExpansion) {
                        savePlaylist(expanded, filename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Save the current playlist ...
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; with none loaded the save fails
            // with ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Reuses the playlistStorage field for the writer, so onDestroy sees SAVING and does not
     * cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null)
            return;

        try {
            playlistStorage.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION + ".broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra comes from the status field, so callers set the failure status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION + ".broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves readStatus in other
     * components.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns
                // already sees the new status.
                editor.commit();
            }
        }
    }
}
