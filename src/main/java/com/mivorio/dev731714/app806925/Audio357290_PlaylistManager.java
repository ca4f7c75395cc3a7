/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file into the
 * shared static playlist, EXPAND rebuilds that playlist with tracks from string-array resources
 * and may then save it, and SAVE writes it to a file. Each stage records its PlaylistStatus in
 * private shared preferences, so the static getStatus, isLoading and isSaving queries can see
 * progress from other components. A CANCEL intent is caught in onStartCommand on the main thread,
 * ahead of the queue, and flags the running loader or expander.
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

/**
 * A background service to load and save playlists
 */
public class Audio357290_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
     * volatile; it makes a finishing LOAD report cancellation and stops an EXPAND before it builds
     * anything.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current LOAD or SAVE, kept in a field so CANCEL and onDestroy can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirror of the last status written by setStatus; broadcastError, the not-loaded broadcast and
     * onDestroy read this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance and is shared with callers of getLoadedPlaylist;
     * EXPAND and SAVE operate on whatever it holds.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio357290_PlaylistManager() {
        super("Audio357290_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent i = new Intent("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.action.LOAD", null, context, Audio357290_PlaylistManager.class);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the built playlist, or null when loading was cancelled, failed, stale or threw; the
     * stale and exception paths record why in the status, while cancel and failure leave it at
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long loadTimeStart = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return playlist;

                // Age runs from the loader's timestamp to the start of this load; with a one-day
                // limit of 86,400,000 ms, a timestamp 90,000,000 ms earlier is over the limit and
                // gives STALE, and a timestamp in the future gives a negative age and also STALE.
                long age = (loadTimeStart - playlistLoader.timestamp);
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can poll it while
     * the worker runs; an absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() { return "com.mivorio.dev731714.app806925.Audio357290.PlaylistManager."; }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename when there is one.
     */
    private void savePlaylist(final Playlist savePlaylist, final String filename) {
        if (savePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent i = new Intent();
                i.setAction("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is visible to getStatus as soon as this
     * returns, and the worker thread can afford the blocking write.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so the failure status must be set first, as every call site
     * here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled and every broadcast
        // helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader working while the status is SAVING is left alone so a save in progress is not
        // cut off; otherwise a running or pending loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the worker thread once per queued intent; an unknown action, including a queued
     * CANCEL, falls through every branch and does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the intent lacks this extra, since
            // createLoadIntent supplies 0.
            final long maxAge = intent.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation from the flag, the loader or the expander takes precedence over the
                // result and becomes CANCELLED_LOADING.
                if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
                    if (loadedPlaylist == null) {
                        final Intent i = new Intent();
                        i.setAction("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        if (loadedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            Audio357290_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A null or empty filename ends here without touching any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if ("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD or setLoadedPlaylist; if there
            // is none, the error broadcast carries neither filename nor id.
            final Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand != null) {
                // The id is taken now so the error broadcasts below name the playlist that was
                // being expanded.
                final String playlistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;

                final int filesArrayResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL seen before building stops here; one arriving during addTracks is
                // caught through the expander's own cancelled state below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesArrayResId);
                            final String[] titles = res.getStringArray(titlesArrayResId);
                            final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                            // The expanded playlist keeps the source's title and description
                            // alongside its id passed to the constructor.
                            playlistExpander.title = playlistToExpand.title;
                            playlistExpander.description = playlistToExpand.description;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent i = new Intent();
                        i.setAction("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting, so receivers and a
                        // later SAVE get the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // With saving requested, the status moves on from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes the shared playlist, so a null there becomes ERROR_SAVING inside
            // savePlaylist.
            final Playlist savePlaylist = loadedPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
            savePlaylist(savePlaylist, filename);
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect at once instead of waiting behind the intent
     * being handled; stopSelf then lets the service shut down through onDestroy.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev731714.app806925.Audio357290.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
