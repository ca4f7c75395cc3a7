/*
 * Adapts the audio screen of Audio358339 to the Audio358304 track set. Constant overrides give the
 * file names, key, array ids, title and row layout. Manager overrides forward to static methods of
 * Audio358304_PlaylistManager, which holds the current playlist. Factory overrides build callbacks
 * tied to this activity and one AudioItem.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358304: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358304 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358304_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358304_PlaylistManager.getPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358304_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358304_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * Status and the three busy checks each go to the manager with this activity as context.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358304_PlaylistManager.getStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358304_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358304_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358304_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358304_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * The names differ per screen, so each screen keeps its own files.
   */
  @Override
  protected String getPlaylistFilename() {
    return "Audio358304_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358304_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358304/playlist_806925_731714_358304";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358304_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358304_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358304_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358304_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358304_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358304;
  }

  /**
   * Result listener: onResult hands the StreamStatus to showTrackInfo with this item, and onError
   * keeps the text in lastBadHtml only for codes -3 and -1.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358304TrackResultListener(this, item);
  }

  /**
   * Fills artist, album and year from the TrackInfo, or blanks them when it is null, then shows
   * dialog 2.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358304TrackInfoLoadedListener(this, item);
  }

  /**
   * Shows the same dialog 2 but builds it only from the item, with artist, album, year and
   * shoutcast empty.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358304ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358304TrackInfoErrorRunnable(this);
  }
}
