/*
 * Adapts the shared audio screen of Audio358339 to Audio358353 by filling in its override hooks.
 * The manager hooks forward to static methods of Audio358353_PlaylistManager, passing this
 * activity as the Context wherever the call takes one. The name hooks return fixed strings, and
 * the resource hooks return R ids tagged with this screen's number. The last four hooks each build
 * a new callback that holds this activity and, for all but the no-item one, the given item.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358353: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358353 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358353_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358353_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    // The playlist is read and written through the manager's last-playlist accessors, a different
    // pair from the ones the other screens in this package use.
    return Audio358353_PlaylistManager.getLastPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358353_PlaylistManager.setLastPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358353_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358353_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358353_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358353_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358353_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358353_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358353_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    // The key joins the screen name with the numbers from the package and class names, so it
    // differs from every other screen's key.
    return "Audio358353/playlist_806925_731714_358353";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358353_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358353_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358353_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358353_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358353_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358353;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new TrackMetadataCallback(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    // The listener built here takes artist, album and year from the TrackInfo, or blanks them when
    // it is null, and then opens dialog 2.
    return new Audio358353TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    // Builds a runnable that opens dialog 2 with only the item's title and description.
    return new Audio358353ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new TrackInfoUnavailableRunnable(this);
  }
}
