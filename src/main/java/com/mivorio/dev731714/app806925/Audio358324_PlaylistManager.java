/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a named file through
 * Playlist.PlaylistLoader, rejects stale copies and stores the result in the static
 * currentPlaylist. An expand adds tracks from string-array resources to that playlist, and a save
 * writes a playlist back to a file. Each status change is kept in a field and in private
 * SharedPreferences, so static helpers can query progress from any context without a service
 * instance. Cancel requests are handled on the main thread in onStartCommand, ahead of the queue,
 * and tell a running loader or expander to stop.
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
 * Handles all playlist data management operations in a separate thread
 */
public class Audio358324_PlaylistManager extends IntentService {
  // ACTIONS
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  // EXTRAS
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
  /**
   * These extras carry resource ids of string arrays; when an extra is absent, onHandleIntent
   * reads the id as 0.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

  // BROADCASTS
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  /**
   * Obtained in onCreate, so it is null until the service is created; every broadcast sent by this
   * class goes through it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
   * its name into EXTRA_STATUS, so the status must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; it is only ever set to true, and a new service instance starts with false.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on each load and save; the main thread reads it in onStartCommand and onDestroy to
   * cancel it, which is why it is volatile.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Static so it outlives the service instance: a load stores its result here, an expand reads and
   * replaces it, and ACTION_SAVE writes it out.
   */
  private static Playlist currentPlaylist;

  /**
   * Creates a PlaylistManager which is an IntentService.
   */
  public Audio358324_PlaylistManager() {
    // IntentService uses this name to label its worker thread.
    super("Audio358324_PlaylistManager");
  }

  /**
   * @return the prefix of the action and broadcast names handled by this service
   */
  public static String getActionPrefix() {
    // Every action and broadcast constant is built from this prefix, so changing it renames them
    // all; the extra names do not use it.
    return "com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.";
  }

  /**
   * Returns null when loading is cancelled, fails, or is stale, or when the file is missing. On
   * cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // The new loader goes into the field before loading starts, so a cancel arriving on the main
    // thread can reach it mid-load.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before the read, so the age is measured from the start of the request rather than
        // after the file was loaded.
        long startTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          // loading was cancelled or failed
          if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // a max age of zero disables the stale check
        long playlistAge = startTime - playlistLoader.timestamp;
        // A negative age means timestamp is later than startTime, and it counts as stale. Example:
        // maxAgeMillis 86400000 and timestamp 25 hours earlier gives an age of 90000000, which is
        // STALE.
        if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // Built only after the cancel, failure and stale checks pass; FRESH is recorded before
        // AudioService is told about the playlist.
        playlist = playlistLoader.build(this);
        setStatus(PlaylistStatus.FRESH);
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

  private void savePlaylist(Playlist savePlaylist, String filename) {
    // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
    // broadcast.
    if (savePlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
      if (playlistLoader == null) {
        return;
      }
      try {
        // On success it sets SAVED, broadcasts the filename and returns, so the error tail below
        // runs only on rejected input or an IOException.
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // Persisting the name lets the static getStatus read it from any context; commit blocks until
    // written, and setStatus is only called from the worker thread.
    SharedPreferences preferences = getSharedPreferences(
        "com.mivorio.dev731714.app806925.Audio358324.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads only the preferences, not the field, so it works without a service instance; it gives
   * UNKNOWN when nothing has been stored, and valueOf always finds a match because setStatus
   * writes the key with name().
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(
        "com.mivorio.dev731714.app806925.Audio358324.PlaylistManager", MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString(
          "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saving does not count here; isSavingOrExpanding covers that state instead.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Both extras are optional; EXTRA_STATUS always carries the current status name.
   */
  private void broadcastError(String filename, String expandingPlaylistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (expandingPlaylistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while an earlier request is still running on the worker.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          // will cause playlist loader to stop
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf leads to onDestroy, which also cancels a loader or expander that is pending or
        // running.
        stopSelf();
      }
    }
    // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader is left untouched, so a save in progress is not cancelled here; the
    // expander is cancelled in either case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null &&
          (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null &&
        (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent;
    loadIntent = new Intent(ACTION_LOAD, null, context,
                            Audio358324_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the stale check in loadPlaylist, so intents from this factory
    // accept a playlist file of any age.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return loadIntent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before anything else, so isLoadingOrExpanding reports true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation outranks the result: even a built playlist is dropped and
          // CANCELLED_LOADING reported, though loadPlaylist may already have passed it to
          // AudioService.
          if (cancelled ||
              (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // The broadcast status is STALE, NOT_FOUND or ERROR_LOADING.
          if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before broadcasting, so receivers calling
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is persisted first, so isExpanding and both combined checks report true
        // throughout.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audio358324_PlaylistManager.currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        String playlistId = playlist.id;
        // Each resource id falls back to 0 when its extra is missing.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename that is not empty; a missing filename gives null,
        // which passes this test, and savePlaylist then reports ERROR_SAVING.
        boolean writeAfterExpanding =
            !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel that arrived before this point stops the expand before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the current playlist's id, title and track arrays, then
            // addTracks takes the four resource arrays and build returns a new playlist;
            // currentPlaylist is replaced only after success.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              playlistExpander.files = playlist.files;
              playlistExpander.titles = playlist.titles;
              playlistExpander.descriptions = playlist.descriptions;
              playlistExpander.trackTypes = playlist.trackTypes;
              expandedPlaylist = playlistExpander.addTracks(files, titles,
                                                         descriptions,
                                                         trackTypes).build();
            }
          }
        }
        // Checked after build, so a cancel during expansion discards the result even when build
        // returned one.
        if ((playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast goes out and before currentPlaylist is
          // replaced.
          AudioService.onPlaylistExpanded(expandedPlaylist);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // As with loading, currentPlaylist is updated before the broadcast so receivers can
          // fetch it.
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // The save runs after the EXPANDED broadcast, so receivers see the new playlist first and
        // then SAVED or an error.
        if (writeAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, and reports ERROR_SAVING when currentPlaylist or
        // the filename is null.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // already handled in onStartCommand
      }
    }
  }
}
