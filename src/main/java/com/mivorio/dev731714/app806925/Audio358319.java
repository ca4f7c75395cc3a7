/*
 * Fills in the per-screen settings of Audio358339 through its overrides. The playlist, its status
 * and load intents come from static calls on Audio358319_PlaylistManager. The file names, playlist
 * key, four track arrays, title and row layout are fixed values. The last four overrides build
 * callback objects that hold this activity, and all but the no-item runnable also hold the chosen
 * item, so each track result comes back to this screen. Every override either returns a constant
 * or delegates, so this class keeps no state of its own.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen Audio358319: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358319 extends Audio358339 {

  /**
   * Returns the Service class itself, not an instance; every manager call below is static on this
   * same class.
   */
  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358319_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358319_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358319_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358319_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * The status and the three flag checks below each pass this activity to the manager and return
   * its answer unchanged.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358319_PlaylistManager.getStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358319_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358319_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358319_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358319_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * Both file names begin with the screen name, so they differ from the names used by the other
   * screens.
   */
  @Override
  protected String getPlaylistFilename() {
    return "Audio358319_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358319_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358319/playlist_806925_731714_358319";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358319_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358319_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358319_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358319_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358319_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358319;
  }

  /**
   * Each call builds a new listener bound to this activity and the given item, so two requests
   * never share one listener.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358319TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358319TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358319ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358319TrackInfoErrorRunnable(this);
  }
}
