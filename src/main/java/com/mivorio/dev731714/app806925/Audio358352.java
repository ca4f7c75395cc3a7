/*
 * Configures the Audio358339 screen for Audio358352 by overriding its hooks. The playlist-manager
 * hooks forward to static methods of Audio358352_PlaylistManager and pass this activity where a
 * context is required. The file names, the playlist key and the resource ids are constants for
 * this screen. The four factory hooks return a new callback object on each call.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358352: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358352 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358352_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    // This manager uses getActionPrefix, as Audio358350's does.
    return Audio358352_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358352_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358352_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    // Status is read with readStatus, which takes this activity.
    return Audio358352_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    // Each of the three state queries passes this activity to a different manager method.
    return Audio358352_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358352_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358352_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358352_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    // Both file names embed this screen's class name.
    return "Audio358352_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358352_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358352/playlist_806925_731714_358352";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358352_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358352_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358352_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358352_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358352_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358352;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    // The result listener is built from this screen and the item.
    return new Audio358352TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    // The tags listener takes the same two arguments as the result listener.
    return new Audio358352TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    // Audio358352ShowTrackInfoRunnable removes dialog 3 and clears trackInfoTask and
    // pendingTrackItem. It then shows dialog 2 with the item's title and description, and the
    // other fields empty.
    return new Audio358352ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    // The error runnable is given only this screen and no item.
    return new Audio358352TrackInfoErrorRunnable(this);
  }
}
