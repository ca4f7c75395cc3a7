/*
 * Points the shared Audio358339 screen at Audio358336's own playlist manager, files, playlist key
 * and resources, through overrides that keep no state of their own. Manager queries pass this
 * activity to static methods of Audio358336_PlaylistManager, and the playlist getter and setter go
 * to that class's loaded playlist. Each factory override builds a new callback bound to this
 * activity: the status listener forwards results to showTrackInfo, the tags listener fills dialog
 * 2 from the lookup, the asset-failed runnable opens dialog 2 with blank lookup fields, and the
 * no-item runnable closes dialog 3 with a toast.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The Audio358336 screen: the reference screen Audio358339 with its own playlist manager, playlist
 * and cache files, playlist key, track arrays, title and row layout.
 */
public class Audio358336 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358336_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358336_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358336_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358336_PlaylistManager.setLoadedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358336_PlaylistManager.getStatus(this);
  }

  /**
   * This answer comes from the manager's isLoading alone.
   */
  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358336_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358336_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358336_PlaylistManager.isSavingOrExpanding(this);
  }

  /**
   * The filename is handed unchanged, with this activity, to the manager's createLoadIntent.
   */
  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358336_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358336_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358336_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358336/playlist_806925_731714_358336";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358336_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358336_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358336_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358336_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358336_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358336;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358336TrackResultListener(this, item);
  }

  /**
   * A new listener per call ties each lookup result to the item it was requested for.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358336TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358336ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358336TrackInfoErrorRunnable(this);
  }
}
