/*
 * Binds the shared screen logic of Audio358339 to this screen's own resources by overriding its
 * hooks. Playlist and status hooks make static calls on Audio358328_PlaylistManager, file names,
 * the key and resource ids are constants, and factories build this screen's listeners and
 * runnables for each AudioItem. No state is kept here, since each hook returns a constant or
 * forwards to the manager.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of number 358328: the reference screen with its own playlist manager, playlist and
 * cache files, playlist key, track arrays, title and row layout.
 */
public class Audio358328 extends Audio358339 {
  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358328_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    return Audio358328_PlaylistManager.getActionPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    return Audio358328_PlaylistManager.getCachedPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358328_PlaylistManager.setCachedPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    return Audio358328_PlaylistManager.readStatus(this);
  }

  /**
   * The loading-or-expanding check forwards to isLoading, and the saving-or-expanding check below
   * forwards to isBusy.
   */
  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358328_PlaylistManager.isLoading(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358328_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358328_PlaylistManager.isBusy(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358328_PlaylistManager.createLoadIntent(this, filename);
  }

  /**
   * The file names and the key below all carry 358328, which keeps them apart from the 358331 and
   * 358332 screens' names.
   */
  @Override
  protected String getPlaylistFilename() {
    return "Audio358328_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358328_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358328/playlist_806925_731714_358328";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358328_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358328_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358328_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358328_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358328_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358328;
  }

  /**
   * Each factory passes this screen along with the item, so the created object writes its results
   * back into this screen.
   */
  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    return new Audio358328TrackResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    return new Audio358328TrackInfoLoadedListener(this, item);
  }

  /**
   * An asset failure yields the runnable that shows the item's own title and description, while
   * the no-item case yields the error toast runnable.
   */
  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Audio358328ShowTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    return new Audio358328TrackInfoErrorRunnable(this);
  }
}
