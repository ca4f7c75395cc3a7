/*
 * Configures the Audio358339 screen for Audio357293 and adds factories binding callbacks to this
 * activity. The status listener passes a StreamStatus to showTrackInfo and stores the message for
 * statuses -3 and -1 in lastBadHtml. The tags listener and the asset-failed runnable fill the
 * track fields, title from item.title, and show dialog 2; the no-item runnable removes dialog 3
 * and shows a long toast.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio357293: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio357293 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio357293_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio357293_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio357293_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio357293_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  /**
   * Status, loading and saving checks map to getStatus, isLoading and isSaving, the same names
   * Audio357290 uses.
   */
  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio357293_PlaylistManager.getStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio357293_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio357293_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio357293_PlaylistManager.isSaving(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio357293_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio357293_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio357293_cache.dat";
  }

  /**
   * Key and file names carry 357293, this screen's own number.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio357293/playlist_806925_731714_357293";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio357293_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio357293_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio357293_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio357293_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio357293_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio357293;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio357293TrackResultListener(this, item);
  }

  /**
   * Artist, album and year come from the TrackInfo, or are blanked when it is null; Shoutcast is
   * always blanked.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio357293TrackInfoLoadedListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio357293ShowTrackInfoRunnable(this, item);
  }

  /**
   * Needs only the activity: the runnable closes dialog 3 and reports the failure by toast.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio357293TrackInfoErrorRunnable(this);
  }
}
