/*
 * Gives the shared audio screen its per-screen settings: the playlist manager service, the
 * playlist and cache file names, the playlist key, the track resource arrays, the title and the
 * row layout. Most hooks return a constant or forward to a static method of
 * Audio358363_PlaylistManager, passing this screen where the manager needs a context. The last
 * four hooks create the callbacks that carry a track info lookup's outcome back to this screen.
 * They also set the fields that dialog 2 shows.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358363: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358363 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358363_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358363_PlaylistManager.getPrefsName();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358363_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358363_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358363_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358363_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358363_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358363_PlaylistManager.isSaving(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358363_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    return "Audio358363_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358363_cache.dat";
  }

  /**
   * No two of the screens shown share a file name or a key, so each keeps its playlist and cache
   * apart.
   */
  @Override
  protected String getPlaylistKey() {
    return "Audio358363/playlist_806925_731714_358363";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358363_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358363_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358363_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358363_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358363_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358363;
  }

  /**
   * The listener keeps this item, so a status result is shown for the track that was asked about.
   * It stores the error text only for codes -3 and -1.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358363TrackResultListener(this, item);
  }

  /**
   * Fills the track info fields from a tag lookup, or blanks them on a null result, and then opens
   * dialog 2.
   */
  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358363TrackInfoLoadedListener(this, item);
  }

  /**
   * Still opens dialog 2 with only the item's title and description, and every lookup field left
   * blank.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358363ShowTrackInfoRunnable(this, item);
  }

  /**
   * Takes no item: it only removes dialog 3 and shows the 'unable to get track info' toast.
   */
  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358363TrackInfoErrorRunnable(this);
  }
}
