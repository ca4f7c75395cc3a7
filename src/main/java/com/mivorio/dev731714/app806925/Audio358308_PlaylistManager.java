/*
 * Runs playlist loading, expanding and saving as queued work on one background worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent sends each intent to a branch by
 * its action. A load reads a file through a PlaylistLoader. An expansion adds tracks from
 * string-array resources to the current playlist through a PlaylistExpander. A save writes the
 * current playlist through a loader. Every phase change goes through setStatus, which also saves
 * the status so other components can query it through the static readers, and the static
 * currentPlaylist is shared state that loads and expansions replace and that expand and save read.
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

public class Audio358308_PlaylistManager extends IntentService {
  /**
   * Set in onCreate; every broadcast here goes through it, so it must be set before any intent is
   * handled.
   */
  private LocalBroadcastManager broadcastManager;
  private static final String ACTION_PREFIX =
    "com.mivorio.dev731714.app806925.Audio358308.PlaylistManager.";
  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";
  /**
   * ACTION_ERROR carries EXTRA_STATUS plus whichever of filename or playlist id is known.
   */
  static final String ACTION_PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String ACTION_ERROR =
    ACTION_PREFIX + "broadcast.ERROR";
  private static final String PLAYLIST_MANAGER_PREFS =
    "com.mivorio.dev731714.app806925.Audio358308.PlaylistManager";
  private static final String EXTRA_PREFIX =
    "com.mivorio.dev731714.app806925.PlaylistManager.extra";
  static final String EXTRA_STATUS =
    EXTRA_PREFIX + ".STATUS";
  private static final String EXTRA_FILES_RESID =
    EXTRA_PREFIX + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_RESID =
    EXTRA_PREFIX + ".TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESID =
    EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESID =
    EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  static final String EXTRA_FILENAME =
    EXTRA_PREFIX + ".FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + ".PLAYLIST_ID";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy change these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives a service instance; a successful load or expansion sets it, and expand
   * and save read it.
   */
  private static Playlist currentPlaylist;
  private volatile boolean cancelled;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Returns UNKNOWN when no status has been stored yet; stored values come only from setStatus as
   * enum names.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
      cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
      Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY))
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
        PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static Intent createLoadIntent(Context context, String sMainPlaylistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio358308_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, sMainPlaylistFileName);
    // A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any age
    // is accepted; without this extra, onHandleIntent applies a one-day limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * Expansion counts as loading, so a caller waiting for a playlist also waits while tracks are
   * added.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A plain LOADING status does not count as busy.
   */
  static boolean isBusy(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds the playlist only when it is fresh enough and sets FRESH, STALE, NOT_FOUND or
   * ERROR_LOADING; the result is non-null only for FRESH.
   */
  private Playlist loadPlaylist(String sPlaylistFileName, long lMaxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      PlaylistStatus status;
      try {
        // Taken before the load, so age is measured from when loading began.
        long lCurrentMillis = System.currentTimeMillis();
        playlistLoader.load(this, sPlaylistFileName);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // Example: start at 1,000,000 ms and a file timestamp of 900,000 ms give 100,000 ms,
          // within a one-day limit of 86,400,000 ms, so FRESH. A timestamp after the start gives a
          // negative interval, which is STALE unless the limit is 0 or less.
          long lLoadInterval = lCurrentMillis - playlistLoader.timestamp;
          if ((lMaxAgeMillis <= 0L)
            || ((lLoadInterval >= 0L) && (lLoadInterval <= lMaxAgeMillis))) {
            playlist = playlistLoader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader was cancelled, this returns null and leaves the status as the caller set
        // it. A failed load sets ERROR_LOADING.
        return playlist;
      } catch (FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after an exception; success returns inside the try.
      setStatus(status);
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException leaves bOk false, so the status
   * becomes ERROR_SAVING and an error broadcast goes out.
   */
  private void savePlaylist(Playlist playlist, String sFileName) {
    boolean bOk = false;
    if ((playlist != null) && (sFileName != null) && !"".equals(sFileName)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;
      try {
        playlistLoader.save(this, sFileName);
        bOk = true;
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sFileName);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!bOk) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(sFileName, null);
    }
  }

  /**
   * Sets the field first so broadcasts carry the new value, then commits synchronously so the
   * static readers see it as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs =
      getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the status that setStatus last stored, so callers set the error status before calling
   * this.
   */
  private void broadcastError(String sFileName, String sPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (sFileName != null)
      intent.putExtra(EXTRA_FILENAME, sFileName);
    if (sPlaylistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
    broadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audio358308_PlaylistManager() {
    super("Audio358308_PlaylistManager");
  }
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is not marked cancelled; otherwise a pending or running loader is
    // marked CANCELLED.
    if (status != PlaylistStatus.SAVING)
      if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (playlistExpander != null)
      if (playlistExpander.isRunning() || playlistExpander.isPending())
        playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread when each intent arrives, before it joins the queue, so a cancel
    // reaches work already running on the worker thread. super still queues the CANCEL intent, and
    // onHandleIntent ignores it.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so status readers see LOADING as soon as the request
        // is picked up.
        setStatus(PlaylistStatus.LOADING);
        String sPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long lMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          86400000L);
        if ((sPlaylistFileName == null) || "".equals(sPlaylistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(sPlaylistFileName, null);
          return;
        }
        Playlist playlist =
          loadPlaylist(sPlaylistFileName, lMaxAgeMillis);
        // Cancellation takes priority over any result, even a built playlist.
        if (cancelled ||
          ((playlistLoader != null) && playlistLoader.isCancelled()) ||
          ((playlistExpander != null) && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(sPlaylistFileName, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent intent2 = new Intent();
            intent2.setAction(ACTION_PLAYLIST_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the base for later expand and save requests.
            currentPlaylist = playlist;
            intent2.putExtra(EXTRA_FILENAME, sPlaylistFileName);
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent2);
          }
          return;
        }
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        Intent intent2 = new Intent();
        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        intent2.putExtra(EXTRA_FILENAME, sPlaylistFileName);
        broadcastManager.sendBroadcast(intent2);
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Read once, so the expansion works from the playlist that is current at this point.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          final String sBasePlaylistId = basePlaylist.id;
          String sExpandedPlaylistFileName;
          boolean bSaveAfterExpanding;
          final int iFilesResId =
            intent.getIntExtra(EXTRA_FILES_RESID, 0);
          final int iTitlesResId =
            intent.getIntExtra(EXTRA_TITLES_RESID, 0);
          final int iDescriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
          final int iTrackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);

          sExpandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving even when the flag asks for it.
          bSaveAfterExpanding = "".equals(sExpandedPlaylistFileName) ? false :
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else
            if (basePlaylist != null) {
              final Resources res = getResources();
              if (res != null) {
                // The expander keeps the base id and title, and the lines below copy author,
                // description, link and image URL, so the expanded playlist keeps the base
                // details.
                playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                  basePlaylist.title);
                if (playlistExpander != null) {
                  final String[] sFiles = res.getStringArray(iFilesResId);
                  final String[] sTitles = res.getStringArray(iTitlesResId);
                  final String[] sDescriptions =
                    res.getStringArray(iDescriptionsResId);
                  final String[] sTrackTypes =
                    res.getStringArray(iTrackTypesResId);

                  playlistExpander.author = basePlaylist.author;
                  playlistExpander.description = basePlaylist.description;
                  playlistExpander.link = basePlaylist.link;
                  playlistExpander.imageUrl = basePlaylist.imageUrl;

                  expandedPlaylist = playlistExpander.addTracks(sFiles,
                    sTitles, sDescriptions, sTrackTypes).build();
                }
              }
            }

          // A cancel that arrived during expansion is reported as CANCELLED_EXPANDING even if
          // build returned a playlist.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sBasePlaylistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent intent2 = new Intent();
              intent2.setAction(ACTION_PLAYLIST_EXPANDED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the base as current, so a following save writes the expanded version.
              currentPlaylist = expandedPlaylist;
              intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(intent2);
            }
            // Runs after the EXPANDED broadcast, so listeners get EXPANDED first and then SAVED or
            // an error.
            if (bSaveAfterExpanding)
              savePlaylist(expandedPlaylist, sExpandedPlaylistFileName);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sBasePlaylistId);
            return;
          }
        } else {
          // With no current playlist the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Set here as well as in savePlaylist, so readers see SAVING even when a null playlist or
        // bad filename turns it into ERROR_SAVING at once.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String sFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, sFileName);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
}
