/*
 * Loads, expands and saves playlists in the background, one request at a time, and reports each
 * result through local broadcasts. IntentService queues incoming intents onto one worker thread,
 * where onHandleIntent dispatches on the action; a cancel intent is also handled at once in
 * onStartCommand on the main thread, which flags the running loader and expander. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static getStatus and is... helpers. A loaded or expanded playlist
 * becomes the static current playlist, is handed to AudioService and is announced with its id,
 * while failures send an error broadcast carrying the status name. Expansion builds on the current
 * playlist with track arrays read from resources and can chain a save.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358364_PlaylistManager extends IntentService
{
    /**
     * Current loader for a load or a save; volatile because the worker thread replaces it while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL on the main thread and read by the worker thread; it is never reset, so
     * every later load or expand handled by this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; the broadcasts take their EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; load, expand and save all read or replace this
     * one playlist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Receivers must register for these exact strings, all built on the getPackagePrefix value.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILE_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

    private static final String STATUS = "STATUS";

    public Audio358364_PlaylistManager()
    {
        super("Audio358364_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit component intent, so it is delivered only to this service.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio358364_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, whereas an intent without
        // this extra gets one day from onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    /**
     * Returns the built playlist only when the file loaded without failure or cancellation and is
     * young enough; every other outcome returns null and leaves the reason in status. Example:
     * with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so status becomes
     * STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        try
        {
            fileHandler = new Playlist.PlaylistLoader();
            if (fileHandler != null)
            {
                long age;

                long currentTime = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.isFailed())
                {
                    // This only records the failure; the null result is what makes onHandleIntent
                    // send the not-loaded broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!fileHandler.isCancelled() && !fileHandler.isFailed())
                {
                    age = currentTime - fileHandler.timestamp;
                    // A negative age means the stored timestamp lies ahead of this clock, and that
                    // is treated as stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = fileHandler.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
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

        return result;
    }

    static void setCurrentPlaylist(Playlist aPlaylist)
    {
        currentPlaylist = aPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes, so this reads the status the worker
        // committed; if nothing is stored yet, the result stays UNKNOWN.
        SharedPreferences preferences = cw.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358364.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(STATUS))
            {
                // The stored string is an enum name written by setStatus, and valueOf turns it
                // back into the constant.
                result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getPackagePrefix()
    {
        return "com.mivorio.dev731714.app806925.Audio358364.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        boolean result = false;

        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        boolean result = false;

        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        boolean result = false;

        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            result = true;
        }

        return result;
    }

    /**
     * Status lives in two places: the volatile field for this instance and private preferences for
     * static readers such as isLoadingOrExpanding.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358364.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STATUS, aStatus.name());
                // commit writes synchronously, so the next getStatus call sees the new value
                // before the worker moves on.
                editor.commit();
            }
        }
    }

    /**
     * Used for every failure and cancel outcome; receivers tell these apart by the EXTRA_STATUS
     * name, and the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // prepare for the local broadcast
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel a running file operation on service end,
        // unless we are in the middle of saving
        if (status != PlaylistStatus.SAVING)
        {
            if (fileHandler != null)
            {
                if (fileHandler.isPending() || fileHandler.isRunning())
                {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander below is cancelled through its cancel method.
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // cancel a running expansion on service end
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (fileHandler != null)
                {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, the cancel one included, is still passed on and queued; no branch in
        // onHandleIntent matches ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed before any checks, so pollers see the load even when it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent always
                // passes 0, which turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist aPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation overrides the load outcome: even a playlist that was built is
                    // neither stored as current nor broadcast when any of the three cancel signals
                    // is set.
                    if (cancelled ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result covers not found, stale and load errors; the status extra
                        // tells the receiver which one.
                        if (aPlaylist == null)
                        {
                            // create an intent that the Activity can listen for
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // create an intent that the Activity can listen for
                            if (aPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so a receiver that calls
                                // getCurrentPlaylist finds the playlist named by the broadcast id.
                                Audio358364_PlaylistManager.setCurrentPlaylist(aPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // Expansion always starts from the static current playlist, so a load must have
                // succeeded first; otherwise the outer else reports ERROR_EXPANDING without ids.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null)
                {
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which does not equal the empty string, so the
                    // flag alone decides and savePlaylist then rejects the null name with
                    // ERROR_SAVING; only an empty filename blocks the save here.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource work, so a cancel that arrived earlier skips the
                    // expansion entirely and returns after the error broadcast.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (oldPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander starts from the old playlist's id and title only;
                                // the tracks come from the four string arrays named by the
                                // intent's resource ids, and build produces the new playlist.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander may be cancelled from onStartCommand or onDestroy while it
                    // builds, and that outcome overrides a built playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else
                    {
                        if (newPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and the current playlist all use the
                            // expanded one.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            // create an intent that the Activity can listen for
                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio358364_PlaylistManager.setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the worker thread right after the expanded
                            // broadcast, so the status goes EXPANDED, then SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(newPlaylist, filename);
                            }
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
                // ACTION_SAVE always saves the current playlist; the intent carries only the
                // target filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist aPlaylist = getCurrentPlaylist();
                savePlaylist(aPlaylist, filename);
            }

        }
    }

    /**
     * Shared by ACTION_SAVE and the save-after-expand path; each call ends with either a saved
     * broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist aPlaylist, String filename)
    {
        if (aPlaylist == null ||  // cannot save if no playlist
                filename == null || // cannot save if no filename provided
                "".equals(filename)) // cannot save if no filename provided
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // attempt to save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler makes the save loader the one that a cancel request marks,
            // though onDestroy leaves it alone while status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(aPlaylist);
            if (fileHandler != null)
            {
                try
                {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // create an intent that the Activity can listen for
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here skips the shared error lines below, which run only when save
                    // throws.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // Reached only after an IOException from save, since the success path has already
            // returned.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
