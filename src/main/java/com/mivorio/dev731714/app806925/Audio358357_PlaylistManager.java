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
 * IntentService for asynchronously loading, expanding, and saving Playlists.
 * This Service is started with one of the following actions:
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * If the service is stopped while loading or expanding, the loading/expanding
 * will be cancelled.<br/>
 */
public class Audio358357_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix() exposes it so receivers can
     * match the broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.";

    /**
     * Start an IntentService with this action in order to load a playlist.<br/>
     * Required extras: {@link #EXTRA_FILENAME}. Extra {@link #EXTRA_MAX_AGE_MILLISECS}
     * &lt;= 0 means ignore the age of the file, &gt; 0 gives the max age
     * in milliseconds. <br/>
     * {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     * is broadcast upon completion.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Start an IntentService with this action in order to expand a playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Start an IntentService with this action in order to save the loaded playlist
     * under the filename given by {@link #EXTRA_FILENAME}.<br/>
     * Required extras: {@link #EXTRA_FILENAME} {@link #BROADCAST_PLAYLIST_SAVED}
     * is broadcast upon completion.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Start an IntentService with this action in order to cancel loading or expanding.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local BroadcastManager action started when a playlist has loaded completely.<br/>
     * Intent extras will contain the following:<br/>
     * {@link #EXTRA_FILENAME}<br/>
     * {@link #EXTRA_PLAYLIST_ID}
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Local BroadcastManager action started when a playlist has not loaded completely because of an error.<br/>
     * Intent extras will contain the following:<br/>
     * {@link #EXTRA_FILENAME}<br/>
     * {@link #EXTRA_STATUS}
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Local BroadcastManager action  started when a playlist has expanded completely.<br/>
     * Intent extras will contain the following:<br/>
     * {@link #EXTRA_PLAYLIST_ID}
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Local BroadcastManager action  started when a playlist was saved.<br/>
     * Intent extras will contain the following:<br/>
     * {@link #EXTRA_FILENAME}
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Local BroadcastManager action started when a loading, expanding, or saving error has occurred.<br/>
     * Intent extras will contain the following:<br/>
     * If known: {@link #EXTRA_FILENAME} or {@link #EXTRA_PLAYLIST_ID}<br/>
     * {@link #EXTRA_STATUS}
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Every extra and intent key below is built from this prefix, so callers must use these
     * constants rather than literal strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";

    /**
     * The status is stored in these preferences so that other components can read it through
     * getStatus() without binding to the service.
     */
    static final String PREF_NAME = "com.mivorio.dev731714.app806925.Audio358357.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extra argument for {@link #ACTION_LOAD} specifying the filename of a
     * playlist to be loaded.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra argument for {@link #ACTION_LOAD} specifying the maximum age of the playlist
     * in milliseconds as measured against its last modified time.  If no max age should be used
     * (the file will be loaded regardless of its age), specify a value of zero or less.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * String array resource ids, specified as arguments to this service, for the entries added to the playlist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra argument for {@link #ACTION_EXPAND} specifying whether the playlist
     * should be saved after expanding.  Saving occurs under the filename
     * given by {@link #EXTRA_FILENAME}.<br/>
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * This field is static, so the playlist outlives the service instance, which is destroyed once
     * its queue drains. It is written on the worker thread.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Fields marked volatile are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, so once ACTION_CANCEL arrives every later load or expand on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Helper to prepare and return an Intent for playlist loading.  This Intent
     * can be set as an argument to <code>Context.startService()</code>.<br/>
     *
     * @param filename the filename of a playlist to be loaded.
     * @return the configured Intent
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio358357_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file's age is ignored. Without this extra, onHandleIntent falls
        // back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled. The reason is left in
     * the status field for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // With maxAge 3000 ms, a file modified at 1000 and checked at 5000 has age
                    // 4000 and is STALE. A negative age (modified in the future) is also treated
                    // as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // the static field and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_KEY_STATUS)) {
                final String statusStr = pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Replaces the currently loaded playlist.
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is stored in the shared field, so onDestroy and ACTION_CANCEL can
            // reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Notify listeners
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus() reflects the new value as soon as this
     * returns. It runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Update the preference(s)
        final SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status field, so setStatus must be called before
     * this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio358357_PlaylistManager() {
        super("Audio358357_PlaylistManager");
    }

    // Returns the currently loaded playlist.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so the answer is stale if the process died mid-load.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus stat = getStatus(c);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus stat = getStatus(c);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so the save can finish writing.
        if (status != PlaylistStatus.SAVING //
                && loader != null //
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled on the main thread because onHandleIntent would only see it after the
        // running load or expand finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping an IntentService quits its worker looper, so intents still queued behind
            // the current one are not handled.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before any work so isLoadingOrExpanding() reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1l * 1000l * 60l * 60l * 24l);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a playlist built just before cancelling is
                    // discarded rather than broadcast.
                    if (cancelled //
                            || (loader != null && loader.isCancelled()) //
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist()
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }
                    } else {
                        // Notify listeners
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason left by loadPlaylist, for example STALE or NOT_FOUND.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(outIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local variable shadows the static field. The field is replaced only after a
                // successful expand.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    Playlist playlist = null;
                    // All four string-array ids are needed. Resources.getStringArray throws when
                    // given 0, since 0 is not a resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && //
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built result, matching the load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know the loaded playlist was expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Notify listeners
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This assigns the static field, not the local variable of the same
                            // name.
                            this.loadedPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }

                        // Saving runs on this worker thread after the EXPANDED broadcast, so
                        // listeners see EXPANDED before SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored in the static field; if it is null,
                // the save reports an error.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
}
