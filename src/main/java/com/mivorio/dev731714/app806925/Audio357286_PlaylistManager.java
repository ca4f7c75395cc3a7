/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * over local broadcasts. Callers start the service with a LOAD, EXPAND, SAVE or CANCEL action.
 * onStartCommand acts on CANCEL as soon as it arrives, while onHandleIntent takes the queued
 * intents one at a time and branches into loadPlaylist, the inline expansion or savePlaylist. The
 * last loaded or expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever
 * an earlier job left there. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, and the static status queries read the stored copy.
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

public class Audio357286_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     * broadcastError and the NOT_LOADED broadcast send its current name, so it must be set before
     * they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last: the one loadPlaylist used to read a file, or the one
     * savePlaylist used to write one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance and is shared with the package-level getter
     * and setter. EXPAND reads it as its source, and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;

    private static final String actionPrefix    = "com.mivorio.dev731714.app806925.Audio357286.PlaylistManager.";
    private static final String broadcastPrefix = actionPrefix + "broadcast.";
    // Extras use a prefix without the Audio357286 part
    private static final String extraPrefix     = "com.mivorio.dev731714.app806925.PlaylistManager.";

    private static final String ACTION_LOAD       = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND     = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE       = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL     = actionPrefix + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED        = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED    = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED      = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED         = broadcastPrefix + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR                  = broadcastPrefix + "ERROR";

    private static final String EXTRA_FILENAME                    = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID                 = extraPrefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                      = extraPrefix + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS           = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID                = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = extraPrefix + "extra.TRACK_TYPES_RES_ID";

    /**
     * One day: 24 × 60 × 60 × 1000 ms. A LOAD intent without the max-age extra gets this value.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String PREFS = "com.mivorio.dev731714.app806925.Audio357286.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio357286_PlaylistManager() {
        super("Audio357286_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone and a save
        // in progress is not marked cancelled. Any running or pending expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if(playlistLoader != null) {
                if(playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread rather than in onHandleIntent, because
            // queued intents wait behind the job currently running. Setting the flags lets that
            // running job notice the cancellation when it checks them.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Passing the intent on to super afterwards still queues it, and onHandleIntent
                // ignores CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before any validation, so isLoadingOrExpanding reports true
                // even for a request that fails at once on an empty filename.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio357286_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio357286_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even a playlist that loaded fine is dropped
                    // and reported as CANCELLED_LOADING. Because the cancelled flag is part of
                    // this check, an earlier EXPAND job cancelled in the same instance also
                    // counts.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed or
                            // stale load keeps the previous playlist available to EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio357286_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status extra tells receivers why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING from loadPlaylist. If the loader reported failure without
                        // throwing, the status is still LOADING. For example, a failed read
                        // arrives here as STATUS "LOADING".
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read once into a local variable, so a concurrent
                // setCurrentPlaylist cannot change it partway through the expansion.
                Playlist source = currentPlaylist;
                if(source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourceId = source.id;
                int filesResId = intent.getIntExtra(Audio357286_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio357286_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio357286_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio357286_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio357286_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes the empty-string test. With the save flag on, the job
                // then reaches savePlaylist, which rejects null and broadcasts ERROR_SAVING after
                // the EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // This pre-check uses only the service-wide flag. Cancellation while the expander
                // is building is caught afterwards through the expander's own isCancelled.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if(source != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // The expander is stored in the field before it runs, so onDestroy and
                        // CANCEL can reach it and cancel it mid-build.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The expander is seeded with the source playlist's track fields. Then
                            // addTracks is given the four resource arrays, and build produces the
                            // expanded playlist. The resource ids come from extras that default to
                            // 0.
                            expander.files = source.files;
                            expander.descriptions = source.descriptions;
                            expander.titles = source.titles;
                            expander.trackTypes = source.trackTypes;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // An expander cancelled from the main thread during the build takes precedence
                // even if build returned a playlist.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                }
                else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one only after AudioService
                        // has been notified, so a later SAVE writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING, and receivers see two separate
                    // broadcasts.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This takes whatever the static playlist is when the intent is dequeued. An
                // EXPAND queued earlier has already finished and replaced it by then.
                Playlist playlist = Audio357286_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Audio357286_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from when this
                // request started, not from when reading ended.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // An early return here leaves status at LOADING. The caller then decides between a
                // cancellation error and a NOT_LOADED broadcast.
                if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }
                long age = now - playlistLoader.timestamp;
                // A maxAge of 0 or less disables the check. A negative age, with timestamp later
                // than now, counts as stale. For example, with the default 86,400,000 ms, a file
                // loaded 25 hours ago has an age of 90,000,000 and is STALE.
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // A playlist is built and AudioService notified only for a fresh file. The caller
                // sets currentPlaylist after this returns.
                playlist = playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                // A missing file is caught first as NOT_FOUND, since FileNotFoundException is a
                // subclass of IOException. Any other read error becomes ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error status and broadcast below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with a saving loader is what onDestroy checks, together
            // with the SAVING status, to avoid cancelling a write in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio357286_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the shared error path
                // below, which both invalid input and an IOException reach.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first for this instance, and the synchronous commit means the static
        // queries from other components see the new status as soon as this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, which is why every caller sets the
        // status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These queries read the stored status rather than the instance field, so callers can use them
     * without a service instance. Like every stored value, the result is the last one written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(getStoredStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that matches no
     * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio357286_PlaylistManager.class);
        intent.putExtra(Audio357286_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
        // this helper accept a file of any age.
        intent.putExtra(Audio357286_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
