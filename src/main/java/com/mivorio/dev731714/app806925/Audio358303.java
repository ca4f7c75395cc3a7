/*
 * Adapts the audio screen of Audio358339 to the Audio358303 track set with constant names and
 * resource ids, static calls into Audio358303_PlaylistManager, and callbacks bound to this
 * activity and one AudioItem. The current playlist lives behind the manager's static
 * getCurrentPlaylist and setCurrentPlaylist, and the status and busy checks each receive this
 * activity as context.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358303: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358303 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358303_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358303_PlaylistManager.getPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358303_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358303_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358303_PlaylistManager.getStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358303_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358303_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358303_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358303_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358303_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358303_cache.dat";
  }

  /**
   * The playlist key is prefixed with this screen's name, like the playlist and cache files above.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio358303/playlist_806925_731714_358303";
  }

  /**
   * Ids of the four per-track array resources: files, titles, descriptions and types.
   */
  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358303_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358303_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358303_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358303_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358303_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358303;
  }

  /**
   * Its onResult passes the item and the StreamStatus to showTrackInfo; onError stores the text in
   * lastBadHtml only for codes -3 and -1.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358303MetadataResultCallback(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new TrackInfoDialogListener(this, item);
  }

  /**
   * Shows dialog 2 from the item's title and description alone, with the other info fields blank.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358303TrackInfoFallbackRunnable(this, item);
  }

  /**
   * Closes dialog 3 and shows the unable_to_get_track_info toast, and needs no item.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358303TrackInfoErrorRunnable(this);
  }
}
