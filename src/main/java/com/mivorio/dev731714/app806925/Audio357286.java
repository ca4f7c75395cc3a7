/*
 * Configures the Audio358339 screen for Audio357286 and adds four factories that tie callbacks to
 * this activity and one item. The status listener passes a fetched StreamStatus to showTrackInfo
 * and keeps error messages for codes -3 and -1 in lastBadHtml. The tags listener and the
 * asset-failed runnable both fill the track fields, with item.uri as title, and open dialog 2; the
 * no-item runnable closes dialog 3 and shows a toast.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio357286: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio357286 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio357286_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio357286_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio357286_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio357286_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * Status comes from getStoredStatus, this manager's name for the call.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio357286_PlaylistManager.getStoredStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio357286_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio357286_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio357286_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio357286_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio357286_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio357286_cache.dat";
  }

  /**
   * Key, playlist and cache names all carry the number 357286.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio357286/playlist_806925_731714_357286";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio357286_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio357286_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio357286_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio357286_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio357286_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio357286;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio357286TrackResultListener(this, item);
  }

  /**
   * The listener copies artist, album and year from the TrackInfo, or blanks them when it is null.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio357286TrackInfoLoadedListener(this, item);
  }

  /**
   * The runnable opens dialog 2 with only title and description filled.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio357286ShowTrackInfoRunnable(this, item);
  }

  /**
   * Takes no item, since the runnable only closes dialog 3 and shows unable_to_get_track_info.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio357286TrackInfoErrorRunnable(this);
  }
}
