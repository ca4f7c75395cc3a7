/*
 * Loads, expands and saves playlists on the IntentService worker thread, recording each step's
 * status in shared preferences and announcing outcomes through local broadcasts. onHandleIntent
 * dispatches by action: load reads a file through Playlist.PlaylistLoader and checks its age,
 * expand builds a new playlist from the current one plus tracks taken from string-array resources,
 * and save writes the current playlist. The static currentPlaylist links these steps: a successful
 * load or expand replaces it, and expand and save read it. Cancellation arrives through
 * onStartCommand on the main thread, which flags the volatile cancelled field and the live loader
 * or expander while onHandleIntent is still working.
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

public class Audio358335_PlaylistManager extends IntentService
{
    /**
     * The action tells onHandleIntent which request to handle; ACTION_CANCEL is also checked in
     * onStartCommand so it can act before earlier requests in the queue have finished.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the PlaylistStatus constant's name, taken from the status field at the time the
     * broadcast is built.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the single "STATUS" key that setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager";

    /**
     * Static so it outlives one service instance: the IntentService can be destroyed once its
     * queue empties and created again, and later expand and save requests and getCurrentPlaylist
     * callers still see the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and the
     * broadcasts built on other paths read it; a new instance starts at UNKNOWN even if the
     * preferences hold another value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so once set, every later load
     * or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so the main thread can reach the object the worker thread is using and cancel
     * it; the loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio358335_PlaylistManager()
    {
        super("Audio358335_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any file read without failure
     * counts as fresh; without this extra onHandleIntent would fall back to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio358335_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Returns null when the file is stale or missing, when reading fails, or when the loader is
     * cancelled or failed; only a fresh load yields a playlist. A cancelled loader leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;
        // Stored before loading starts so onStartCommand or onDestroy can mark this loader
        // cancelled while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (null != loader)
        {
            try
            {
                // Age is measured from before load, so time spent loading does not count. With a
                // max age of 86400000 ms, a timestamp 90000000 ms before the start is stale.
                long timeStart = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancellation is tested first, so a loader that is both cancelled and failed is
                // treated as cancelled and sets no status here.
                if (!(loader.isCancelled() || loader.isFailed()))
                {
                    boolean fresh = true;
                    long age = timeStart - loader.timestamp;
                    if (maxAgeMilliSecs > 0)
                    {
                        // A timestamp in the future counts as stale too.
                        fresh = (age >= 0 && age <= maxAgeMilliSecs);
                    }
                    if (fresh)
                    {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent checks for cancellation, so the audio service
                        // receives the playlist even if the caller is then told the load was
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefsName()
    {
        return "com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Any failure, whether a null playlist, a null or empty filename, or an IOException while
     * writing, ends in ERROR_SAVING plus an error broadcast; only a completed write broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel request arriving during a save marks this
            // saving loader cancelled; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader)
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences are updated together so in-process checks and readStatus
     * callers agree; commit writes synchronously, so the value is stored before the broadcast that
     * usually follows.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Reports whatever status is current, so callers set the failure status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so both can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any pending load operation while the service is stopping.
        if (status != PlaylistStatus.SAVING)
        {
            // A loader is cancelled only if it has not finished and no save is under way, so
            // stopping the service does not cut short a write; the expander is cancelled whatever
            // the status.
            if (null != loader && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked, so observers see it even for
                // a request that then fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0, which disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null != filename && !"".equals(filename))
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel recorded in the flag, in the loader or in the expander all lead to
                    // CANCELLED_LOADING; loadPlaylist leaves status at LOADING for a cancelled
                    // loader, and this branch replaces it.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (null != newPlaylist)
                        {
                            if (null != newPlaylist)
                            {
                                Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(newPlaylist);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = currentPlaylist;
                String playlistId = null;
                if (null != newPlaylist)
                {
                    playlistId = newPlaylist.id;
                    // Each id defaults to 0 when its extra is missing, and 0 is never a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException;
                    // callers must supply all four.
                    int currentFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int currentTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int currentDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int currentTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before any work, so a cancel received earlier stops the expansion
                    // without touching resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (null != newPlaylist)
                        {
                            Resources res = getResources();
                            if (null != res)
                            {
                                // The expander starts from the current playlist's id, title and
                                // metadata, and is stored in the field before the arrays are read
                                // so a cancel request can reach it during addTracks and build.
                                expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                                if (null != expander)
                                {
                                    String collectionFiles[] = res.getStringArray(currentFilesResId);
                                    String collectionTitles[] = res.getStringArray(currentTitlesResId);
                                    String collectionDescriptions[] = res.getStringArray(currentDescriptionsResId);
                                    String collectionTrackTypes[] = res.getStringArray(currentTrackTypesResId);
                                    expander.description = newPlaylist.description;
                                    expander.author = newPlaylist.author;
                                    expander.imageUrl = newPlaylist.imageUrl;
                                    expander.link = newPlaylist.link;
                                    expandedPlaylist = expander.addTracks(collectionFiles, collectionTitles, collectionDescriptions, collectionTrackTypes).build();
                                }
                            }
                        }
                    }

                    // Tested after building, so a cancel that arrives during expansion discards
                    // expandedPlaylist even when build returned one.
                    if (null != expander && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (null != expandedPlaylist)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is notified before currentPlaylist is replaced and
                            // the broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (null != expandedPlaylist)
                            {
                                Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving happens after PLAYLIST_EXPANDED is sent, so its outcome
                            // arrives as a separate PLAYLIST_SAVED or error broadcast.
                            if (save)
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
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is written here and again inside savePlaylist; if no playlist has been
                // loaded or expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued,
        // which lets a cancel reach work already running on the worker thread.
        if (null != intent)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel any pending load operation
                cancelled = true;
                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, where IntentService quits its worker looper, so
                // intents still waiting in the queue are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
