/*
 * Configures the Audio358339 screen for Audio358349 by overriding its hooks. The playlist-manager
 * hooks forward to static methods of Audio358349_PlaylistManager and pass this activity where the
 * method needs a context. The file names, the playlist key and the resource ids are constants for
 * this screen. The four factory hooks build a new callback object on each call.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358349: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358349 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358349_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    // This manager exposes its prefix as getKeyPrefix, not getPrefix or getActionPrefix as on the
    // sibling screens.
    return Audio358349_PlaylistManager.getKeyPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358349_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358349_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    // Status comes from getStatus, which takes this activity as its argument.
    return Audio358349_PlaylistManager.getStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    // All three state queries pass this activity. They differ only in which manager method is
    // asked.
    return Audio358349_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358349_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358349_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358349_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    // The playlist and cache file names both carry this screen's class name.
    return "Audio358349_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358349_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358349/playlist_806925_731714_358349";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358349_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358349_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358349_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358349_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358349_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358349;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    // TrackResultListener is built from this screen and the item. Its name carries no Audio358349
    // prefix, unlike the other screens' listeners.
    return new TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    // TrackInfoCallback receives the same two arguments as the status listener.
    return new TrackInfoCallback(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    // Audio358349ShowTrackInfoTask removes dialog 3, clears the pending task and item, and then
    // shows dialog 2 with only the title and description.
    return new Audio358349ShowTrackInfoTask(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    // UnableToGetInfoTask is built from this screen alone; no item is passed.
    return new UnableToGetInfoTask(this);
  }
}
