/*
 * Adapts Audio358339 to this screen by returning its own manager class, constants and callbacks.
 * The playlist is read and stored through getLoadedPlaylist and setLoadedPlaylist on
 * Audio358323_PlaylistManager. The status, busy checks and load intents also go to that class
 * statically with this activity. The factories at the end hand out Audio358323 listeners and
 * runnables that keep this activity, and the item where one is given, so results update this
 * screen's track fields.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of number 358323: the reference screen with its own playlist manager, playlist and
 * cache files, playlist key, track arrays, title and row layout.
 */
public class Audio358323 extends Audio358339 {
  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358323_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358323_PlaylistManager.getActionPrefix();
  }

  /**
   * The getter and setter below form a pair on the manager, so a playlist set here is read back
   * through the same class.
   */
  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358323_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358323_PlaylistManager.setLoadedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358323_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358323_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358323_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358323_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358323_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358323_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358323_cache.dat";
  }

  /**
   * The key combines the screen name with a fixed path of numbers and is returned unchanged on
   * every call.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio358323/playlist_806925_731714_358323";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358323_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358323_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358323_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358323_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358323_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358323;
  }

  /**
   * The result listener and the tags listener are built fresh for each item and keep it until
   * their reply arrives.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358323TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358323TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358323ShowTrackInfoRunnable(this, item);
  }

  /**
   * The runnable holds only this activity, because its only work is to remove dialog 3 and show a
   * toast.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358323TrackInfoErrorRunnable(this);
  }
}
