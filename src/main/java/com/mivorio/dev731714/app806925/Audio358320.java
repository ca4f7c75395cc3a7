/*
 * Binds Audio358339's overrides to this screen. Playlist reads and writes, status, the loading,
 * expanding and saving checks, and load intents all go to static methods of
 * Audio358320_PlaylistManager. Its file names, key, array, title and layout ids are constants. The
 * four factory overrides return the Audio358320 track listeners and runnables, and each one keeps
 * this activity so it can write the results back to it. Nothing is cached here: every call asks
 * the manager again or returns the same constant.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of number 358320: the reference screen with its own playlist manager, playlist and
 * cache files, playlist key, track arrays, title and row layout.
 */
public class Audio358320 extends Audio358339 {
  /**
   * The manager is referred to by class, and the calls below use its static methods rather than an
   * instance.
   */
  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358320_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358320_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358320_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358320_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * The status is read through readStatus with this activity as its argument, and a fresh value is
   * returned on each call.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358320_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358320_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358320_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358320_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358320_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * The playlist is stored as JSON and the cache as a .dat file, and both names are built from
   * this screen's number.
   */
  @Override
  protected String getPlaylistFilename() {
    return "Audio358320_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358320_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358320/playlist_806925_731714_358320";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358320_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358320_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358320_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358320_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358320_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358320;
  }

  /**
   * This listener and the tags listener below capture the item, so a reply is shown for the track
   * that asked for it.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358320TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358320TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358320ShowTrackInfoRunnable(this, item);
  }

  /**
   * Only this factory takes no item; its runnable needs nothing but the activity to remove dialog
   * 3 and show a toast.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358320TrackInfoErrorRunnable(this);
  }
}
