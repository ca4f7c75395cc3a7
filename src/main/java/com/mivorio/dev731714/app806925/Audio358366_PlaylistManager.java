/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can read it from any
 * ContextWrapper. The loaded or expanded playlist is kept in a static field that the expand and
 * save requests then read, so a load or setCurrentPlaylist must come before them. A cancel request
 * is acted on in onStartCommand, before it reaches the queue, by flagging the service and
 * cancelling the active loader or expander.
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

public class Audio358366_PlaylistManager extends IntentService
{
    /**
     * Each request action is this prefix plus a suffix, and getActionPrefix returns the same
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358366.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result broadcasts are sent only through LocalBroadcastManager, so only receivers in this
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The status is stored under PREFS_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358366.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later request handled by this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives the service between requests.
     */
    private static Playlist currentPlaylist;

    public Audio358366_PlaylistManager()
    {
        super("Audio358366_PlaylistManager");
    }

    static Intent createLoadIntent(final Context c, final String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio358366_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // This evaluates to 0, and a max age of 0 turns off the staleness check in loadPlaylist.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0 * 60 * 60 * 1000);

        return i;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, or the loader reports failed or
     * cancelled. The status saved by this method tells these cases apart.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        this.fileHandler = new Playlist.PlaylistLoader();
        if (this.fileHandler == null) return null;

        try
        {
            // The time is taken before the load, so the time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();

            this.fileHandler.load(this, filename);

            if (this.fileHandler.isFailed() || this.fileHandler.isCancelled())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // For example, with a one-day limit of 86400000 ms and a file written 25 hours ago,
            // age is 90000000, which is stale. A timestamp in the future gives a negative age and
            // is also stale.
            long age = now - this.fileHandler.timestamp;
            if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.fileHandler.build(this);

            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation, so it may be notified of a result that is then reported as cancelled.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first to
            // record NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, giving UNKNOWN when nothing has been stored. The stored name
     * must match a PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
     * without touching any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist to write it, and kept in the field so onDestroy
        // can see that a save is underway.
        this.fileHandler = new Playlist.PlaylistLoader(playlist);
        if (this.fileHandler == null) return;

        try
        {
            this.fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(i);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is set in memory first, then written with commit, which blocks until it is
     * stored, so a status read right after this call sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString(PREFS_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries whatever status is current, so callers set the error status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a reference to
     * the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c)
    {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        PlaylistStatus s = getStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we're saving, we don't want the save to be aborted. So we won't abort it.

        if (this.status != PlaylistStatus.SAVING)
        {
            // During a save the loader is left running, so the file write is not cut off.
            // Otherwise a pending or running loader is marked cancelled.
            if (this.fileHandler != null && (this.fileHandler.isPending() || this.fileHandler.isRunning()))
            {
                this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An active expander is cancelled whatever the status.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // After loading, the result is discarded as cancelled if the cancel flag is set, the
            // loader reports cancelled, or an expander was cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            if (this.cancelled || (this.fileHandler != null && this.fileHandler.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The NOT_LOADED broadcast carries the status loadPlaylist left, which tells
            // NOT_FOUND, STALE and ERROR_LOADING apart.
            if (playlist == null)
            {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, this.status.name());
                i.putExtra(EXTRA_FILENAME, filename);

                this.broadcastManager.sendBroadcast(i);
            }
            else if (playlist != null)
            {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // The static playlist is replaced before the broadcast goes out, so receivers that
                // call getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                this.broadcastManager.sendBroadcast(i);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // This local shadows the static field, which is why the later assignment names the
            // class.
            Playlist currentPlaylist = getCurrentPlaylist();

            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist expandedPlaylist = null;
            final String playlistId = currentPlaylist.id;
            // Any resource id missing from the intent defaults to 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still leads to
            // savePlaylist, which then records ERROR_SAVING.
            boolean saveExpandedPlaylist = ("".equals(filename) ? false : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else
            {
                Resources res = getResources();

                if (res != null)
                {
                    // The expander is kept in a field so a cancel arriving on the main thread can
                    // reach it while tracks are added.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                    if (this.expander != null)
                    {
                        String[] urls = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The four arrays are read from resources and passed to the expander
                        // together, then built into a new playlist.
                        expandedPlaylist = this.expander.addTracks(urls, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A little sanity checking - if expander somehow got cancelled since creating a playlist, let's be safe.
            if (this.expander != null && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Only the expanded playlist replaces the static current playlist, and that
                    // happens before the EXPANDED broadcast.
                    Audio358366_PlaylistManager.currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(i);
                }

                // Saving comes after the expanded broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // SAVING is recorded before the playlist is checked, and savePlaylist replaces it with
            // ERROR_SAVING when the playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is in the middle of another request.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.fileHandler != null)
                {
                    this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels anything still active.
                stopSelf();
            }
        }

        // The superclass queues every intent, including a cancel, which then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
