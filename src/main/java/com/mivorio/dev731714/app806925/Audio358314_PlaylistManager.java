/*
 * Runs playlist work on the background worker of an IntentService: loading a saved playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it back
 * to a file. Each request is an Intent whose action picks the branch in onHandleIntent, and each
 * outcome is reported by a local broadcast built from the constants below. Every stage is recorded
 * through setStatus, both in a field and in shared preferences, so other components can poll it
 * with the static readStatus helpers. The loaded or expanded playlist is kept in a static field
 * that callers read through getCurrentPlaylist. A cancel request is handled early in
 * onStartCommand and marks the running loader or expander, which the worker checks after each
 * step.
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
 * Background service that loads, expands and saves the playlist and reports
 * its progress through local broadcasts.
 */
public class Audio358314_PlaylistManager extends IntentService

{

	/**
	 * Common prefix for every action and broadcast name below, so they all share one namespace.
	 */
	protected static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
    /**
     * Name of the shared-preferences file that holds the persisted "STATUS" entry, written by
     * setStatus and read by readStatus.
     */
    private static final String SHARED_PREF_FILE = "com.mivorio.dev731714.app806925.Audio358314.PlaylistManager";

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts sent through LocalBroadcastManager, so only receivers registered inside this app
     * get them; each one carries the default category.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Last status set by the worker; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on a cancel request and never cleared, so once set, every later
     * load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * replaces these objects.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio358314_PlaylistManager() {
        super("Audio358314_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, because the loader field then holds the saver object made
        // in savePlaylist.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {

            case ACTION_LOAD:
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 86,400,000 ms, which is 24 hours; createLoadIntent passes
                // 0 instead, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel can arrive while the load is running, so the flag and both worker
                // objects are checked even when a playlist came back; if cancelled, the result is
                // dropped and currentPlaylist keeps its old value.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent intent_broadcast = new Intent();
                        intent_broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced only on a successful, uncancelled load,
                        // just before receivers are told about it.
                        currentPlaylist = loadedPlaylist;
                        intent_broadcast.putExtra(EXTRA_FILENAME, filename);
                        intent_broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intent_broadcast);
                    }
                } else {
                    // EXTRA_STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent intent_broadcast = new Intent();
                    intent_broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intent_broadcast.putExtra(EXTRA_STATUS, status.name());
                    intent_broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent_broadcast);
                }
                break;

            case ACTION_EXPAND:
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    break;
                }
                // The id is kept because playlistExpander is replaced below, and the later error
                // broadcasts still need to name the playlist.
                String shortPlaylistId = playlist.id;

                // Missing resource ids default to 0, and 0 is passed on to getStringArray
                // unchanged.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, because "".equals(null) is false. When
                // the flag is also true, savePlaylist then gets null and reports ERROR_SAVING
                // after the EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    break;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with the current playlist's id and title; the
                        // metadata fields copied below carry the rest of the playlist over to the
                        // built result.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] mediaFileStrings = resources.getStringArray(filesResId);
                            String[] mediaTitleStrings = resources.getStringArray(titlesResId);
                            String[] mediaDescriptionStrings = resources.getStringArray(descriptionsResId);
                            String[] mediaTypeStrings = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;

                            expandedPlaylist = playlistExpander.addTracks(
                                    mediaFileStrings,
                                    mediaTitleStrings,
                                    mediaDescriptionStrings,
                                    mediaTypeStrings).build();
                        }
                    }
                }

                // The cancel check comes first, so a build that returns a playlist after being
                // cancelled is still reported as CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shortPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded result.
                    // currentPlaylist is switched to the result below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intent_broadcast = new Intent();
                        intent_broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent_broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent_broadcast);
                    }
                    // The save runs on the same worker before the next queued intent, so the
                    // status goes on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, shortPlaylistId);
                }
                break;

            case ACTION_SAVE:
                // savePlaylist sets SAVING again itself; this early set only changes the status
                // before the argument checks run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                break;

            case ACTION_CANCEL:
                // cancellation itself is done in onStartCommand()
                break;
        }
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. All but
     * cancel set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Every call makes a fresh loader in the shared field, so onStartCommand and onDestroy
        // cancel the one that belongs to this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from the start of the read. Example: timestamp 1,000 and start
                // 90,000,000 give age 89,999,000, above 86,400,000, so the file is STALE.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Cancel returns without setting a status; the caller sets CANCELLED_LOADING after
                // it sees the cancelled loader.
                if (playlistLoader.isCancelled()) {
                    return null;
                }
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                long ageMillisecs = startTime - playlistLoader.timestamp;
                // A negative age, meaning a timestamp later than the start time, also counts as
                // stale. Example: start 1,000 and timestamp 5,000 give age -4,000, so the result
                // is STALE. When maxAgeMillisecs is 0 or less, the check is skipped and any age is
                // accepted.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.build(this);

                // FRESH is set before AudioService is told, so anything that polls the status
                // during that call already sees the load as done.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status, which is separate from other I/O
                // errors; both leave playlist null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A rejected call still sends an error broadcast, so a caller that is waiting always gets
        // a reply.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the given playlist for writing and takes the shared loader field, so a
        // cancel request that arrives during the save marks this object.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is broadcast only if save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * The max age of 0 makes loadPlaylist accept a file of any age, so a load started through this
     * factory never returns STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio358314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component with a Context, even when no service instance is running. EXPANDING counts as
     * loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return current_status == PlaylistStatus.LOADING ||
                current_status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return current_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return current_status == PlaylistStatus.SAVING ||
                current_status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Mode 0 is Context.MODE_PRIVATE. commit() writes at once and blocks until done, so a
        // readStatus call made after setStatus returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("STATUS", status.name());
                prefs_editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus read_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_FILE, 0);
        // With no stored entry, the result is UNKNOWN. A stored name must match a PlaylistStatus
        // constant, or valueOf throws IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            read_status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return read_status;
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always goes in; the filename and id extras are added only when they are
        // non-null, so receivers must allow for either one to be missing.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled, instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent still reaches onHandleIntent through the super call, which does
            // nothing for it; stopSelf ends the service once the queue is empty.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
