/*
 * Configures the Audio358339 screen for Audio358350 by overriding its hooks. The playlist-manager
 * hooks forward to static methods of Audio358350_PlaylistManager and pass this activity where a
 * context is taken. The file names, the playlist key and the resource ids are constants for this
 * screen. The four factory hooks create a new callback object on each call.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358350: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358350 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358350_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    // This manager names its prefix accessor getActionPrefix.
    return Audio358350_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358350_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358350_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    // Status is read with getStatus, which takes this activity.
    return Audio358350_PlaylistManager.getStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358350_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358350_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358350_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358350_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    // The playlist and cache file names both embed this screen's class name.
    return "Audio358350_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358350_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358350/playlist_806925_731714_358350";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358350_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358350_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358350_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358350_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358350_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358350;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    // The listener passes a successful result to showTrackInfo with this item. On error it stores
    // the HTML in lastBadHtml only when the error is -1 or -3.
    return new Audio358350TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    // The listener removes dialog 3, clears trackInfoTask and pendingTrackItem, fills the fields
    // and opens dialog 2. A null trackInfo gives blank artist, album and year.
    return new Audio358350TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    // The runnable shows dialog 2 with only the item's title and description.
    return new Audio358350ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    // The error runnable takes no item. It removes dialog 3 and shows a long toast without
    // touching the track fields.
    return new Audio358350TrackInfoErrorRunnable(this);
  }
}
