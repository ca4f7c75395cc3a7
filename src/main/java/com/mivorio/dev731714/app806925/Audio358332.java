/*
 * Adapts Audio358339 to the 358332 screen by overriding its hooks. Manager calls are forwarded
 * statically to Audio358332_PlaylistManager with this as context, while file names, the key and
 * resource ids are constants. Four factories build the per-item objects, here of the classes
 * AudioItemCallback, PlaylistInfoCallback, ShowTrackInfoTask and TrackInfoErrorTask.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The Audio358332 screen: the reference screen Audio358339 with its own playlist manager, playlist
 * and cache files, playlist key, track arrays, title and row layout.
 */
public class Audio358332 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358332_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358332_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358332_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358332_PlaylistManager.setLoadedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358332_PlaylistManager.readStatus(this);
  }

  /**
   * The loading-or-expanding check forwards to isBusyLoading, and the saving-or-expanding check
   * below forwards to isBusySaving.
   */
  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358332_PlaylistManager.isBusyLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358332_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358332_PlaylistManager.isBusySaving(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358332_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358332_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358332_cache.dat";
  }

  /**
   * The key and both file names carry 358332, so this screen's playlist and cache never share a
   * file name with the 358328 or 358331 screens.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio358332/playlist_806925_731714_358332";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358332_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358332_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358332_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358332_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358332_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358332;
  }

  /**
   * Each factory hands over this screen and, where there is one, the item, so the created object
   * is tied to this screen instance.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new AudioItemCallback(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new PlaylistInfoCallback(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new ShowTrackInfoTask(this, item);
  }

  /**
   * The no-item factory takes no AudioItem, so TrackInfoErrorTask is built from the screen alone.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new TrackInfoErrorTask(this);
  }
}
