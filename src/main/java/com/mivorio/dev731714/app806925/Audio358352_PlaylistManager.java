/*
 * Loads, expands and saves a playlist, handling one intent at a time on the IntentService worker
 * thread and reporting each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader and keeps it only if its timestamp is within a maximum age. An expand rebuilds
 * the current playlist with tracks from four string-array resources and can then save it. The
 * chosen playlist sits in a static field shared through getCurrentPlaylist and setCurrentPlaylist.
 * Each step writes its status both to a volatile field and to shared preferences, where readStatus
 * and its helpers read it. A cancel intent is acted on in onStartCommand on the main thread, so it
 * can flag the loader and expander while the worker is still busy.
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

public class Audio358352_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.action.CANCEL";

    /**
     * Holds the last value written by updateStatus; onDestroy reads it and the error and
     * not-loaded broadcasts send it. It is volatile because onDestroy runs on the main thread
     * while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress; savePlaylist also replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so for the rest of this
     * instance every load reports CANCELLED_LOADING and every expand is skipped.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // This constructor is required, and calls the super IntentService(String)
    public Audio358352_PlaylistManager() {
        super("Audio358352_PlaylistManager");
    }

    /**
     * Passing 0 as the max age turns off the age check in loadPlaylist, because its test
     * short-circuits on maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent loaderIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio358352_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", playlistFileName);
        // Return whatever's in the cache, regardless of expiration
	    loaderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loaderIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result path sends through it;
        // receivers have to register with the same LocalBroadcastManager to hear them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt the loader if it's saving.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                playlist = null;
                String extraFileName = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
                String filename = intent.getStringExtra(extraFileName);
	            // By default a cached playlist older than one day is treated as stale
	            long maxAgeMillis = 1000 * 60 * 60 * 24;
                String extraMaxAgeMillis = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	            // The extra replaces the one-day default of 86,400,000 ms; intents from
	            // createLoadIntent always carry 0.
	            maxAgeMillis = intent.getLongExtra(extraMaxAgeMillis, maxAgeMillis);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns and wins over a
                    // loaded playlist, which is then dropped without being stored, even though
                    // loadPlaylist has already passed it to AudioService.onPlaylistLoaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on a load that succeeded and was
                            // not cancelled; receivers get just its id and the filename.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra then carries what loadPlaylist set, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // A local copy, so the whole expand works on one playlist even if
                // setCurrentPlaylist replaces the static one from another thread meanwhile.
                final Playlist currentPlaylist = Audio358352_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                if(currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    String extraFilesResId = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
                    String extraTitlesResId = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
                    String extraDescriptionsResId = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                    String extraTrackTypesResId = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
                    // All four resource ids must be supplied; a missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot
                    // resolve.
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    String extraFilename = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
                    String filename = intent.getStringExtra(extraFilename);
                    String extraShouldSave = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(extraShouldSave, false);
                    // The cancel flag is sampled once, before the build; a cancel that arrives
                    // later is seen only through the expander's own cancelled state further down.
                    final boolean cancelledBeforeBuild = cancelled;
                    if (!cancelledBeforeBuild) {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title and
                                // copies its description, artwork and author, so the result keeps
                                // that metadata and takes the tracks from the resource arrays.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.author = currentPlaylist.author;
                                    playlist = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // The early cancel reports here, and every later check requires
                        // !cancelledBeforeBuild, so no second error broadcast follows.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    // Catches a cancel that arrived while the playlist was being built; any
                    // playlist built anyway is dropped.
                    if(!cancelledBeforeBuild && this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // The order is: status, AudioService notification, static playlist update,
                        // broadcast, then the optional save. The save sets SAVING and then SAVED
                        // or ERROR_SAVING, so it overwrites EXPANDED.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio358352_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelledBeforeBuild) {
                        // Reached when no playlist came out, for example when getResources
                        // returned null or build returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String extraFilename = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
                String filename = intent.getStringExtra(extraFilename);
                // Saves whatever playlist is current; if that is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // This is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Set before the intent is queued, so a load or expand already running on the
                // worker sees it at its next check through the volatile read.
                cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf does not interrupt the worker thread, so a running load or expand ends
                // only by noticing the cancelled state.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, where the cancel
        // action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file, finds no file or hits an
     * I/O error. Each case except cancel also sets a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load so that onStartCommand and onDestroy can cancel it while
        // it runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The clock is read before load, so age is measured from when the load began, not
                // from when it finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.isFailed()) {
                    if(!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long lastModified = loader.timestamp;
                // With the default 86,400,000 ms, a timestamp 3,600,000 ms before currentTime is
                // FRESH and one 90,000,000 ms before is STALE. A future timestamp gives a negative
                // age, which is also STALE unless maxAgeMillis <= 0.
                long age = currentTime - lastModified;
                if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.build(this);
                    updateStatus(PlaylistStatus.FRESH);
	                AudioService.onPlaylistLoaded(playlist);
                } else {
	                updateStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. Success broadcasts
     * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
     * IOException sends the error broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the loader field while status is SAVING, so onDestroy leaves it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value once this
     * returns. Every call comes from the worker thread, so the blocking write does not hold up the
     * main thread.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String statusKey = "STATUS";
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is what tells receivers which operation failed and why. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String extraStatus = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
        intent.putExtra(extraStatus, status.name());
        if(filename != null) {
            String extraFilename = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
            intent.putExtra(extraFilename, filename);
        }
        if(currentPlaylistId != null) {
            String extraCurrentPlaylistId = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
            intent.putExtra(extraCurrentPlaylistId, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN if no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358352.PlaylistManager", 0);
        if(prefs != null) {
            String statusKey = "STATUS";
            if(prefs.contains(statusKey)) {
                String statusName = prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast action string in this class, but not the
     * extra keys, which lack the Audio358352 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app806925.Audio358352.PlaylistManager.";
    }

    /**
     * Like the two helpers below, this reads one snapshot from preferences, which can be out of
     * date by the time the caller acts on it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus planned = readStatus(context);
        return planned == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
