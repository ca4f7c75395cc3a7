/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome as a local broadcast, and records progress in a status value that is also written to
 * shared preferences so other components can poll it through readStatus and the isX helpers. A
 * load builds a Playlist with PlaylistLoader, rejects it as STALE if the file is older than the
 * allowed age, and publishes it as the static sharedPlaylist. An expand rebuilds sharedPlaylist by
 * adding tracks from parallel string-array resources and can then save the result, while a save
 * writes sharedPlaylist to a file. Cancel intents are acted on in onStartCommand on the main
 * thread, which flags the running loader or expander, so a load or expand must follow a load (or
 * setSharedPlaylist) to have a playlist to work on.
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
 * Fields read in onStartCommand and onDestroy on the main thread and written on the worker thread
 * are volatile so each thread sees the other's latest assignment.
 */
public class Audio358338_PlaylistManager extends IntentService {
    /**
     * Action strings are matched by onHandleIntent, and ACTION_CANCEL also by onStartCommand.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.action.CANCEL";

    static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.action.EXPAND";

    static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.action.SAVE";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The four resource-id extras are read with a default of 0, so an expand request must supply
     * every one of them as a string-array id.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";

    /**
     * A value of 0 or less turns the age check off; when the extra is absent onHandleIntent uses
     * one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Key under which setStatus stores PlaylistStatus.name() and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager";

    /**
     * Static, so it outlives each service instance; replaced by a successful load or expand and
     * read by save and expand.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set only by a cancel intent and never cleared in this instance, so every later load or
     * expand handled before the service stops reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent expander so onStartCommand and onDestroy can cancel it while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the most recent loader, either one reading a file or one wrapping a playlist for
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status set; broadcastError reports it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An <code>IntentService</code> subclass for loading, saving and expanding
     * <code>Playlist</code>s in a background thread.
     */
    public Audio358338_PlaylistManager() {
        super("Audio358338_PlaylistManager");
    }

    /**
     * Create an intent which will load the specified playlist XML file. This will cause the loaded
     * playlist to replace any which are already loaded.
     * 
     * @param context
     *            The context to be used.
     * @param filename
     *            The name of the file to be loaded.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent, so it is delivered to this service only.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio358338_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so any readable file is built.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force it to be loaded
        return intent;
    }

    /**
     * Returns the built playlist, or null when the file is stale, missing, failed, cancelled or
     * raised an IOException; in every case the status has already been set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        final Context context = this;
        Playlist playlist = null;
        // Stored in the field before load() so a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(context, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, well
                    // under the one-day default of 86,400,000, so the playlist is built; a
                    // negative age (timestamp in the future) is treated as stale.
                    final long fileAge = now - loader.timestamp;
                    if ((maxAgeMilliSecs > 0)
                            && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(context);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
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
     * Returns UNKNOWN when no status has been written yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException. Mode 0 is
     * MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFS_PLAYLIST_MANAGER, 0);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * 
     * @return Returns the prefix used for <code>PlaylistManager</code> actions and broadcasts. 
     */
    public static String getPrefix() {
        // Matches the leading part of the action and broadcast constants; the extra names use a
        // different prefix.
        final String prefix = "com.mivorio.dev731714.app806925.Audio358338.PlaylistManager.";
        return prefix;
    }

    /**
     * @param playlist
     *            An existing playlist which can be given to <code>PlaylistManager</code> to be shared with
     *            the client.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast; only a completed save returns early with PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        try {
            if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // The wrapping loader goes into the shared field, but onDestroy leaves it alone
                // while status is SAVING so a save in progress is not marked cancelled.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so a following broadcastError reports this status; commit()
     * writes synchronously, so readStatus in another component sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, because the broadcast carries the current status as
     * EXTRA_STATUS; filename and playlist id are added only when non-null.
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
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 
     * @return	the current <code>sharedPlaylist</code>
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every branch there sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active load as cancelled unless a save is under way, then cancels any active
        // expansion.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // By default, force status=STALE if file is older than 1 day
                // An empty or missing filename gets an error broadcast rather than
                // PLAYLIST_NOT_LOADED.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after loading returns; the expander test looks
                    // at any expander left from an earlier expand in this instance.
                    if ((cancelled)
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getSharedPlaylist
                            // get the new playlist.
                            sharedPlaylist = playlist;
                            replyIntent.putExtra(EXTRA_FILENAME, filename);
                            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells the receiver why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent replyIntent = new Intent();
                        replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        replyIntent.putExtra(EXTRA_STATUS, status.name());
                        replyIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(replyIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on sharedPlaylist; with none present it ends in ERROR_EXPANDING
                // with an error broadcast that carries no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Resources res = null;
                    String[] displayFiles = null;
                    String[] displayTitles = null;
                    String[] displayDescriptions = null;
                    String[] trackTypeNames = null;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than empty; a missing
                    // filename passes this test and then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion starts stops here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = getResources();
                        if (res != null) {
                            // The string array resources are parallel lists used to
                            // expand the playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                displayFiles = res.getStringArray(filesId);
                                displayTitles = res.getStringArray(titlesId);
                                displayDescriptions = res
                                        .getStringArray(descriptionsId);
                                trackTypeNames = res
                                        .getStringArray(trackTypesId);
                                // The expander is constructed with only id and title, so the
                                // remaining metadata is copied from the source playlist.
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                // Each array holds one entry per track; addTracks receives them
                                // together and build() produces the expanded playlist.
                                result = expander.addTracks(displayFiles, displayTitles,
                                        displayDescriptions, trackTypeNames)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrived while tracks were being added is reported even if a
                    // result was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded result.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                final Intent replyIntent = new Intent();
                                replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces sharedPlaylist before the
                                // broadcast, and the optional save below writes this expanded
                                // result.
                                sharedPlaylist = result;
                                replyIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(replyIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds now; savePlaylist sets SAVING again and
                // handles a null playlist or filename as an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Runs on the main thread as soon as each start request arrives, unlike
            // onHandleIntent, which waits behind queued work, so a cancel can interrupt a running
            // load or expand.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // once more.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
