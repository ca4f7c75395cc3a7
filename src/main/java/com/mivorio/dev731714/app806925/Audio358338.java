/*
 * Points the shared Audio358339 screen at Audio358338's own playlist manager, files, playlist key
 * and resources, through overrides that keep no state of their own. Manager queries pass this
 * activity to static methods of Audio358338_PlaylistManager, and the playlist getter and setter go
 * to that class's shared playlist. Each factory override builds a new callback bound to this
 * activity: the status listener forwards results to showTrackInfo, the tags listener fills dialog
 * 2 from the lookup, the asset-failed runnable opens dialog 2 with blank lookup fields, and the
 * no-item runnable closes dialog 3 with a toast.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358338: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358338 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358338_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358338_PlaylistManager.getPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358338_PlaylistManager.getSharedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358338_PlaylistManager.setSharedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358338_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    // This answer comes from the manager's isLoading alone.
    return Audio358338_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358338_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    // This answer comes from the manager's isSaving alone.
    return Audio358338_PlaylistManager.isSaving(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358338_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358338_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358338_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358338/playlist_806925_731714_358338";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358338_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358338_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358338_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358338_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358338_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358338;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358338TrackResultListener(this, item);
  }

  /**
   * A new listener per call ties each lookup result to the item it was requested for.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358338TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358338ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358338TrackInfoErrorRunnable(this);
  }
}
