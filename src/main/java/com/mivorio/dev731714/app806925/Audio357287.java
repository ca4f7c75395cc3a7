/*
 * Configures the Audio358339 screen for Audio357287 and adds factories binding callbacks to this
 * activity and an item. The status listener forwards a StreamStatus to showTrackInfo and records
 * messages for codes -3 and -1 in lastBadHtml, leaving the old one for other codes. The tags
 * listener and the asset-failed runnable fill the track fields with item.title as title and open
 * dialog 2; the no-item runnable closes dialog 3 and shows a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio357287: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio357287 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio357287_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio357287_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio357287_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio357287_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * This manager names its calls differently: loadStatus for status, isLoading for the
   * loading-or-expanding check and isBusy for the saving-or-expanding check.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio357287_PlaylistManager.loadStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio357287_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio357287_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio357287_PlaylistManager.isBusy(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio357287_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * Playlist, cache and key strings all carry 357287, so none of them matches another screen's.
   */
  @Override
  protected String getPlaylistFilename() {
    return "Audio357287_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio357287_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio357287/playlist_806925_731714_357287";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio357287_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio357287_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio357287_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio357287_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio357287_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio357287;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio357287TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio357287TrackInfoLoadedListener(this, item);
  }

  /**
   * With no tags to show, the dialog still opens, using the item's title and description and blank
   * artist, album, year and Shoutcast.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio357287ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio357287TrackInfoErrorRunnable(this);
  }
}
