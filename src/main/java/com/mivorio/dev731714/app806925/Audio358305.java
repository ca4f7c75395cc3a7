/*
 * Adapts the audio screen of Audio358339 to the Audio358305 track set. It answers the hooks with
 * constant names and resource ids, with static calls into Audio358305_PlaylistManager, and with
 * callbacks tied to this activity. The playlist itself is kept behind the manager's
 * getCurrentPlaylist and setCurrentPlaylist.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen Audio358305: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358305 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358305_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358305_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358305_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358305_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * Status comes from the manager's readStatus, which is given this activity as context.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358305_PlaylistManager.readStatus(this);
  }

  /**
   * Loading-or-expanding is answered by the manager's isLoading, and saving-or-expanding below by
   * isBusy.
   */
  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358305_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358305_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358305_PlaylistManager.isBusy(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358305_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358305_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358305_cache.dat";
  }

  /**
   * The key and the file names all carry this screen's name, so they stay apart from those of the
   * other screens.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio358305/playlist_806925_731714_358305";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358305_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358305_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358305_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358305_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358305_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358305;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358305TrackResultListener(this, item);
  }

  /**
   * Copies artist, album and year from the TrackInfo, or empty strings for a null one, along with
   * the item's title and description, then shows dialog 2.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358305TrackInfoLoadedListener(this, item);
  }

  /**
   * Fallback that shows dialog 2 from the item alone, with the other info fields blank.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358305ShowTrackInfoRunnable(this, item);
  }

  /**
   * Only closes dialog 3 and shows the unable_to_get_track_info toast.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358305TrackInfoErrorRunnable(this);
  }
}
