/*
 * Adapts the audio screen of Audio358339 to one track set by answering its protected hooks with
 * fixed file names, key and resource ids, with static calls into Audio357296_PlaylistManager, and
 * with factories for per-item callbacks. The manager's playlist is read and written only through
 * that class's static getter and setter, and its status checks receive this activity as context.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio357296: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio357296 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio357296_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio357296_PlaylistManager.getActionPrefix();
  }

  /**
   * Playlist read through the manager class; setManagerPlaylist below writes it the same way.
   */
  @Override
  protected Playlist getManagerPlaylist() {
    return Audio357296_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio357296_PlaylistManager.setLoadedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio357296_PlaylistManager.getStatus(this);
  }

  /**
   * Each busy check is its own call to the manager; none is derived from getManagerStatus.
   */
  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio357296_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio357296_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio357296_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio357296_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * Both file names carry this screen's name, which keeps them apart from the files of the other
   * screens.
   */
  @Override
  protected String getPlaylistFilename() {
    return "Audio357296_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio357296_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio357296/playlist_806925_731714_357296";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio357296_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio357296_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio357296_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio357296_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio357296_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio357296;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new TrackInfoResultCallback(this, item);
  }

  /**
   * The listener closes dialog 3 and copies the item's title and description into the activity,
   * plus artist, album and year (blank for a null TrackInfo), then shows dialog 2.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio357296TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new TrackInfoFallbackRunnable(this, item);
  }

  /**
   * Takes no item: the runnable just closes dialog 3 and shows the unable_to_get_track_info toast.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio357296TrackInfoErrorRunnable(this);
  }
}
