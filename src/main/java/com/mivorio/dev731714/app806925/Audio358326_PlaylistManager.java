/*
 * Runs playlist loading, expanding and saving as queued background jobs of an IntentService, and
 * reports each outcome through local broadcasts. onHandleIntent takes one intent at a time on a
 * worker thread and dispatches by action to loadPlaylistFile, the expand branch or savePlaylist.
 * onStartCommand runs on the main thread and catches cancel intents, so it can flag the running
 * loader or expander. Each status change goes through setStatus, which keeps it in a field and
 * commits it to shared preferences, so the static query methods can read it from any component
 * that has a context.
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

public class Audio358326_PlaylistManager extends IntentService {
  
  /**
   * Preferences file holding the status: setStatus writes it and getStatus reads it, so the status
   * outlives any one service instance.
   */
  private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager";
  private static final String PREF_PLAYLIST_STATUS = "STATUS";
  
  //intent actions
  private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.action.CANCEL";
  
  //broadcast actions
  private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358326.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  //extras
  private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =  "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
   * hence volatile; each load or save replaces it with a new loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent on the main thread and checked by the load and expand branches on the
   * worker thread.
   */
  private volatile boolean cancelled;
  
  /**
   * Replaced after a successful load or expand, and read as the source for expand and save.
   */
  private static Playlist currentPlaylist; //static because it can be accessed from others
  /**
   * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
   * its name, and onDestroy reads it to leave a save running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  
  public Audio358326_PlaylistManager() {
    super("Audio358326_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns the age check off, because loadPlaylistFile only tests age when the limit
   * is above zero, so the file is used however old it is.
   */
  static Intent createLoadIntent(Context context, String relativeFilename){
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio358326_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, relativeFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, failed or cancelled, leaving the reason in
   * status. On success it notifies AudioService before onHandleIntent stores or broadcasts the
   * playlist.
   */
  private Playlist loadPlaylistFile(String relativeFilename, long maxAgeMilliSecs){
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null){
      try {
        // The time is taken before load, so the age is measured from when the request started. A
        // negative age means the file's timestamp is in the future, and it is also treated as
        // stale.
        long now = System.currentTimeMillis();
        loader.load(this, relativeFilename);
        if (!loader.isCancelled() && !loader.isFailed()){
          // Example: now 10,000 and timestamp 4,000 give an age of 6,000; with a limit of 5,000
          // the file is STALE and nothing is built, and with a limit of 0 it is built.
          long age = now - loader.timestamp;
          if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)){
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }else{
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);  
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()){
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fex){
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status committed by setStatus, so it works without a service instance; gives UNKNOWN
   * when nothing is stored. valueOf throws IllegalArgumentException if the stored text is not an
   * enum name.
   */
  static PlaylistStatus getStatus(ContextWrapper context){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null){
      if (prefs.contains(PREF_PLAYLIST_STATUS)){
        status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  public static String getPrefsName(){
    return PREFS_NAME + ".";
  }
  
  static void setCurrentPlaylist(Playlist playlist){
    Audio358326_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty name, or an IOException from the write all end in
   * ERROR_SAVING and an error broadcast; only a completed write sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String relativeFilename){
    boolean success = false;
    if (playlist != null && relativeFilename != null && !"".equals(relativeFilename)){
      // SAVING is set before the write because onDestroy checks for it and then leaves this loader
      // alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null){
        try {
          loader.save(this, relativeFilename);
          setStatus(PlaylistStatus.SAVED);
          success = true;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, relativeFilename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Status is set before broadcastError because the error intent carries the current status
    // name.
    if (!success){
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(relativeFilename, null);
    }
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status){
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null){
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null){
        prefsEditor.putString(PREF_PLAYLIST_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Sends the current status along with whichever of file name and playlist id is not null, so
   * receivers can tell which request failed.
   */
  private void broadcastError(String filename, String playlistId){
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null){
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null){
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }
  
  /**
   * These helpers compare only the stored status, so they report the last status written, whether
   * or not a job is running at that moment.
   */
  static boolean isExpanding(ContextWrapper context){
    return PlaylistStatus.EXPANDING == getStatus(context);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this, and onHandleIntent only runs after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    //a running load is marked as cancelled, a running save is left to finish
    if (status != PlaylistStatus.SAVING && loader != null){
      if (loader.isRunning() || loader.isPending()){
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null){
      if (expander.isRunning() || expander.isPending()){
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String relativeFilename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86,400,000 ms default, one day, applies only when the extra is absent;
        // createLoadIntent always sets 0.
        long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (relativeFilename == null || "".equals(relativeFilename)){
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(relativeFilename, null);
        }else{
          Playlist playlist = this.loadPlaylistFile(relativeFilename, maxPlaylistAgeMilliSecs);
          // Cancellation is checked before the result, so a playlist loaded just before a cancel
          // is dropped rather than published.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(relativeFilename, null);
          }else  if (playlist != null){
            if (playlist != null){
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist get the new one.
              Audio358326_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, relativeFilename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          }else{
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason loadPlaylistFile left, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, relativeFilename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)){
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist kept from the last load or expand; without one it fails
        // at once with ERROR_EXPANDING.
        Playlist sourcePlaylist = Audio358326_PlaylistManager.currentPlaylist;
        if (sourcePlaylist != null){
          String playlistId = sourcePlaylist.id;
          // Each of the four ids must name a string array resource for the getStringArray calls
          // below.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String relativeFilename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty name turns saving off; a null name still passes here, and savePlaylist then
          // reports ERROR_SAVING.
          boolean savePlaylist = ("".equals(relativeFilename))?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            playlist = null;
            return;
          } else  if (sourcePlaylist != null){
            Resources res = this.getResources();
            if (res != null){
              // The new playlist keeps the source's id and title and copies its description, image
              // URL and author, with tracks built from the four parallel arrays.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null){
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = sourcePlaylist.description;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.author = sourcePlaylist.author;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }else{
                playlist = null;
              }
            }else{
              playlist = null;
            }
          }
          // The expander can be cancelled from the main thread while addTracks or build runs, so
          // this is checked before the result is used.
          if (expander != null && expander.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }else
            if (playlist != null){
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, as in the load path.
                Audio358326_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving follows the expanded broadcast, so status moves from EXPANDED to SAVING,
              // then to SAVED or ERROR_SAVING.
              if (savePlaylist){
                this.savePlaylist(playlist, relativeFilename);
              }
            }else{
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
        }else{
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist the last load or expand stored; savePlaylist rejects a null one.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audio358326_PlaylistManager.currentPlaylist;
        String relativeFilename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(playlist, relativeFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel takes
   * effect while a job is still running instead of waiting in the queue. The cancel intent still
   * goes to super and later reaches onHandleIntent, which does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null){
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null){
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null){
          expander.cancel();
        } 
        // stopSelf ends the service, and onDestroy then repeats the loader and expander
        // cancellation.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
}
