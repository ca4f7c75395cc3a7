/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome as a local broadcast carrying a status name, filename or playlist id.
 * A load reads a file through Playlist.PlaylistLoader and keeps it only if its timestamp is recent
 * enough. An expand builds a larger playlist from four string-array resources around the current
 * one, and a save writes the current or just-expanded playlist back out. The static
 * currentPlaylist links these steps, and each status change is also committed to shared
 * preferences so the static helpers can read it from another context. Cancel requests bypass the
 * queue and set flags that the worker checks.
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

/**
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread and
 * reports the results through local broadcasts.
 */
public class Audio358316_PlaylistManager extends IntentService {

  /**
   * Intent actions this service accepts; cancel is intercepted in onStartCommand, while the other
   * three run on the worker thread.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys use a different prefix without the Audio358316 part, so getActionPrefix does not
   * match them.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the shared-preferences file that holds the persisted status under the key STATUS.
   */
  private static final String STATUS_BASE_STRING = "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager";

  /**
   * Written by the worker thread and read on the main thread in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * The loader and expander of the current or most recent request, kept so onStartCommand and
   * onDestroy on the main thread can cancel work the worker thread is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent in onStartCommand and read by the load and expand branches.
   */
  private volatile boolean cancelled;

  /**
   * Static so it outlives each service instance and can be read or replaced through
   * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it only on success.
   */
  private static Playlist currentPlaylist;

  @Override
  public void onCreate(){
    super.onCreate();
    // Receivers of the result broadcasts must register with this same process-wide instance.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  public Audio358316_PlaylistManager(){
    // The string names the IntentService worker thread.
    super("Audio358316_PlaylistManager");

  }

  @Override
  public void onDestroy(){
    // Don't try to cancel the loader if saving, just let it finish and die a natural death
    if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An unfinished expander is cancelled whatever the status is, unlike the loader above.
    if(expander != null && (expander.isPending() || expander.isRunning())){
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    // Catch the cancel right here so it isn't queued behind the work in progress
    if(null != intent){
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)){
        // Set on the main thread while the worker may still be inside load or build; the worker
        // checks them after loadPlaylist returns and before expansion starts.
        cancelled = true;
        if(loader != null){
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null){
          expander.cancel();
        }
        // The intent still goes to super below, and onHandleIntent has an empty branch for it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if(intent != null){
      final String action = intent.getAction();

      if(ACTION_LOAD.equals(action)){
        // LOADING is persisted before work starts, so isLoadingOrExpanding reports true from other
        // components during the load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Set default acceptable data age to 24 hours
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        // A null or empty filename skips loading and reports ERROR_LOADING through the error
        // broadcast.
        if(filename != null && !"".equals(filename)){
          // With the default, a file stamped 86,400,000 ms or less before the load began is kept;
          // createLoadIntent passes 0, which disables the age check.
          final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

          // Check first whether loading was cancelled
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
            // An expander left in the field by an earlier expand request is checked here too, so
            // its cancellation also ends this load as CANCELLED_LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(newPlaylist != null){
            if(newPlaylist != null){
              // Save as the current playlist
              final Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // A failed or cancelled load leaves the previous playlist current.
              currentPlaylist = newPlaylist;
              resultIntent.putExtra(EXTRA_FILENAME, filename);
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(resultIntent);
            }
          }
          else{
            // Let listeners know the playlist wasn't loaded
            final Intent resultIntent = new Intent();
            // The status here is whatever loadPlaylist last set, namely NOT_FOUND, STALE or
            // ERROR_LOADING, so listeners can tell why.
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
          }
        }
        else{
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action)){
        // If we're called upon to expand and there is no playlist, error out hard
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so the whole expansion works on one playlist even if
        // setCurrentPlaylist replaces the static meanwhile.
        final Playlist thePlaylist = currentPlaylist;
        Playlist resultPlaylist = null;
        String currentPlaylistId = null;
        if(thePlaylist != null){
          currentPlaylistId = thePlaylist.id;
          // All four ids must name string-array resources; the default 0 is not a valid resource
          // id.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is null, passes the empty-string test, and savePlaylist then
          // reports ERROR_SAVING.
          final boolean saveOnCompletion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before expansion skips the resource reads and reports
          // CANCELLED_EXPANDING with the playlist id.
          if(cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, thePlaylist.id);
            return;
          }
          else if(thePlaylist != null){
            final Resources r = getResources();
            if(r != null){
              // The expander takes the playlist's id and title plus the metadata copied below, so
              // the expanded result keeps them.
              expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
              if(expander != null){
                final String[] files = r.getStringArray(filesId);
                final String[] titles = r.getStringArray(titlesId);
                final String[] descriptions = r.getStringArray(descriptionsId);
                final String[] mediaTypes = r.getStringArray(trackTypesId);
                expander.description = thePlaylist.description;
                expander.album = thePlaylist.album;
                expander.artist = thePlaylist.artist;
                expander.artworkUrl = thePlaylist.artworkUrl;
                // A null result falls through to ERROR_EXPANDING below.
                resultPlaylist = expander.addTracks(files, titles, descriptions, mediaTypes).build();
              }
            }
          }

          // Cancellation during addTracks or build takes precedence, so a playlist built after a
          // cancel is dropped.
          if((expander != null) && (expander.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
          else if(resultPlaylist != null){
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded result, before currentPlaylist
            // switches to it.
            AudioService.onPlaylistExpanded(resultPlaylist);
            if(resultPlaylist != null){
              // Save as the current playlist
              final Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The broadcast carries only the id; the expanded playlist itself is reachable
              // through getCurrentPlaylist once this assignment runs.
              currentPlaylist = resultPlaylist;
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
              broadcastManager.sendBroadcast(resultIntent);
            }
            // Saving runs on this same worker thread before the next queued request, moving status
            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if(saveOnCompletion){
              savePlaylist(resultPlaylist, filename);
            }
          }
          else{
            // Reached when resources were unavailable or the expander produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        }
        else{
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      }
      else if(ACTION_SAVE.equals(action)){
        // Requests run in order, so a save queued after an expand writes the expanded playlist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if(ACTION_CANCEL.equals(action)){
        // Cancel is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load neither failed nor was cancelled and it passes the age
   * test; failures leave their reason in status, while a cancelled load returns null without
   * changing it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds){
    // Stored in the field before loading so a cancel arriving mid-load can reach it.
    loader = new Playlist.PlaylistLoader();
    Playlist newPlaylist = null;

    if(loader != null){
      try{
        // Taken before load so reading time does not count toward the file's age.
        final long startTime = System.currentTimeMillis();
        loader.load(this, filename);

        if(loader.isCancelled() || loader.isFailed()){
          newPlaylist = null;
          if(loader.isFailed()){
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else{
          final long ageMilliseconds = startTime - loader.timestamp;
          // Age is start time minus the stored timestamp: a timestamp 3,600,000 ms old against the
          // 86,400,000 ms default is FRESH, while a timestamp later than the start gives a
          // negative age and is STALE unless the limit is 0 or less.
          if(maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)){
            newPlaylist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the new playlist before onHandleIntent makes it current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(newPlaylist);
          }
          else{
            newPlaylist = null;
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException e){
        // Doesn't exist
        newPlaylist = null;
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e){
        e.printStackTrace();
        newPlaylist = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  /**
   * Without a playlist or filename it reports ERROR_SAVING; otherwise it writes through a loader
   * wrapping the playlist and broadcasts SAVED with the filename, or ERROR_SAVING if the write
   * throws.
   */
  private void savePlaylist(final Playlist playlist, final String filename){
    if(playlist == null || filename == null || "".equals(filename)){
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else{
      // Wrap the playlist in a new loader to write it out
      setStatus(PlaylistStatus.SAVING);
      // onDestroy sees this save loader in the field and, while status is SAVING, leaves it
      // running.
      loader = new Playlist.PlaylistLoader(playlist);

      if(loader != null){
        try{
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent resultIntent = new Intent();
          resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          resultIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(resultIntent);
        }
        catch(IOException e){
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Commits synchronously, so a readStatus call from any context right afterwards sees the new
   * value.
   */
  private void setStatus(final PlaylistStatus newStatus){
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(STATUS_BASE_STRING, Context.MODE_PRIVATE);
    if(prefs != null){
      final SharedPreferences.Editor editor = prefs.edit();
      if(editor != null){
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Each error broadcast carries the current status name; filename and playlist id are added only
   * when non-null, so callers pass null for whichever does not apply.
   */
  private void broadcastError(final String filename, String playlistIdNoLongerCurrent){
    final Intent playlistError = new Intent();
    playlistError.setAction(BROADCAST_ERROR);
    playlistError.addCategory(Intent.CATEGORY_DEFAULT);
    playlistError.putExtra(EXTRA_STATUS, status.name());
    if(filename != null){
      playlistError.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistIdNoLongerCurrent != null){
      playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistIdNoLongerCurrent);
    }
    broadcastManager.sendBroadcast(playlistError);
  }

  /**
   * These helpers read the persisted status, not the instance field, so they work without a
   * running service and report the last status committed.
   */
  static boolean isExpanding(ContextWrapper activity){
    final PlaylistStatus status = readStatus(activity);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper activity){
    final PlaylistStatus status = readStatus(activity);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper activity){
    final PlaylistStatus status = readStatus(activity);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when nothing is stored; setStatus stores enum names, which valueOf maps back.
   */
  static PlaylistStatus readStatus(ContextWrapper activity){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = activity.getSharedPreferences(STATUS_BASE_STRING, Context.MODE_PRIVATE);
    if(prefs != null){
      if(prefs.contains("STATUS")){
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
   */
  public static String getActionPrefix(){
    return "com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.";
  }

  /**
   * Replaces the playlist that expand and save work on.
   */
  static void setCurrentPlaylist(Playlist newCurrent){
    currentPlaylist = newCurrent;
  }

  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  /**
   * Builds an explicit ACTION_LOAD intent for this service; the filename is checked only when the
   * worker handles it.
   */
  static Intent createLoadIntent(final Context context, final String filename){
    final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio358316_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // Always load whatever is there
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return loadIntent;
  }

}
