/*
 * Supplies Audio358339 with everything specific to the 358331 screen. This covers playlist manager
 * calls on Audio358331_PlaylistManager, fixed file and key strings, resource ids, and factories
 * for the per-item listeners and runnables. Each hook either returns a constant or forwards to a
 * static manager method with this as context, so the class holds no fields of its own.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The Audio358331 screen: the reference screen Audio358339 with its own playlist manager, playlist
 * and cache files, playlist key, track arrays, title and row layout.
 */
public class Audio358331 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358331_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358331_PlaylistManager.getActionPrefix();
  }

  /**
   * The getter and setter go through static manager calls, not through a field of this screen.
   */
  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358331_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358331_PlaylistManager.setLoadedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358331_PlaylistManager.readStatus(this);
  }

  /**
   * These three checks forward to the manager's isLoadingOrExpanding, isExpanding and
   * isSavingOrExpanding, each given this screen as context.
   */
  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358331_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358331_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358331_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358331_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358331_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358331_cache.dat";
  }

  /**
   * The key and both file names carry 358331, which keeps them distinct from the other screens'
   * keys and files.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio358331/playlist_806925_731714_358331";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358331_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358331_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358331_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358331_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358331_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358331;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358331TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358331TrackInfoLoadedListener(this, item);
  }

  /**
   * An asset failure gets the runnable that fills dialog 2 from the item, and the no-item case
   * gets the one that only shows an error toast.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358331ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358331TrackInfoErrorRunnable(this);
  }
}
