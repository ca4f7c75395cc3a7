/*
 * Shows one fixed playlist of audio tracks with play, pause, seek, shuffle and repeat controls. It
 * binds to AudioService for playback and to AudioCacheService for downloads. Three local broadcast
 * receivers listen for news from the player, the playlist manager and the ringtone service.
 * onCreate builds the playlist at once, or asks Audio358324_PlaylistManager to load or expand it
 * and waits for its broadcast. onStart binds both services and registers the receivers,
 * onServiceConnected hands the playlist to the player, and onStop saves the playlist, unbinds and
 * unregisters. Shuffle and repeat choices are stored in shared preferences and copied onto both
 * the activity's playlist and the service's playlist, and a long press on a row offers ringtone,
 * share and track-info actions.
 */
package com.mivorio.dev731714.app806925;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the row-click and context-menu
 * listener for PlaylistAdapter, so the handlers below receive both button ids and row positions.
 */
public class Audio358324 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Background pass that brings each track's cache record into line with the file on disk, the
   * network settings and the player's state. It returns a Boolean telling whether any record
   * changed, and onPostExecute redraws the list only in that case. The activity field must be set
   * before execute, because every step reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio358324 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean modified = false;
      // Without a playlist or a bound cache service nothing is checked and the result stays false.
      if (playlist != null && activity.audioCacheService != null) {
        // Both network flags are read once, so every track in one pass is judged against the same
        // settings.
        boolean streamAllowed = NetworkUtils.isCacheEnabled();
        boolean cache2Allowed = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          // playingCurrent is true only when the service holds this same list. Otherwise
          // currentAudioItem is AudioItem.empty(), so no row is treated as the current track.
          boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentAudioItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          modified = false;
          // isCancelled is checked before each track, so cancel(true) from onStop ends the pass
          // between tracks rather than after the whole list.
          for (int trackNumber = 0; trackNumber < trackCount && !isCancelled(); trackNumber++) {
            AudioItem audioItem = activity.playlist.getItem(trackNumber);
            if (audioItem != null) {
              String fromUri1 = audioItem.uri;
              boolean current1 = audioItem.isSameAs(currentAudioItem);
              if (activity.audioCacheService.isTracked(fromUri1)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri1);
                // A pinned item loses its flag when streaming is off or its cached file is gone.
                // For example, a pinned track whose file was deleted gets setItemFlag(false) and
                // the pass reports a change.
                if (cacheItem.pinned) {
                  if (!(streamAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(fromUri1, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (streamAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri1, true);
                  } else {
                    activity.audioCacheService.setItemState(fromUri1, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                // The state is read from the same cacheItem object fetched above, after the flag
                // and state updates, and drives the queue and playback checks that follow.
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items start downloading only when downloads are allowed and the item is
                // cacheable and not a live stream.
                if (cache2Allowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                    activity.audioCacheService.downloadItem(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playingCurrent || !current1)) {
                  activity.audioCacheService.setItemState(fromUri1, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while sound is running, or
              // PAUSED. When the player is neither playing nor paused the record is left as it is.
              if (playingCurrent && current1) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(fromUri1, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(fromUri1, CacheItem.CacheState.PLAYING);
                  }
                  modified = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(fromUri1, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        } else {
          // With no player service only the pinned and downloaded checks run. Queued downloads and
          // playback markers are not touched.
          int trackCount = activity.playlist.size();
          modified = false;
          for (int trackNumber = 0; trackNumber < trackCount && !isCancelled(); trackNumber++) {
            AudioItem item = activity.playlist.getItem(trackNumber);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.audioCacheService.isTracked(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // A pinned item whose file is present and streamable needs no change, so the loop
                // moves on without setting modified.
                if (cacheItem.pinned) {
                  if (streamAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(fromUri, false);
                } else {
                  // Unpinned items that are not DOWNLOADED are skipped.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (streamAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                modified = true;
              }
            }
          }
        }
      }
      // Boxed so the untyped AsyncTask can return it. onPostExecute casts it back.
      return new Boolean(modified);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when the task was not cancelled and something changed. A missing list
     * view or adapter is tolerated.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean modified = (Boolean) result;
      if (isCancelled() || !modified.booleanValue()) {
        return;
      }
      if (activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Receives playback broadcasts from the player service and updates the seek bar, time text,
   * title and buttons.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      RecyclerView.Adapter adapter;
      String action = intent.getAction();
      // Every broadcast is ignored unless the service's playlist is the same as this activity's
      // list, so news about another list does not change this screen.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        // valueOf throws when the extra is missing or is not one of PlaybackState's names, so the
        // sender must supply a valid name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Playing: updateSeekBar restarts the once-a-second position poll, the pause button
          // replaces play, and the time text stops blinking.
          case Playing: {
            updateSeekBar();
            updateControlVisibility(true);
            stopBlinking();
            break;
          }
          // Paused: the play button comes back and the current time blinks until playback resumes
          // or stops.
          case Paused: {
            updateControlVisibility(false);
            startBlinking();
            break;
          }
          // Stopped: the seek bar is looked up again because onStop clears the cached reference.
          // Position and time go back to zero, and the title is blanked unless it already shows
          // the no_track text.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updateControlVisibility(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Preparing: the service's now-playing text becomes the title and the position is reset
          // before the new track reports its own.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControlVisibility(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          default: {
            break;
          }
        }
        // Every state change redraws the rows, so their play and pause markers follow the player.
        // recyclerView is set in onCreate.
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position updates are dropped while seekBar is null, that is between onStop and the next
      // updateSeekBar.
      if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String currentTime = TimeFormatter.format(position);
          setCurrentTime(currentTime);
        }
        return;
      }
      // Empty text is replaced by no_track. When the player is stopped and the title shows
      // something other than no_track, the title is cleared instead. For example, with the player
      // stopped and "Song A" showing, a broadcast of "Song A" leaves the title blank.
      if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      // A track change needs no handling here. The STATE_CHANGED broadcasts that follow refresh
      // the screen.
      if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      // The service's error message takes the title's place. A broadcast without a message changes
      // nothing.
      if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
        return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles results from Audio358324_PlaylistManager: a loaded or expanded playlist replaces the
   * activity's list and the display, a failed load starts an expansion, and errors stop the
   * refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before playlist is replaced. It is true only when the service has no list or
        // still holds the old one, so a service playing some other list is not switched over.
        boolean createPlayer = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // The modes come from preferences and overwrite those stored in the loaded file, so the
        // user's last choice wins.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio358324_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistInline(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is sent back to the manager to be saved, which also makes it the
          // manager's current playlist.
          savePlaylist();
          if (createPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Restarts the blinking when the service was already paused on this list when the load
          // finished.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
        return;
      }
      // Nothing could be loaded, so the list is rebuilt from resources. expandPlaylist also starts
      // the spinner, which the EXPANDED or ERROR broadcast stops.
      if ("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Same as a load, except that nothing is saved here, because expandPlaylist asks the manager
      // to save after expanding. The spinner stops even when no playlist came back.
      if ("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean createPlayer = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio358324_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setPlaylistInline(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (createPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshSpinner();
        return;
      }
      if ("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      // Of the error kinds, only an expansion error changes the screen, by stopping the spinner.
      // valueOf throws on a status name that PlaylistStatus does not define.
      if ("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
        return;
      }
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected.
    private void setPlaylistInline(Playlist newPlaylist) {
      // Does nothing without a bound service or a new list.
      if (audioService == null || newPlaylist == null) {
        return;
      }
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.checkState();
        // When the service's list is not equal to the activity's playlist field, the new list is
        // used only if isSameAs matches it with the service's list. Otherwise the method returns
        // and the service keeps what it has.
        if (!currentPlaylist.isEqualTo((Object) playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the playing track selected. The service list's own index is kept if it still
          // points at the item the service plays; otherwise the new list is searched, first for
          // the item and then for its uri. For example, if the playing item moved from index 4 to
          // index 2, the new list's current index becomes 2. A track that is not found gives -1,
          // which fails isValidIndex and is ignored.
          int trackIndex = currentPlaylist.getCurrentIndex();
          AudioItem playingItem;
          if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            trackIndex = -1;
            playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              trackIndex = newPlaylist.indexOf(playingItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
              }
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new list takes the service's playback state so its rows show the same play or pause
        // status as before.
        AudioService.PlaybackState oldState = audioService.getState();
        newPlaylist.playbackState = oldState;
      }
      // startIndex is reset to 0 after every setPlaylist call in this class.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Receives results from SetRingtoneService. Both the success and the error broadcast are
   * accepted and leave the screen unchanged.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Connection to AudioService. Its callbacks fill audioService and hand it the playlist.
   */
  private final ServiceConnection playerConnection;
  /**
   * Connection to AudioCacheService. Its callbacks fill audioCacheService and the cacheBound flag.
   */
  private final ServiceConnection cacheConnection;
  /**
   * The last text given to setTrackTitle. It is compared with no_track to decide whether to blank
   * the title, and kept in the saved instance state.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound is true once the player connection is made. serviceBinding is set before each
   * bindService so onStart does not bind twice while a connection is pending, and onStop clears
   * both when it unbinds.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  private boolean cacheBound;
  /**
   * Resource id passed to StringResolver.resolve for the share text used when a track gives none.
   * -1 is kept as set here.
   */
  private int defaultSourceId = -1;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Both pending fields hold -1 when no ringtone request is waiting. They carry the request code
   * and the track index across the permission dialog, the system settings screen and their
   * callbacks.
   */
  private int pendingRequestCode;
  private int pendingRingtoneType;
  private PlayerType playerType;
  private CacheConnection cacheTarget;
  private Toast toast;
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  private boolean shareMenuEnabled;
  private int toolbarColor;
  /**
   * Visibility of the current-time text on the next blink tick. Each tick flips it.
   */
  private boolean blinkVisible;
  private final Handler uiHandler;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose status fetch failed. It is written from a task callback,
   * hence volatile, and survives rotation under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist comes from the manager's load and expand cycle. It decides whether onStop
   * saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  private int lastRotation;
  private static MivorioActivity.ParentChecker parentChecker;
  private static boolean enabledByDefault;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager localBroadcastManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner is asked for before the options menu has made the refresh item.
   * onCreateOptionsMenu then starts the spinner.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. Expandable playlists need it.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open. It is saved so a rotation reopens the dialog with
   * the same fields.
   */
  boolean showingTrackInfo;
  private TextView currentTimeView;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView totalTimeView;
  private TextView titleView;
  private Playlist playlist;
  private SeekBar seekBar;
  private int activeIndicatorColor;
  private int inactiveIndicatorColor;
  private BlinkTimer blinkTimer;
  private Runnable progressUpdater;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once, by
   * whichever of onServiceConnected or refreshList finds the service and the list ready first, and
   * then reset.
   */
  private int autoPlayTrack;

  /**
   * Sets the defaults and builds the two service connections, the blink timer and the position
   * poll. The Handler is created on the thread that constructs the activity, so posts to it run
   * there.
   */
  public Audio358324() {
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    // Both indicator colors start the same. applyThemeColors gives them their final values once
    // the theme or the toolbar swatch is known.
    activeIndicatorColor = 0xDFFFFFFF;
    inactiveIndicatorColor = 0xDFFFFFFF;
    serviceBound = false;
    serviceBinding = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareMenuEnabled = true;
    blinkVisible = false;
    uiHandler = new Handler();
    lastRotation = -1;
    autoPlayTrack = -1;
    playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // The service object comes through the binder's serviceRef.
        ServiceBinder binder = (ServiceBinder) service;
        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;
        updateSeekBar();
        // A player that was already paused when the connection was made starts blinking straight
        // away.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
        if (playlist != null && audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          // A service with no list, or an empty one, gets this activity's list without starting
          // playback.
          if (currentPlaylist == null || currentPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
          } else {
            // When the service already holds this list, the activity takes the service's instance
            // and rebinds the adapter to it, so both share one current index and playback state.
            boolean useCurrentService = playlist.isSameAs(currentPlaylist);
            if (useCurrentService) {
              playlist = currentPlaylist;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
              }
            }
          }
          // A pending auto-play is carried out now that the service exists: the requested track
          // first, otherwise track 0 if autoPlayFirst is set. Both flags are cleared so it happens
          // once.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayFirst = false;
          } else if (autoPlayFirst) {
            playTrack(0);
            autoPlayFirst = false;
          }
        }
        // The indicators are refreshed because they may have been drawn before the service
        // existed.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        serviceBound = false;
      }
    };
    cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        // Once connected, the cache service is switched to one data file and told to prefetch
        // another, both named by fixed strings.
        audioCacheService = (AudioCacheService) binder.serviceRef.get();
        cacheBound = true;
        audioCacheService.switchTo("audio_cache.dat");
        audioCacheService.prefetch("Audio358324_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
        cacheBound = false;
        // cacheTarget is dropped along with the connection.
        cacheTarget = null;
      }
    };
    // Each tick shows or hides the current-time text and flips blinkVisible. For example, with
    // blinkVisible false the text is hidden and the flag becomes true, so the next tick shows it
    // again.
    blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });
    // Polls the player's position once a second and reschedules itself through seekBar.postDelayed
    // while the service reports isPlaying. It stops when playback stops or when the service or
    // seek bar is gone.
    progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (audioService == null || seekBar == null) {
          return;
        }
        int position = audioService.getPosition();
        // A position of -1 means the player has none to report, so the time reads 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          String currentTime = TimeFormatter.format(position);
          setCurrentTime(currentTime);
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };
  }

  /**
   * Starts the blink timer that toggles the current time on and off while paused.
   */
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops the blink only when the time view exists, and then makes the time visible so it cannot
   * stay hidden mid-blink.
   */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the service gives for that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to skip a
   * second status fetch for a stream that already failed, and null gives false.
   */
  private boolean differsFromLastBad(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Called from the status fetch, and from the fallback paths in onPrepareDialog, to show a
   * stream's details. The pending item and the task are cleared at once, and the rest is posted to
   * the UI thread, where the progress dialog (id 3) is removed, the info fields are filled and the
   * info dialog (id 2) is opened.
   */
  void showTrackInfo(final AudioItem trackItem, final StreamStatus info) {
    pendingTrackItem = null;
    trackInfoTask = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {

        @Override
        public final void run() {
          removeDialog(3);

          String shoutcastText;

          // The empty info is recognised by identity, so a fresh but blank StreamStatus takes the
          // other branch.
          if (info == null || info == StreamStatus.empty()) {
            shoutcastText = "";
            trackInfoTitle = trackItem.title;
          } else {
            // A song title from the server is added below the track title after a blank line. For
            // example, track "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = trackItem.title;
            }
            StringBuilder sb = new StringBuilder();

            // Builds the status block: online or offline, then the current and unique listeners,
            // the peak, the maximum and the bitrate, one per line.
            sb.append(getString((info.online != 0)
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline));
            sb.append(lineSeparator).append(
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(lineSeparator).append(
                getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(lineSeparator).append(
                getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(lineSeparator);

            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastText = sb.toString();
          }
          // A stream status has no artist, album or year, so those fields are emptied and
          // onPrepareDialog hides their sections. The scroll position starts at the top.
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBad(trackItem.uri);
        }

      });
    }
  }

  /**
   * Sets the shuffle mode on both the activity's list and the service's list, stores it under
   * PLAYLIST_MODE and, when text is given, shows it as a toast. The activity's list is shuffled.
   * The service's list is shuffled only when there is no activity list, or when hasSameOrder says
   * its order differs from the activity's list. The options menu passes null text, so those
   * changes show no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
          activePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call right after reads the new value.
        prefsEditor.commit();
      }
    }

    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }

  /**
   * Tints the shuffle button with the active color for SHUFFLE. Other modes get the plain shuffle
   * icon and the inactive color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorImage != null) {
      switch (mode) {
        case SEQUENTIAL: {
          indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorImage.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          indicatorImage.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorImage.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Gives the mode to the service through setRepeatMode and to the activity's list by field, then
   * stores it under REPEAT_MODE, redraws the indicator and shows any non-empty text as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", mode.name());
        prefsEditor.commit();
      }
    }

    if (statusText != null && statusText.length() > 0) {
      showToast(statusText);
    }
  }

  /**
   * OFF shows the repeat icon dimmed, ALL_TRACKS the same icon in the active color, and ONE_TRACK
   * the repeat-one icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorImage != null) {
      switch (mode) {
        case OFF: {
          indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The next setColorFilter call replaces this one, so the active indicator color is what
          // shows.
          indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorImage.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorImage.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorImage.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Dismissing the
   * dialog by back or by touching outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelled) {
    new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, clickListener).
        setNegativeButton(android.R.string.cancel, clickListener).
        setOnCancelListener(cancelled).
        create().show();
  }

  /**
   * The pause button shows only when the caller asks for it and the service is playing this list,
   * and the play button shows otherwise, so exactly one of them is visible. For example, true
   * while the service plays another list still shows play.
   */
  private void updateControlVisibility(boolean b) {
    b = b && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(b ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * One Toast is created lazily and reused, with its text replaced on each call. Empty or null
   * text shows nothing.
   */
  private void showToast(String text) {
    if (text == null || text.length() == 0) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Looks the seek bar up again on every call, since onStop clears the cached one. The bar is
   * disabled unless the service plays this list; otherwise the maximum is set to the duration,
   * position and time texts are filled (with 0:00 when the player reports -1), the poll starts if
   * playing, and drag handling and button visibility are set.
   */
  private void updateSeekBar() {
    SeekBar positionBar = seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (positionBar != null) {
      boolean notPlayingThisList = audioService == null || !isPlayingCurrentPlaylist();
      if (notPlayingThisList) {
        positionBar.setEnabled(false);
      } else {
        positionBar.setEnabled(true);
        if (audioService.hasTrack()) {
          positionBar.setMax(audioService.getDuration());
          // The title is filled only when titleView is null, which happens after onStop or
          // playTrack cleared it.
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getPosition();
          String seekPositionText;
          if (seekPosition != -1) {
            positionBar.setProgress(seekPosition);
            seekPositionText = TimeFormatter.format(seekPosition);
          } else {
            positionBar.setProgress(0);
            seekPositionText = "0:00";
          }
          setCurrentTime(seekPositionText);

          int duration = audioService.getDuration();
          String durationText;
          if (duration != -1) {
            durationText = TimeFormatter.format(duration);
          } else {
            durationText = "0:00";
          }
          setTotalTime(durationText);

          if (audioService.isPlaying()) {
            // Each playing call posts one more poll, which then keeps itself going once a second
            // while playback lasts.
            positionBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          positionBar.setProgress(0);
        }
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service plays this list. Progress set by
            // code does not reach the service.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              String currentTime = TimeFormatter.format(progress);
              setCurrentTime(currentTime);
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
        });

        updateControlVisibility(audioService.isPlaying());
      }
    }
  }

  /**
   * True when the service exists and isSameAs matches this activity's list with the service's
   * list. Most controls and receivers use it to decide whether service news applies here.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean rc = false;

    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
      rc = true;
    }

    return rc;
  }

  /**
   * Before API 23 no runtime check exists for writing system settings. From 23 the answer comes
   * from Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < 23) {
      return true;
    } else {
      return Settings.System.canWrite(this);
    }
  }

  /**
   * A missing telephony service is counted as having a radio, while a device reporting
   * PHONE_TYPE_NONE has none. startSetRingtone and the context menu use this to refuse phone
   * ringtones.
   */
  private boolean hasPhoneRadio() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view as a spinner. If the menu has not made the item yet,
   * the request is kept in startProgressWhenReady and onCreateOptionsMenu carries it out.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the spinner if the item exists, and drops any request kept for later.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Asks the playlist manager to rebuild the list from the track resource arrays. A fresh playlist
   * with this activity's key, modes and class-name id is made the manager's current list, the four
   * resource array ids and the file name go in the extras, and saving after expanding is switched
   * on. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner
   * started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                               Audio358324_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio358324/playlist_806925_731714_358324";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Playlist loadingPlaylist = expander.build();
    Audio358324_PlaylistManager.setCurrentPlaylist(loadingPlaylist);

    Bundle extras = new Bundle();
    extras.putInt("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358324_track_files);
    extras.putInt("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358324_track_titles);
    extras.putInt("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358324_track_descriptions);
    extras.putInt("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358324_track_types);
    extras.putString("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358324_playlist.json");
    extras.putBoolean("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    intent.putExtras(extras);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter the first time and rebinds it to the current list afterwards, then scrolls
   * to the row saved by savePlaybackState.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    PlaylistAdapter adapter;

    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358324);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // A pending auto-play runs only when the service is stopped, or paused on a different list, so
    // a track already playing or paused on this list is not restarted. The flags are cleared
    // whether or not it played.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      } else if (autoPlayFirst) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
        autoPlayFirst = false;
      }
    }
  }

  /**
   * Holds the shuffle and repeat choices under fixed keys. The list position and track go to
   * getPreferences instead, which is private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, with OFF when none is stored. valueOf throws if the stored name
   * is not a RepeatMode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Reads the stored shuffle mode, with SEQUENTIAL when none is stored. valueOf throws if the
   * stored name is not a ShuffleMode.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row and, when a list exists, its playback state and current
   * index. A result of -1, which means no row is fully visible, is stored as 0, the top.
   */
  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }

    int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstItem == -1) {
      firstItem = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstItem);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          int currentIndex = playlist.getCurrentIndex();
          editor.putInt("currentTrack", currentIndex);
        }
        editor.commit();
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file. maxAgeMillis is passed on, and onCreate and
   * onRestart send one day, or 0 when track info is being restored.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.action.LOAD", null, this, Audio358324_PlaylistManager.class);
    Bundle extras = new Bundle();
    extras.putString("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358324_playlist.json");
    extras.putLong("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    intent.putExtras(extras);
    startService(intent);
  }

  /**
   * Makes this list the manager's current playlist before sending SAVE, so the manager writes this
   * instance to the file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.action.SAVE", null, this, Audio358324_PlaylistManager.class);
    Bundle extras = new Bundle();
    extras.putString("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358324_playlist.json");
    Audio358324_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtras(extras);
    startService(intent);
  }

  /**
   * Type codes follow RingtoneManager: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION and 4 is
   * TYPE_ALARM. Any other value, such as 3, throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int id;
    String name;
    switch (type) {
      case 1: {
        id = R.string.ringtone;
        name = getString(id);
        break;
      }
      case 2: {
        id = R.string.notification_sound;
        name = getString(id);
        break;
      }
      case 4: {
        id = R.string.alarm_sound;
        name = getString(id);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return name;
  }

  /**
   * Checks, in order, for mounted external storage, a playlist, a valid index, a track that is not
   * a live stream, and a phone radio when the type is a ringtone. Each failure shows a long toast
   * and stops. On success the item, the playlist folder and the type go to SetRingtoneService,
   * whose result comes back to SetRingtoneReceiver.
   */
  private void startSetRingtone(int trackIndex, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem audioItem = null;
      Playlist currentPlaylist = playlist;
      if (currentPlaylist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      if (currentPlaylist.isValidIndex(trackIndex)) {
        audioItem = currentPlaylist.getItem(trackIndex);
      }
      if (audioItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      if (audioItem.type.isLive()) {
        String typeName = getSoundTypeName(type);
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        return;
      }
      if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
      intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
      return;
    }

    String typeName = getSoundTypeName(type);
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
  }

  /**
   * Continues a ringtone request once writing settings is allowed. Request codes 1, 2 and 3 become
   * sound types 1, 2 and 4. The pending fields are set first so the permission callbacks can
   * resume: a missing storage permission shows the rationale dialog or asks directly and returns
   * with the fields still set, and otherwise the ringtone is set at once and the fields are
   * cleared.
   */
  private void requestWriteAndSetSound(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // OK asks for the permission with the stored code, and onRequestPermissionsResult
              // continues from there. Declining clears the request.
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio358324.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
              default: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(message, clickListener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    switch (requestCode) {
      case 1: {
        startSetRingtone(trackIndex, 1);
        break;
      }
      case 2: {
        startSetRingtone(trackIndex, 2);
        break;
      }
      case 3: {
        startSetRingtone(trackIndex, 4);
        break;
      }
      default: {
        break;
      }
    }

    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Explains why, then on OK opens the system screen where the user lets this package write
   * settings. Request code 50 brings the result to onActivityResult, which checks again and goes
   * on to requestWriteAndSetSound. Declining or cancelling clears the request.
   */
  private void requestSettingsAndSetSound(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
          default: {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };
    showConfirmDialog(message, clickListener, cancelListener);
  }

  /**
   * Selects the track in the activity's list, hands that list to the service and starts it with
   * the track index. Nothing is sent while there is no service or the adapter has no item at that
   * index. titleView is cleared so updateSeekBar fills the title for the new track.
   */
  private void playTrack(int trackIndex) {
    Playlist currentPlaylist = playlist;
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (playlistAdapter != null) {
      audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      titleView = null;
      if (serviceBound) {
        updateSeekBar();
      } else {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Records the text in statusText for the stopped-title checks and the saved state, and shows it
   * once the view is found.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * Finds the total-time view on first use and keeps it.
   */
  private void setTotalTime(String totalTimeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeString);
    }
  }

  /**
   * Finds the current-time view on first use and keeps it. The blink timer and stopBlinking use
   * this same cached view.
   */
  private void setCurrentTime(String currentTimeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeString);
    }
  }

  /**
   * -1 means no color was given. The active color then comes from the toolbar theme's primary text
   * color, and stays as before if the theme cannot be resolved. The inactive color starts equal to
   * the active one and becomes the theme's secondary text color when the theme resolves. onCreate
   * passes -1 and onToolbarSwatchReady passes the swatch's foreground color.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        activeIndicatorColor = color;
      }
    } else {
      activeIndicatorColor = color;
    }
    inactiveIndicatorColor = activeIndicatorColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeIndicatorColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeIndicatorColor);
    }
    // These local lookups only tint the views. They do not fill the cached time fields.
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeIndicatorColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeIndicatorColor);
    }
  }

  /**
   * Example: title "Song", album "A", no artist, genre "Rock" gives "Song (A, Rock)". With a web
   * url it becomes "Song (A, Rock) " followed by the uri. With no title, only the uri is used. A
   * non-empty result goes through the listening_to string; an empty one stays empty.
   */
  private String buildShareText(AudioItem item) {
    String shareString = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {

        String album = item.album;
        String artist = item.artist;
        String genre = item.genre;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasGenre = genre != null && genre.length() > 0;

        if (hasAlbum || hasArtist || hasGenre) {
          String details = title + " (";

          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasGenre) {
              details += ", " + genre;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasGenre) {
              details += ", " + genre;
            }
          } else {
            details += genre;
          }
          title = details + ")";
        }

        // Remote items also carry their uri. The title is non-empty on this path, so a space
        // always separates the two.
        if (item.isRemote()) {
          shareString = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          shareString = title;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          shareString = item.uri;
        }
      }
    }
    // An empty result stays empty so callers can substitute the default listening_to text.
    return shareString.length() > 0 ? getString(R.string.listening_to, shareString) : "";
  }

  private String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio358324_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the request code used by requestSettingsAndSetSound. The request continues only if
    // both pending values survived, and is dropped if the user did not grant the setting.
    if (requestCode == 50) {
      final boolean canWrite;
      canWrite = canWriteSettings();
      if (canWrite) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestWriteAndSetSound(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    switch (view.getId()) {
      // Hands the list to the service and plays its current index, or 0 without a list, using the
      // play action the service names itself.
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      // While the service plays this list it moves to the previous track. Otherwise only the
      // activity's list selection moves back and the rows redraw, without starting playback.
      case R.id.prev: {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      // Works like prev: the service advances when it plays this list, and otherwise only the
      // selection moves, with a MANUAL advance.
      case R.id.next: {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL counts as on and
      // turns it off.
      case R.id.indicator_shuffle: {
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
      // step.
      case R.id.indicator_repeat: {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * The menu item id carries the row position and the group id the action, matching how
   * onCreateContextMenu adds items. An id of -1 goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    AudioItem audioItem = null;
    int category = item.getGroupId();
    switch (category) {
      // Ringtone, notification and alarm sound all follow one path. When settings are writable the
      // storage permission step comes next, and otherwise the user is first sent to the system
      // settings screen. Each does nothing unless its allowed flag is set, and still reports the
      // item as handled.
      case 1: {
        if (ringtoneAllowed) {
          boolean canWrite = canWriteSettings();
          if (canWrite) {
            requestWriteAndSetSound(1, trackIndex);
          } else {
            requestSettingsAndSetSound(1, trackIndex);
          }
        }
        return true;
      }
      case 2: {
        if (notificationAllowed) {
          boolean canWrite = canWriteSettings();
          if (canWrite) {
            requestWriteAndSetSound(2, trackIndex);
          } else {
            requestSettingsAndSetSound(2, trackIndex);
          }
        }
        return true;
      }
      case 3: {
        if (alarmAllowed) {
          boolean canWrite = canWriteSettings();
          if (canWrite) {
            requestWriteAndSetSound(3, trackIndex);
          } else {
            requestSettingsAndSetSound(3, trackIndex);
          }
        }
        return true;
      }
      // Shares the row's description built by buildShareText, or the default listening_to text
      // when it is empty, through a plain-text SEND intent.
      case 4: {
        if (shareAllowed) {
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              String shareMessage = buildShareText(audioItem);
              if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, StringResolver.resolve(this, defaultSourceId));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareMessage);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      }
      // Remembers the row and opens the progress dialog (id 3). Its onPrepareDialog starts the
      // fetch, and its result replaces the dialog with the info dialog.
      case 6: {
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioItem.type.isLive();
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      }
      // Downloads the track and then plays it. A service PendingIntent for PLAY carries the index,
      // playlist id, manager prefix, optional title and a second PendingIntent that reloads the
      // saved playlist. Each gets a fresh request code from IdGenerator, so the two pending
      // intents do not match each other or earlier ones.
      case 11: {
        if (playlist == null) {
          return true;
        }
        audioItem = playlist.getItem(trackIndex);
        if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) {
          return true;
        }

        int activityRequestCode = IdGenerator.next();
        Playlist trackPlaylist = playlist;
        String title = audioItem.title;
        Intent playTrackIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
        playTrackIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
        playTrackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        if (trackPlaylist != null) {
          playTrackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", trackPlaylist.id);
        }
        playTrackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                 Audio358324_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          playTrackIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
        }

        Intent loadPlaylist = Audio358324_PlaylistManager.createLoadIntent(this, "Audio358324_playlist.json");
        playTrackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
        PendingIntent playTrackPending = PendingIntent.getService(this, activityRequestCode, playTrackIntent, 0);
        if (playTrackPending == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
        // A bound cache service is called directly. Otherwise the same request goes to
        // AudioCacheService as a DOWNLOAD intent with auto-play on.
        if (audioCacheService != null) {
          audioCacheService.download(audioItem.uri, false, true, playTrackPending);
        } else {
          Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
          downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", playTrackPending);
          startService(downloadIntent);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      // Download without playing. It is skipped for live or non-cacheable items and goes through
      // the bound service when there is one, or as an intent otherwise.
      case 12: {
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadItem(audioItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      }
      // Cancelling needs a bound cache service, and without one nothing happens.
      case 13: {
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      }
      case 14:
      case 15: {
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }
      // Pause and stop apply only when this row is the current track of the list the service is
      // playing.
      case 16: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      }
      // Restarts from the beginning. On the service's current track of this list it seeks to 0 and
      // resets the stored progress; on any other row only the stored progress is reset, and only
      // with a bound cache service. Rows redraw when something changed.
      case 18: {
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      // Deletes the cached copy, through the bound service or with a DELETE intent.
      case 19: {
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the controls, wires the buttons, sets up the list and restores any saved state, then
   * gets the playlist. When the manager is idle, an expandable list is loaded from the manager's
   * file and any other list is built at once from the resource arrays. When the manager is already
   * loading or expanding, the activity waits for its broadcast and shows the spinner during an
   * expansion.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio358324_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 keeps the inflated layout's own id, so the music_controls id lookups later in this
      // class find the controls.
      stub.setInflatedId(-1);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoredTrackInfo = false;
    if (savedInstanceState != null) {
      // The restored values mirror the keys written in onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      // A saved pending item means a track info fetch was under way when the activity was
      // recreated.
      restoredTrackInfo = pendingTrackItem != null;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    if (!Audio358324_PlaylistManager.isLoadingOrExpanding(this)) {
      boolean expandable = Playlist.isExpandable(this, R.array.Audio358324_track_types, R.array.Audio358324_track_files);
      playlistExpandable = expandable;

      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. 0 is passed when track info is being
        // restored.
        long maxAge = 24 * 60 * 60 * 1000L;
        if (showingTrackInfo || restoredTrackInfo) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      } else {
        // A list that cannot be expanded is built straight from the four resource arrays and shown
        // without waiting for the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358324/playlist_806925_731714_358324";
        expander = expander.withResources(this, R.array.Audio358324_track_files, R.array.Audio358324_track_titles, R.array.Audio358324_track_descriptions, R.array.Audio358324_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // With the manager busy and no saved state, the flags are worked out again so the refresh
      // item appears while the manager's broadcast is awaited.
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio358324_track_types, R.array.Audio358324_track_files);
        needRefreshAction = expandable;
        playlistExpandable = expandable;
      }

      if (Audio358324_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation is kept in lastRotation.
    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }

  /**
   * Id 2 is the track info dialog, which is filled by onPrepareDialog, and id 3 is the
   * indeterminate progress shown while info is fetched. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the dialog's
        // fields and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        String text = getString(R.string.getting_track_info);
        progressDialog.setMessage(text);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          // Cancelling the progress dialog cancels the running fetch and clears the pending item,
          // so a later rotation does not restart it.
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      }
    }
    return dialog;
  }

  /**
   * Pins share as an always-shown action, or removes it. The refresh item is kept only when
   * needRefreshAction is set, and a spinner request made before the menu existed is carried out
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    boolean result;
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument onCreateOptionsMenu belongs to the base activity.
    result = super.onCreateOptionsMenu(inflater, menu, false);
    return result;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running track-info fetch and drops the service reference before the activity goes
   * away.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode = null;
    Playlist.RepeatMode repeatMode = null;
    String statusText = null;
    switch (item.getItemId()) {
      // The shuffle items pass null text, so they change the mode without a toast.
      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, statusText);
        break;
      }
      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, statusText);
        break;
      }
      // The repeat items take effect only when a playlist exists.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, statusText);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, statusText);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, statusText);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // The list position is stored first, so refreshList can scroll back after the expansion.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      // Uses the service's now-playing text, followed by the uri for a remote item. Without a
      // service track it uses the activity's current item through buildShareText. For example, now
      // playing "Song" from a remote uri u gives the listening_to text for "Song", a space, then
      // u. An empty result falls back to the default listening_to text.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += playingItem.uri;
          }
        } else if (playlist != null) {
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            shareText = buildShareText(playlist.getCurrentItem());
          }
        }
        String shareMessage = shareText;
        if (shareText.length() == 0) {
          shareMessage = getString(R.string.listening_to, StringResolver.resolve(this, defaultSourceId));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      default: {
        break;
      }
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and track are stored each time the activity leaves the foreground.
    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * Fills the dialogs just before they show.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each section of the info dialog, that is artist, album, year, stream status and
      // description, is shown with its heading and divider only when its text is non-empty, and
      // hidden with them otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String text;
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            text = getString(R.string.track_has_no_title);
          } else {
            text = trackInfoTitle;
          }
          titleText.setText(text);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Scrolling is posted so it runs after layout, once the description has its height
              // and the saved offset can be reached.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // For the progress dialog the fetch starts here, in one of three ways: a status fetch for
      // live streams, tag reading from an opened asset file, or a remote fetch of the uri. Results
      // come back through showTrackInfo or the TrackInfoListener, both of which post to the UI
      // thread.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLive()) {
          // Live streams: fetch the server's status page unless it already failed for this address.
          if (differsFromLastBad(item.uri)) {
            pendingTrackItem = item;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
              @Override
              public void onError(String message, int code) {
                // A failed fetch records the stream's uri so a later request shows the empty
                // status instead of fetching again.
                lastBadHtml = item.uri;
              }

              @Override
              public void onResult(StreamStatus info) {
                showTrackInfo(item, info);
              }
            });
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamStatus.empty());
          return;
        }
        pendingTrackItem = item;
        TrackInfoListener callback = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            // The tags hold no title, so the item's title is shown; unreadable tags show none.
            final String title = item.title;
            // With no tags read, artist, album and year are empty and their sections are hidden.
            final String artist = info != null ? info.artist : "";
            final String album = info != null ? info.album : "";
            final String year = info != null ? info.year : "";
            pendingTrackItem = null;
            trackInfoTask = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null
            // folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  showTrackInfo(item, StreamStatus.empty());
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask urlTask = new RemoteInfoTask(callback);
        trackInfoTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item, for example after the fetch was cancelled, the progress dialog is
      // removed.
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = false;
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        int shuffleMenuId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMenuId = R.id.shuffle_mode_off;
        } else {
          shuffleMenuId = R.id.shuffle_mode_on;
        }
        MenuItem shuffleItem = subMenu.findItem(shuffleMenuId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        // Modes other than ONE_TRACK and ALL_TRACKS tick the off entry.
        int repeatMenuId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK: {
            repeatMenuId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            repeatMenuId = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }
        MenuItem repeatItem = subMenu.findItem(repeatMenuId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  /**
   * A dominant color of -1 leaves the controls' background alone. The foreground color then
   * retints the controls through applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
    if (dominantColor != -1) {
      toolbarColor = dominantColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  /**
   * Codes 1, 2 and 3 are the ones requestWriteAndSetSound uses. pendingRingtoneType carries the
   * track index here. The pending values are cleared at the end whatever the result, so a denial
   * drops the request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Only expandable lists are refreshed on return. An EXPANDED status starts a new expansion,
   * SAVED reloads the file with a one-day limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio358324_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live dialog, because trackInfoScrollY is otherwise only
   * updated when the dialog opens.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the player unless already bound or binding, binds to the cache service on every
   * start, and registers the three receivers, which onStop removes and nulls. updateSeekBar at the
   * end refreshes the controls when the service is already connected.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    boolean bound = serviceBound;

    if (!bound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358324.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  static {
    // One checker is shared by every instance. isParentReachable uses it.
    parentChecker = new MivorioActivity.ParentChecker();
    enabledByDefault = true;
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, then cancels the
   * cache task, unbinds both services and unregisters the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio358324_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The player is unbound only when bound or binding, since unbindService throws
    // IllegalArgumentException for a connection that is not registered.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The blink stops here; onServiceConnected restarts it if the player is still paused.
    stopBlinking();

    // Cached view references are cleared so the next lookups reach whatever views are current when
    // the activity comes back.
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The shared parentChecker is asked with the "material" argument.
    boolean parentReachable = parentChecker.isReachable(this, "material");
    return parentReachable;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. Each entry's item id is the row position and its group
   * id the action, which onContextItemSelected reads back. Without a list or a valid index the
   * menu stays empty. The info entry needs an item, and the ringtone entry also needs a phone
   * radio.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
    if (playlist == null) {
    } else if (!playlist.isValidIndex(position)) {
    } else {

      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        int titleId = R.string.audio_context_menu_track_info;
        contextMenu.add(6, position, 0, titleId);
      } else {
        int titleId = R.string.audio_context_menu_title;
        contextMenu.setHeaderTitle(titleId);
      }

      if (ringtoneAllowed && hasPhoneRadio()) {
        int titleId = R.string.audio_context_menu_ringtone;
        contextMenu.add(1, position, 0, titleId);
      }

      if (notificationAllowed) {
        int titleId = R.string.audio_context_menu_notification_sound;
        contextMenu.add(2, position, 0, titleId);
      }

      if (alarmAllowed) {
        int titleId = R.string.audio_context_menu_alarm_sound;
        contextMenu.add(3, position, 0, titleId);
      }

      if (shareAllowed) {
        int titleId = R.string.audio_context_menu_share;
        contextMenu.add(4, position, 0, titleId);
      }
    }
  }
}
