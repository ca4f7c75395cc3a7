/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. onHandleIntent
 * dispatches on the intent action to loadPlaylist, the inline expansion code or savePlaylist, and
 * each stage records its progress with setStatus. setStatus keeps the status both in a field and
 * in shared preferences, so the static isLoading, isBusy and isExpanding helpers can read it
 * without a service instance. A successful load or expansion replaces the static currentPlaylist,
 * which a later SAVE writes out. Cancellation arrives through onStartCommand on the main thread,
 * which flags the running loader or expander that the worker checks afterwards.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357287_PlaylistManager extends IntentService
{
    /**
     * Names the shared preferences file that holds the status; with a "." appended it equals
     * ACTION_PREFIX, which is what getActionPrefix relies on.
     */
    private static final String PREFS_BASE_NAME      = "com.mivorio.dev731714.app806925.Audio357287.PlaylistManager";
    private static final String ACTION_PREFIX        = "com.mivorio.dev731714.app806925.Audio357287.PlaylistManager.";
    private static final String KEY_STATUS           = "STATUS";

    private static final String ACTION_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD               = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND             = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE               = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL             = ACTION_PREFIX + "action.CANCEL";
    /**
     * The extra keys use a different prefix from the actions, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME            = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS              = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and nothing in the class clears it. Once a cancel has
     * arrived, any later LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    // The playlist shared with the other components of the app.
    private static Playlist currentPlaylist;

    public Audio357287_PlaylistManager()
    {
        super("Audio357287_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist)
    {
        currentPlaylist = aPlaylist;
    }

    /**
     * Lets receivers build broadcast action names, for example the prefix followed by
     * "broadcast.ERROR".
     */
    public static String getActionPrefix()
    {
        return PREFS_BASE_NAME + ".";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained once here; every broadcast in the class is sent through it, so the messages
        // stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is doing a save, so only a load in progress is
        // marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) &&
                (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
        {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.playlistExpander != null) &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null )
        {
            String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) )
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename        = intent.getStringExtra(      EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sets 0, which
                // accepts a file of any age.
                final long   maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                Playlist loadedPlaylist      = null;

                // A null filename produces an error broadcast without a filename extra; an empty
                // one is still passed along as "".
                if ( filename == null || "".equals(filename) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result is used, so a playlist that finished
                // loading as the cancel arrived is dropped and currentPlaylist keeps its old
                // value. An expander left cancelled by an earlier EXPAND also counts here.
                if ( ( cancelled )
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;

                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // if the playlist was not available on disk, broadcast a message, and then return
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(localIntent);
                }
            } else if ( ACTION_EXPAND.equals(action) )
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or set; with none, the error broadcast
                // carries neither a filename nor an id.
                Playlist originalPlaylist   = getCurrentPlaylist();
                if ( originalPlaylist != null )
                {
                    Playlist expandedPlaylist   = null;
                    // Resource ids of four parallel string arrays, passed to addTracks in the
                    // order files, titles, descriptions, types.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean wantsSaveNow = !"".equals(filename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Resources resources;

                    if ( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, originalPlaylist.id);
                        return;
                    } else if ( ((resources = getResources()) != null)
                            && ((playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title)) != null) )
                    {
                        // expand the seed playlist with the track lists from the resources
                        String[] remoteFiles  = resources.getStringArray(filesResId);
                        String[] titles       = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes   = resources.getStringArray(typesResId);

                        expandedPlaylist = playlistExpander.addTracks(remoteFiles, titles, descriptions, trackTypes).build();
                    }

                    // Checked after build, so an expansion cancelled while addTracks ran is
                    // discarded and no EXPANDED status is written.
                    if ( playlistExpander != null && playlistExpander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, originalPlaylist.id);
                        return;
                    }

                    if ( expandedPlaylist != null )
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This call receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if ((expandedPlaylist != null)) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs only after the EXPANDED broadcast; savePlaylist then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (wantsSaveNow) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // expandedPlaylist is null --> error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, originalPlaylist.id);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if ( ACTION_SAVE.equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if ( ACTION_CANCEL.equals(action) ) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. Passing the intent to
        // super still queues it, and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) this.playlistExpander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // A fresh loader for each load replaces the field, so a cancel reaches the current load
        // rather than an old one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load(), so the age is measured from when the load
                // began.
                long nowMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // load can return without throwing and still leave the loader cancelled or failed,
                // so both states are checked before the data is used.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
                {
                    setStatus(this.playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // a maxAgeMillisecs of 0 or less accepts a file of any age
                long lastModifiedAgeMilliSecs = nowMilliSecs - this.playlistLoader.timestamp;
                if ((maxAgeMillisecs > 0L) && (lastModifiedAgeMilliSecs < 0 || lastModifiedAgeMilliSecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else
                {
                    Playlist ret = playlistLoader.build(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist before onHandleIntent replaces
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(ret);

                    return ret;
                }
            } catch (FileNotFoundException fileNotFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioError)
            {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field; onDestroy leaves it alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
        // valueOf needs the stored text to match a PlaylistStatus constant exactly; setStatus
        // stores only name() values. Without the key, the result stays UNKNOWN.
        if (prefs != null && prefs.contains(KEY_STATUS)) ret = Enum.valueOf(PlaylistStatus.class, prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return ret;
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows, and the static readers in other components already see it.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING count as busy, but LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present and holds the status that the caller set just before.
        localIntent.putExtra(EXTRA_STATUS,   status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio357287_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file regardless of its timestamp.
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return localIntent;
    }
}
