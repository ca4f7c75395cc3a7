/*
 * Supplies the settings Audio358339 needs for one screen: the Audio325187_PlaylistManager class
 * and its static calls for the playlist and its state, the playlist and cache file names, a
 * playlist key, four track array ids, a title and a row layout. It overrides none of the listener
 * or runnable factories that Audio357286 and the other screens override, so those come from
 * Audio358339.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio325187: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio325187 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio325187_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio325187_PlaylistManager.getActionPrefix();
  }

  /**
   * The playlist is read and written through static methods of the manager class, not through this
   * activity.
   */
  @Override
  protected Playlist getManagerPlaylist() {
    return Audio325187_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio325187_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * Status and the three busy checks go to the manager with this activity as context; readStatus
   * is this manager's name for the status call.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio325187_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio325187_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio325187_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio325187_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio325187_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio325187_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio325187_cache.dat";
  }

  /**
   * The key ends in this screen's number, 325187, like the file names above.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio325187/playlist_806925_731714_325187";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio325187_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio325187_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio325187_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio325187_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio325187_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio325187;
  }
}
