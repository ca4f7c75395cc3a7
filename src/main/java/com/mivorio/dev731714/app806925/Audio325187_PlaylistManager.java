/*
 * A background IntentService that loads, expands and saves playlists off the main thread and
 * reports each outcome as a local broadcast. The intent's action selects the work, and
 * onHandleIntent runs one request at a time on the worker thread. Each step records a status both
 * in a volatile field and in private shared preferences, so other components can query it through
 * the static helpers even when the service is not running. A loaded or expanded playlist is handed
 * to AudioService and kept in a static field shared with the rest of the package. Cancel intents
 * are acted on in onStartCommand as soon as they arrive, flagging the running loader or expander
 * rather than waiting behind queued work.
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

public class Audio325187_PlaylistManager extends IntentService {

    /**
     * With its trailing dot removed, this prefix also names the shared preferences file holding
     * STATUS_PREF, so readStatus and updateStatus must derive the name the same way.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio325187.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";
    private static final String STATUS_PREF = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel work that onHandleIntent started
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static so it outlives the service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio325187_PlaylistManager() {
        super("Audio325187_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist; an intent that omits this extra gets
     * the one-day default from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio325187_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // no age limit
        return i;
    }

    /**
     * Returns the built playlist, or null with status recording why: ERROR_LOADING for a failed or
     * cancelled loader or an IOException, STALE for an age failure, NOT_FOUND for a missing file,
     * and FRESH on success.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before loading, so the age is measured from when the request began. Example:
            // now 100000, loader.timestamp 40000, max age 50000 gives age 60000, which exceeds
            // 50000, so the result is STALE.
            long fileTimestamp = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long fileAge = fileTimestamp - loader.timestamp;
            // A negative age, meaning a file time later than the request, also counts as stale; a
            // max age of zero or less skips the check.
            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.build(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation and stores
            // currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads what updateStatus persisted, so it works from any ContextWrapper and returns UNKNOWN
     * until a status has been saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =  context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * In these helpers EXPANDING counts as both loading and saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename. An
     * IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Wrapping the playlist in a loader reuses it as the writer. Holding it in the field
        // exposes it to onDestroy, which leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * The field is set first because sendError reads it. commit blocks until the preferences are
     * written, so readStatus sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp =  getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status name, so callers must call updateStatus before this. The filename
     * and playlist id extras are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcasting method depends on this assignment, which the service lifecycle runs
        // before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // in case the service is stopped without terminating the loading or expanding
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validation so that isLoadingOrExpanding reports true for the whole
            // request, including its failure paths.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after the load returns. A cancel that arrives mid-load
            // therefore yields CANCELLED_LOADING even if a playlist was built, and currentPlaylist
            // keeps its previous value.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
            } else {
                if (playlist != null) {
                    // send broadcast that the playlist has been loaded
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (playlist != null) {
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) so
                    // receivers can tell why nothing loaded.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist the last load or expand stored, so a load must
            // have succeeded first.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            final String playlistId = oldPlaylist.id;
            // All four resource ids must be supplied, since each is passed to getStringArray; a
            // missing extra defaults to 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the extra is set and the filename is not the empty string. A null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) != false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist newPlaylist = null;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            } else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new expander keeps the old id and title, and the metadata copied below,
                    // so only the track list changes.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String[] filePaths = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descrs = res.getStringArray(descrsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.artist = oldPlaylist.artist;
                        expander.genre = oldPlaylist.genre;
                        expander.album = oldPlaylist.album;
                        expander.artwork = oldPlaylist.artwork;
                        newPlaylist = expander.addTracks(filePaths, titles, descrs, trackTypes).build();
                    }
                }
            }

            // A cancelled expander takes precedence even when newPlaylist was built, so
            // cancellation is tested before success.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
            } else if (newPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                
                // AudioService receives the new playlist before currentPlaylist is replaced and
                // the EXPANDED broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);
                
                if (newPlaylist != null) {
                    // send broadcast that the playlist has been expanded
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (newPlaylist != null) {
                        currentPlaylist = newPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }

                // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                // then to SAVED or ERROR_SAVING, and listeners receive both broadcasts.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set even before savePlaylist validates its arguments; savePlaylist then sets SAVING
            // again or switches to ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel reaches work already
        // running in onHandleIntent. The intent is still passed to super and queued, where
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
