/*
 * Configures the Audio358339 screen for Audio358340 by overriding its hooks. The playlist-manager
 * hooks forward to static methods of Audio358340_PlaylistManager and pass this activity where the
 * method takes a context. The file names, the playlist key and the resource ids are constants for
 * this screen. The four factory hooks build a new callback object on each call. The class declares
 * no fields of its own.
 */
package com.mivorio.dev731714.app806925;

import android.content.Intent;

/**
 * The audio screen of Audio358340: the screen of Audio358339 with its own playlist manager, playlist
 * and cache files, track arrays, title and row layout.
 */
public class Audio358340 extends Audio358339 {

  @Override
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    // The Class bound allows only Service subclasses to be returned here.
    return Audio358340_PlaylistManager.class;
  }

  @Override
  protected String getPlaylistManagerPrefix() {
    // This manager exposes its prefix as getPrefix. The sibling screens use getKeyPrefix or
    // getActionPrefix, so a new screen should take the name from its own manager.
    return Audio358340_PlaylistManager.getPrefix();
  }

  @Override
  protected Playlist getManagerPlaylist() {
    // These are static calls on the manager class, so no manager instance is needed or held here.
    return Audio358340_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358340_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  @Override
  protected PlaylistStatus getManagerStatus() {
    // Status is read with readStatus, which takes this activity as its argument.
    return Audio358340_PlaylistManager.readStatus(this);
  }

  @Override
  protected boolean isManagerLoadingOrExpanding() {
    return Audio358340_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  protected boolean isManagerExpanding() {
    return Audio358340_PlaylistManager.isExpanding(this);
  }

  @Override
  protected boolean isManagerSavingOrExpanding() {
    return Audio358340_PlaylistManager.isSavingOrExpanding(this);
  }

  @Override
  protected Intent createManagerLoadIntent(String filename) {
    return Audio358340_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  protected String getPlaylistFilename() {
    // Each screen in this package builds its playlist and cache file names from its own class
    // name.
    return "Audio358340_playlist.json";
  }

  @Override
  protected String getCacheFilename() {
    return "Audio358340_cache.dat";
  }

  @Override
  protected String getPlaylistKey() {
    return "Audio358340/playlist_806925_731714_358340";
  }

  @Override
  protected int getTrackFilesArray() {
    return R.array.Audio358340_track_files;
  }

  @Override
  protected int getTrackTitlesArray() {
    return R.array.Audio358340_track_titles;
  }

  @Override
  protected int getTrackDescriptionsArray() {
    return R.array.Audio358340_track_descriptions;
  }

  @Override
  protected int getTrackTypesArray() {
    return R.array.Audio358340_track_types;
  }

  @Override
  protected int getTitleResId() {
    return R.string.Audio358340_activity_title;
  }

  @Override
  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358340;
  }

  @Override
  protected MetadataFetchTask.ResultListener createStatusListener(AudioItem item) {
    // A new listener is built for each item. On success it calls showTrackInfo with that item. On
    // error it keeps the message in lastBadHtml, but only for codes -3 and -1.
    return new Audio358340TrackInfoResultListener(this, item);
  }

  @Override
  protected TrackInfoListener createTagsListener(AudioItem item) {
    // The listener fills the track-info fields from the tag result and then swaps dialog 3 for
    // dialog 2. A null result gives blank artist, album and year.
    return new Audio358340TrackInfoDialogListener(this, item);
  }

  @Override
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    // The runnable gets this screen and the item. Unlike the other factories here, its class name
    // has no Audio358340 prefix.
    return new EmptyTrackInfoRunnable(this, item);
  }

  @Override
  protected Runnable createNoItemRunnable() {
    // No item is passed because the error runnable only removes dialog 3 and shows a long toast.
    return new Audio358340TrackInfoErrorRunnable(this);
  }
}
