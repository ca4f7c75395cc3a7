/*
 * Adapts the audio-list screen of Audio358339 to its own track set. Each override returns one of
 * four things: a static call on Audio358312_PlaylistManager, a fixed file name or key, a resource
 * id, or a new callback for this screen. All four callbacks are this screen's own classes.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen Audio358312: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358312 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358312_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358312_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358312_PlaylistManager.getSharedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358312_PlaylistManager.setSharedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    // This manager exposes status as readStatus and builds its load intent with newLoadIntent.
    return Audio358312_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358312_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358312_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358312_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358312_PlaylistManager.newLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358312_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358312_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358312/playlist_806925_731714_358312";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358312_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358312_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358312_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358312_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358312_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358312;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    // onResult forwards the result with this item to showTrackInfo. onError keeps the text in
    // lastBadHtml only for codes -3 and -1.
    return new Audio358312TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    // Closes dialog 3, takes artist, album and year from the result, or empty strings when it is
    // null, and opens dialog 2.
    return new Audio358312TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    // Opens dialog 2 with only the item's title and description.
    return new Audio358312ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    // Removes dialog 3 and shows a long toast saying track info could not be fetched.
    return new Audio358312TrackInfoErrorRunnable(this);
  }
}
