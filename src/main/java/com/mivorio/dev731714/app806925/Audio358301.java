/*
 * Runs a screen that lists one playlist of audio tracks above a bar of playback controls (play,
 * pause, previous, next, shuffle, repeat, seek bar and time texts). It binds to AudioService for
 * playback and to AudioCacheService for downloads. It follows both through local broadcasts, and
 * the playlist through Audio358301_PlaylistManager broadcasts. The playlist is either loaded from
 * a saved JSON file or expanded from resource arrays by the manager service, or built at once from
 * those arrays when it is not expandable; the manager hands the result back through a static
 * current playlist. Shuffle and repeat modes live in a private preferences file and are copied
 * onto each new playlist and onto the service. Context menu actions on rows cover track info
 * dialogs, sharing, downloads, playback and setting ringtones, the last behind a chain of settings
 * and storage permission requests whose pending type and index are kept in fields between
 * callbacks.
 */
package com.mivorio.dev731714.app806925;

import android.Manifest;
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control bar and receives row clicks and context
 * menu requests from PlaylistAdapter; refreshAdapter passes this three times when it creates the
 * adapter.
 */
public class Audio358301 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean enabledFlag = true;

  /**
   * One checker is shared by every instance of this activity; isParentReachable asks it about the
   * "material" parent.
   */
  private static MivorioActivity.ParentChecker sharedDefaults = new MivorioActivity.ParentChecker();

  // Toolbar color.
  private int toolbarColor;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    updateCacheState();
  }
}

  //region NestedClasses
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is dropped unless this activity's playlist is the one the audio service
     * holds, so another list's playback never moves this screen's controls.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

        // Enum valueOf throws IllegalArgumentException for a name that is not a PlaybackState
        // constant and NullPointerException when the STATE extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // updateSeekBar enables the bar, sets its range and, while the service plays, schedules
          // progressUpdater every 1000 ms.
          case Playing:
            shouldUpdateSeekBar();
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // A stop returns the bar to 0:00 and blanks the title, except when the title already
          // shows the no_track text, which is left visible.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // A pause makes the current time text flash through blinkHandler until another state
          // stops it.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          // Preparing shows the service's now playing text at once and rewinds the displayed
          // position, before any POSITION_CHANGED arrives for the new track.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          default:
            break;
        }
        // The rows are redrawn after every state change so the adapter can show which item is
        // playing, paused or stopped.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0, so the bar jumps to the start rather than
          // keeping its old position.
          int newPosition = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTimeText(formatTime(newPosition));
        } else {
          reportMissingSeekBar();
        }
      } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        shouldShowNowPlayingText();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
        // A null or empty text is replaced by no_track. A real text is blanked while the service
        // is stopped, unless the title already shows no_track; for example "Song A" arriving while
        // stopped displays "".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title; a broadcast without a message leaves the
        // title unchanged.
        String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the playlist manager's results: a loaded or expanded playlist replaces the local one,
   * a failed load starts an expansion, and an expansion error collapses the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because it compares the service's list with the
        // old local one; it is also true when the service holds no playlist at all.
        boolean isCurrentList = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Modes are read from preferences and forced onto the new playlist, so a stored file
        // cannot override the user's current shuffle and repeat choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio358301_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track is carried into the new playlist before the adapter is
          // pointed at it, so the selected row matches what is playing.
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // The loaded list is saved back through the manager right away; expanded lists skip this
          // because expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          // If this is the playlist the audio service is using, hand it the new one.
          if (isCurrentList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          shouldUpdateSeekBar();
          updateSeekBar();
          reportMissingSeekBar();
          // After the swap the service still reports Paused if it was paused, so the time text is
          // set flashing again to match.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
          updateCacheState();
        }
      } else if ("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No stored playlist could be used, so it is rebuilt from the resource arrays; the manager
        // answers later with PLAYLIST_EXPANDED or an ERROR broadcast.
        expandPlaylist();
      } else if ("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same replacement steps as PLAYLIST_LOADED, but the refresh spinner is collapsed
        // afterwards whether or not a playlist came back.
        boolean isCurrentList = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio358301_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // If this is the playlist the audio service is using, hand it the expanded one.
          if (isCurrentList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateCacheState();
        }
        // Hide progress.
        hideRefreshAction();
      } else if ("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws if the STATUS extra is not a PlaylistStatus name; a missing extra is
          // skipped by the null check above.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Only an expansion error changes the screen: the spinner that expandPlaylist
              // started is collapsed.
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that brings each tracked cache entry of the playlist in line with the files on
   * disk and with the player's state, then redraws the list if anything changed.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Audio358301 activity;

    @Override
    protected void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast and unboxing below cannot meet
      // another type.
      Boolean needsRefresh = (Boolean)result;
      // A cancelled task never touches the list; onStop cancels the task and drops it.
      if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Walks the playlist once, stopping early when cancelled. For each tracked URL it checks
     * pinned and downloaded files, starts queued downloads, clears stale playing states and
     * records the service's current item; the return value says whether any row changed.
     */
    @Override
    protected Object doInBackground(Object[] unused) {
      boolean needsRefresh = false;
      // Nothing is checked without both a playlist and a bound cache service, and the result is
      // then false.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // When caching is off, every file check below counts as missing, so pinned entries lose
        // their flag and downloaded ones fall back to NONE.
        boolean isCaching = NetworkUtils.isCacheEnabled();
        boolean isFetching = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          // currentItem only counts together with isCurrentList. The empty item keeps isSameAs
          // from being given null when this list is not the service's.
          boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // The size is read once; the loop condition also checks isCancelled before each item.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              final String url = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A pinned entry whose file is gone, or any pinned entry while caching is off, is
                // unpinned and the row redrawn.
                if (cacheItem.pinned) {
                  boolean exists = isCaching && cachedFileExists(activity, cacheItem.key);
                  if (!exists) {
                    activity.audioCacheService.setItemFlag(url, false);
                    needsRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = isCaching && cachedFileExists(activity, cacheItem.key);
                  if (exists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  needsRefresh = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED entry is downloaded only while downloads are allowed, and only for a
                // cacheable item that is not a live stream.
                if (isFetching && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                    activity.audioCacheService.downloadItem(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) &&
                    !(isCurrentList && isCurrentItem)) {
                  // A row still marked PLAYING or STREAMING that is not the service's current item
                  // on this list is set to STOPPED.
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  needsRefresh = true;
                }
              }
              // Not an else: an item can be tracked by the cache and be playing at the same time.
              if (isCurrentList && isCurrentItem) {
                // The current item is marked STREAMING or PLAYING depending on isStreaming, or
                // PAUSED; any other player state leaves its cache state as it is.
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setItemState(url,
                      activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  needsRefresh = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  needsRefresh = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the file checks run; no playing, paused or stopped
          // states are written.
          int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              final String url = audioItem.uri;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) {
                  boolean exists = isCaching && cachedFileExists(activity, cacheItem.key);
                  if (!exists) {
                    activity.audioCacheService.setItemFlag(url, false);
                    needsRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = isCaching && cachedFileExists(activity, cacheItem.key);
                  if (exists) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  needsRefresh = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(needsRefresh);
    }
  }

  //endregion

  //region ActivityOverrides

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Setup runs in this order: broadcast manager, toolbar title, control bar, list, saved state,
    // launch extras, playlist, volume stream, ad, display rotation and colors.
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers all receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio358301_activity_title);

    // The music_controls stub is replaced by its layout; with an inflated id of View.NO_ID the
    // inflated root keeps the id from its own layout.
    ViewStub view = (ViewStub)findViewById(R.id.music_controls);
    if (view != null) {
      view.setLayoutResource(R.layout.music_controls);
      view.setInflatedId(View.NO_ID);
      if (view.inflate() == null) {
        view.setVisibility(View.GONE);
      }
    }
    // Play and pause are kept in fields because updatePlayPauseButtons switches their visibility
    // later; the other buttons only need their click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button =  (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button =  (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The list view is used without a null check, so the layout must contain R.id.recycler. Fixed
    // size lets RecyclerView skip relayout when only the contents change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoringTrackInfo;
    // Keys must match onSaveInstanceState exactly, including "LastBad7Html", or the values
    // silently come back null, false or 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still running counts as restoring track info, which later makes the
      // playlist load accept no stored file.
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The last status text is shown again right away instead of waiting for the service's next
      // broadcast.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent startIntent = getIntent();
    if (startIntent != null) {
      // -1 means no auto play. A value of 0 or more is played once by refreshAdapter or
      // onServiceConnected, whichever meets both a playlist and a bound service first.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    needsAutoPlay = false;

    // While the manager is already loading or expanding, no new request is started; its broadcast
    // will deliver the playlist, and only an expansion shows the spinner.
    if (Audio358301_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is computed only on a fresh start; after recreation it came back from the
      // bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio358301_track_types,
            R.array.Audio358301_track_files);
        refreshAvailable = playlistExpandable;
      }
      if (Audio358301_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio358301_track_types,
          R.array.Audio358301_track_files);
      // Expandable lists are loaded from the stored JSON: 86400000 ms (24 hours) is the maximum
      // accepted age normally, and 0 while a track info dialog is shown or being restored.
      if (playlistExpandable) {
        // This keeps the refresh item in the options menu; a false value makes onCreateOptionsMenu
        // remove it.
        refreshAvailable = true;
        // Reuse the saved playlist unless a track info dialog is being restored.
        startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // Non-expandable playlists are built at once from the resource arrays, with the same key,
        // modes and owner that expandPlaylist uses.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same key as expandPlaylist, so both ways of building the list produce playlists with one
        // identity.
        builder.key = "Audio358301/playlist_806925_731714_358301";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio358301_track_files,
            R.array.Audio358301_track_titles, R.array.Audio358301_track_descriptions,
            R.array.Audio358301_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        // The built list goes straight to the adapter; no manager broadcast follows for this path.
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    }

    // Volume keys pressed on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the ad into contentAdLayout; onDelayedAdLoad repeats the same call.
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The cast assumes WINDOW_SERVICE returns a WindowManager; getDefaultDisplay is checked for
    // null before the rotation is stored.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the colors from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColors(-1);
  }

  /**
   * Binds both services and registers the three local receivers. Each registration is guarded by
   * its field being null, and onStop clears the fields, so every start registers each receiver
   * once.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read again on each start, so a preference changed elsewhere takes effect
    // on return.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested blocks a second bind between bindService and onServiceConnected; playTrackAt
    // sets it too when it binds.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start without a guard, matching the unconditional unbind
    // in onStop.
    bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter =
          new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerIntentFilter = new IntentFilter(
          "com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerIntentFilter.addAction(
          "com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerIntentFilter.addAction(
          "com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerIntentFilter.addAction(
          "com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerIntentFilter.addAction(
          "com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.broadcast.ERROR");
      playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
      }
    }

    // Update UI components.
    updateSeekBar();
  }

  /**
   * Saves the playlist, cancels the cache pass, unbinds both services, unregisters the receivers
   * and forgets cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Only expandable playlists are saved, and not while the manager is saving or expanding, so
    // two writes of the same file do not overlap.
    if (playlistExpandable) {
      if (!Audio358301_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (playlistCacheTask != null) {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }

    // Unbind but leave the service running.
    if (serviceBound || bindRequested) {
      // The player connection is unbound only if a bind was requested or completed; both flags are
      // reset so onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    stopBlinking();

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

    // Dropping these views makes setTrackTitle and updateSeekBar look them up again; a null
    // trackTitleView also makes updateSeekBar refresh the title from the service.
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh spinner and clears refreshPending, so no spinner is pending for the
    // next menu.
    hideRefreshAction();
  }

  /**
   * On returning to an expandable playlist: an EXPANDED status starts a new expansion, and a SAVED
   * status reloads the stored file with a maximum age of 86400000 ms; other statuses change
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio358301_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Each pause stores the scroll position and playback state, so refreshAdapter can scroll back
    // to the row later.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while a configuration change retains the instance; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy() {
    // A running track info fetch is cancelled and dropped, and the service reference released,
    // before the activity is torn down.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only while a fetch is pending; onCreate treats its presence as a track info dialog
    // being restored.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read only while the dialog is showing; otherwise the key is not
    // written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshAvailable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio358301_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The possible parent activities come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with the "material" key.
    return sharedDefaults.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Builds the options menu from audio_list_options_menu, then keeps or removes the share and
    // refresh items from the current flags.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is offered it is shown as an always-visible action with the share icon;
    // otherwise the item is removed.
    if (shareOptionShown) {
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

    // refreshMenuItem exists only while refreshing is possible; an expansion started before the
    // menu existed shows its spinner now.
    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    // opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
        MenuItem defaultItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (defaultItem != null) {
          defaultItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        // OFF and any mode not listed fall back to repeat_mode_off; ONE_TRACK maps to single and
        // ALL_TRACKS to all.
        int repeatModeId = R.id.repeat_mode_off;
        switch (currentRepeatMode) {
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem defaultItem = repeatMenu.findItem(repeatModeId);
        if (defaultItem != null) {
          defaultItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean consumed;

    // Each case sets consumed; a false value hands the item to super.onOptionsItemSelected at the
    // end.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always shows the no_current_track toast, whatever is playing.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;

      case R.id.refresh:
        // The scroll position is stored before the list is rebuilt, so refreshAdapter can return
        // to it.
        savePlaybackState();
        expandPlaylist();
        sendPlaybackAnalytics();
        getActivityTitleForAnalytics();
        consumed = true;
        break;

      // Repeat choices are applied only when a playlist exists; otherwise the item goes on to
      // super.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
          break;
        }
        consumed = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
          break;
        }
        consumed = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
          break;
        }
        consumed = false;
        break;

      case R.id.share: {
        String trackTitle = "";
        // The service's track is preferred: the title is wrapped in listening_to, and a remote
        // track appends a space and its URL. One with no usable title shares the bare URL.
        // Otherwise the playlist's current item is used.
        if (audioService != null && audioService.hasTrack()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 &&
              !currentTitle.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to, currentTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (trackTitle.length() > 0) {
              trackTitle = trackTitle + " ";
            }
            trackTitle = trackTitle + item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackTitle = buildShareText(playlist.getCurrentItem());
        }
        // Nothing usable gives the default text: listening_to with StringResolver.resolve(this,
        // defaultTint). A service title "Song" with a remote item gives listening_to("Song")
        // followed by a space and the item's uri.
        String shareText = trackTitle.length() == 0
            ? getString(R.string.listening_to, StringResolver.resolve(this, defaultTint)) : trackTitle;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        consumed = true;
        break;
      }

      // Both shuffle items set the mode but leave consumed false, so super.onOptionsItemSelected
      // also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        consumed = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        consumed = false;
        break;

      case R.id.stop:
        // The stop request goes to the service as an intent built from its own stop action and
        // class.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        consumed = true;
        break;

      default:
        consumed = false;
        break;
    }
    if (!consumed) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Returning from the system write settings screen: if writing is now allowed, the saved type
    // and row continue to the storage permission step; otherwise both pending values are cleared.
    if (requestCode == REQUEST_WRITE_SETTINGS_CODE_ID) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
          requestStoragePermissionAndSet(pendingRingtoneType, pendingRingtoneIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Each storage request code maps to one RingtoneManager type. The pending type and index are
    // cleared afterwards in every case, including denial and the default branch.
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_FOR_RINGTONE_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingRingtoneIndex = -1;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryMenuColor) {
    // -1 means no background color was found; the control bar keeps its color while the text and
    // icon colors are still applied.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(primaryMenuColor);
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play gives the local playlist to the service and starts it at the playlist's current
      // index, or 0 without a playlist; nothing happens before the service is bound.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
          startService(intent);
          sendPlaybackAnalytics();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        // When the service holds this playlist it moves tracks itself; otherwise only the local
        // selection moves and the rows are redrawn, without starting playback.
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
      } else if (viewId == R.id.next) {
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
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  //endregion

  //region ActivityOverrideHelpers.

  // Generate "listening to" text from item: "title (album, artist, year)", followed by the url for streams.
  private String buildShareText(final AudioItem item) {
    String shareText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Only the fields present are listed, in album, artist, year order; for example album "A",
        // no artist and year "1999" give "Title (A, 1999)".
        if (hasAlbum || hasArtist || hasYear) {
          String extraText = "";
          if (hasAlbum) {
            extraText += album;
            if (hasArtist) {
              extraText += ", " + artist;
            }
            if (hasYear) {
              extraText += ", " + year;
            }
          } else if (hasArtist) {
            extraText += artist;
            if (hasYear) {
              extraText += ", " + year;
            }
          } else if (hasYear) {
            extraText += year;
          }
          title += " (" + extraText + ")";
        }
        // Remote items get a space and their uri appended, so the shared text carries the stream
        // address.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        shareText = title;
      } else {
        // Without a title, the bare URL is used; with neither, the result is empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          shareText = item.uri;
        }
      }
    }
    // Non-empty text is wrapped in listening_to; an empty result stays empty so callers can
    // substitute their own default.
    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
  }

  //endregion

  //region PlaylistAdapter.Interaction

  @Override
  public void onItemClick(final int index) {
    // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    sendPlaybackAnalytics();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final int index) {
    // The group id names the action and the item id carries the row index; onContextItemSelected
    // reads both back. An invalid index gives no entries.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Ringtone is offered only when allowed and the device has telephony, since a ringtone needs a
    // phone.
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the playlist index; -1 is not a row and goes to super.
    int index = item.getItemId();
    Intent intent = null;
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    // Each handled group returns true, either directly or through the break and final return; only
    // index -1 and unknown groups reach super.
    switch (item.getGroupId()) {
      case 6: // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLive();
            // Setting pendingTrackItem before showDialog matters: onPrepareDialog reads it to
            // choose and start the fetch.
            pendingTrackItem = audioItem;
            showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
        break;
      case 1: // Ringtone
        // The two permissions are checked in order: write settings first, then storage. The item
        // reports handled even while it waits for the user.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE_ID, index);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE_ID, index);
          }
          return true;
        }
        break;
      case 2: // Notification sound
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_ID, index);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_ID, index);
          }
          return true;
        }
        break;
      case 3: // Alarm sound
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_ID, index);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_ID, index);
          }
          return true;
        }
        break;
      case 4: // Share
        if (shareAllowed) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StringResolver.resolve(this, defaultTint));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Builds a play intent for this row and wraps it in a PendingIntent, which the cache service
      // is given along with the download request.
      case 11: // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            // Distinct request codes keep these PendingIntents apart, since PendingIntents that
            // differ only in extras would otherwise match and replace each other.
            int requestCode = IdGenerator.next();
            Playlist playlistName = playlist;
            String argCurrentText = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            if (playlistName != null) {
              playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", playlistName.id);
            }
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                Audio358301_PlaylistManager.getPrefsPrefix());
            if (argCurrentText != null && !argCurrentText.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", argCurrentText);
            }
            // A PendingIntent that starts the manager's load of the stored playlist file travels
            // inside the play intent as an extra.
            Intent loadIntent = Audio358301_PlaylistManager.createLoadIntent(this, "Audio358301_playlist.json");
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // With the cache service bound it is called directly; otherwise the same request is
              // sent as a DOWNLOAD intent carrying the uri, the autoplay flag and the
              // PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
              } else {
                intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              sendPlaybackAnalytics();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            return true;
          }
        }
        break;
      case 12: // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          // A plain download is requested only for a cacheable, non-live item, by direct call or
          // by a DOWNLOAD intent with autoplay false.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadItem(audioItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;
      case 13: // Cancel download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // Cancelling needs the bound cache service; without it this group does nothing and
            // still returns true.
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14: // Play
      case 15: // Play icon
        // Both play groups start the row's track through playTrackAt.
        playTrackAt(index);
        sendPlaybackAnalytics();
        getActivityTitleForAnalytics();
        return true;
      case 16: // Pause icon
        if (audioService != null && playlist != null) {
          // Pause and stop act only on a valid row of the playlist the service holds; auto start
          // is switched off first.
          boolean currentPlaylistClicked =
              playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isValidIndex(index);
          if (currentPlaylistClicked) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 17: // Stop icon
        if (audioService != null && playlist != null) {
          boolean currentPlaylistClicked =
              playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isValidIndex(index);
          if (currentPlaylistClicked) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 18: // Reset progress
        if (audioService != null && playlist != null) {
          boolean progressReset = false;
          // On the service's own list the player is also rewound to 0; on any other list only the
          // cache's stored progress for that uri is reset.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }
            progressReset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
            progressReset = true;
          }
          if (progressReset) {
            // Rows are redrawn only when a reset happened, so the progress column changes at once.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19: // Delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // Deleting goes through the bound cache service, or through a DELETE intent when it
              // is not bound.
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  //endregion

  //region DialogHandling

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    // For the track info dialog, copies the stored fields into its view; for the progress dialog,
    // starts the fetch for pendingTrackItem.
    super.onPrepareDialog(id, dialog);
    if (id == AUDIO_DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or missing title shows track_has_no_title; every other section is hidden with
          // its heading and divider when its text is empty.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new text has been laid out; scrolling
            // earlier would be clamped to the old height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == AUDIO_DIALOG_GETTING_TRACK_INFO_ID) {

      AudioItem audioItem = pendingTrackItem;
      // With no item to fetch, for example after a restore without one, the progress dialog is
      // removed through a posted call instead of during its own preparation.
      if (audioItem == null) {
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
            }
          });
        }
        return;
      }
      // Live streams get stream metadata unless the same uri failed last time, in which case the
      // dialog opens at once with an empty status.
      if (audioItem.type.isLive()) {
        if (isNotLastBadHtml(audioItem.uri)) {
          pendingTrackItem = audioItem;
          final AudioItem argAudioItem = audioItem;
          MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
            @Override
            public void onError(String message, int code) {
            }

            @Override
            public void onResult(final StreamStatus trackInfo) {
              // An empty result is recognised by reference to StreamStatus.empty() or by null, and
              // marks this uri as failed so the next request skips the fetch.
              if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                lastBadHtml = argAudioItem.uri;
              }
              showTrackInfo(argAudioItem, trackInfo);
            }
          };
          MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
          pendingTask = fetchTask;
          fetchTask.execute(new String[]{audioItem.uri});
        } else {
          showTrackInfo(audioItem, StreamStatus.empty());
        }
        return;
      }
      // Non-live items are read for tags: assets through a file descriptor, everything else by
      // uri.
      pendingTrackItem = audioItem;
      final AudioItem argAudioItem = audioItem;
      TrackInfoListener callback = new TrackInfoListener() {
        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
          // Tags carry no stream status: their artist, album and year join the item's texts.
          new Audio358301TrackInfoLoadedListener(Audio358301.this, argAudioItem).onTrackInfo(trackInfo);
        }
      };
      if (audioItem.isAsset()) {
        AssetInfoTask assetTask = new AssetInfoTask(callback);
        pendingTask = assetTask;
        try {
          String uri = audioItem.uri;
          String folder = playlist != null ? playlist.folder : null;
          // The playlist folder is prefixed when present: folder "music" and uri "a.mp3" give
          // "music/a.mp3"; a null or empty folder gives "a.mp3".
          String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
          assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
        } catch (IOException ioe) {
          ioe.printStackTrace();
          pendingTask = null;
          pendingTrackItem = null;
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
              }
            });
          }
        }
        return;
      }
      RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
      pendingTask = remoteTask;
      remoteTask.execute(new String[]{audioItem.uri});
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;
    switch (id) {
      // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
      // and cancel both clear showingTrackInfo so it is not restored.
      case AUDIO_DIALOG_TRACK_INFO_ID: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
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
      case AUDIO_DIALOG_GETTING_TRACK_INFO_ID: {
        // Cancelling the progress dialog also cancels the running fetch, drops the pending item
        // and removes the dialog so the next request builds a new one.
        ProgressDialog progDialog = new ProgressDialog(this);
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        });
        dialog = progDialog;
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  //endregion

  //region StaticMethods

  private static String sendPlaybackAnalytics() {
    // Always returns "audio_event", built from the lowercased type name.
    String action = "";
    action = "Audio".toLowerCase() + "_event";
    return action;
  }

  private static String formatTime(int position) {
    // Positions are passed to TimeFormatter as they come from the service.
    return TimeFormatter.format(position);
  }

  /**
   * False without a bound cache service or with a null or empty key; otherwise true only if the
   * file the service maps the key to exists.
   */
  private static boolean cachedFileExists(Audio358301 activity, String path) {
    return activity.audioCacheService != null && path != null && path.length() > 0
        && new File(activity.audioCacheService.getFilePath(path)).exists();
  }

  // The following helpers only return a fixed value.
  private static boolean shouldUpdateSeekBar() {
    return true;
  }

  private static boolean reportMissingSeekBar() {
    return false;
  }

  private static boolean shouldShowNowPlayingText() {
    return true;
  }

  private static boolean updateCacheState() {
    return false;
  }

  //endregion

  //region InstanceMethods

  private boolean canWriteSettings() {
    // Before API 23 there is no write settings permission, so writing is always allowed.
    boolean canModify = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canModify = Settings.System.canWrite(this);
    }
    return canModify;
  }

  private boolean hasPhoneService() {
    // Without a TelephonyManager the device counts as having a phone; PHONE_TYPE_NONE marks a
    // device without one.
    boolean result = true;
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  private SharedPreferences getPreferences3() {
    // Modes live in this named file, separate from getPreferences, which holds the list position
    // and playback state.
    return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences savedState = getPreferences3();
    if (savedState != null) {
      // valueOf throws if the stored name is not a ShuffleMode constant; a missing key yields
      // SEQUENTIAL.
      shuffleMode = Playlist.ShuffleMode.valueOf(
          savedState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // Without a stored value, use the playlist's or the service's mode.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // Set shuffle mode explicitly and shuffle, on local playlist.
    if (playlist != null) {
      // The local list is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only changes the
      // mode.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // Set for service, if it has a playlist.
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is shuffled only when there is no local playlist or hasSameOrder
      // reports a different order from the local one.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences savedState = getPreferences3();
    if (savedState != null) {
      SharedPreferences.Editor editingState = savedState.edit();
      if (editingState != null) {
        editingState.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getShuffleMode call sees the new value.
        editingState.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences savedState = getPreferences3();
    if (savedState != null) {
      // valueOf throws if the stored name is not a RepeatMode constant; a missing key yields OFF.
      repeatMode = Playlist.RepeatMode.valueOf(
          savedState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private boolean isPlayingCurrentPlaylist() {
    // True when the service holds this same playlist, whether or not it is playing; false when
    // either side is missing.
    boolean isCurrent = false;
    if (audioService != null && playlist != null) {
      isCurrent = playlist.isSameAs(audioService.getPlaylist());
    }
    return isCurrent;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      Resources resources = getResources();
      // SHUFFLE tints the icon with primaryColor; SEQUENTIAL and any other mode use the shuffle
      // icon in accentColor.
      switch (shuffleMode) {
        case SEQUENTIAL:
          view.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      // The mode goes to the service, the local list, the indicator and preferences in turn, so
      // all four agree.
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences savedState = getPreferences3();
    if (savedState != null) {
      SharedPreferences.Editor editingState = savedState.edit();
      if (editingState != null) {
        editingState.putString("REPEAT_MODE", repeatMode.name());
        editingState.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void showToast(final String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      // One Toast is created and reused, so quick taps replace its text instead of queuing several
      // toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      Resources resources = getResources();
      // ONE_TRACK switches to the repeat_one icon; OFF and ALL_TRACKS keep the repeat icon, in
      // accentColor and primaryColor respectively.
      switch (mode) {
        case OFF:
          view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          view.setColorFilter(colorPrimary);
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateModeIndicators() {
    // Both indicators are redrawn from the stored modes, used after a new playlist arrives or the
    // service connects.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }
    // The first completely visible row is stored; NO_POSITION, as in an empty list, becomes 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION) {
      listIndex = 0;
    }
    SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
    if (savedState != null) {
      SharedPreferences.Editor editingState = savedState.edit();
      if (editingState != null) {

        editingState.putInt("listIndex", listIndex);
        if (playlist != null) {
          // Playback state and current index are stored only when a playlist exists; the list
          // position is always written.
          editingState.putString("playerState", playlist.playbackState.name());
          editingState.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editingState.commit();
      }
    }
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      updateSeekBar();
      reportMissingSeekBar();
      // A paused service makes the time text flash as soon as the screen connects.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A service with a non-empty list keeps it, and the activity adopts the service's copy
        // when both describe the same playlist. A service with no or an empty list receives the
        // activity's list instead.
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSameAs(audioServicePlaylist)) {
            // Use the service's copy of the same playlist.
            playlist = audioServicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(updateCacheState());
            updateCacheState();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        } else {
          // If the service has no playlist, push the activity playlist down.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(updateCacheState());
        }
        updateCacheState();
        // A requested auto play track wins over needsAutoPlay, which starts track 0; both are
        // cleared after one use.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
        } else if (needsAutoPlay) {
          playTrackAt(0);
          needsAutoPlay = false;
        }
      }
      updateModeIndicators();
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      cacheItemInfo = null;
      updateCacheState();
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // On connect the service is switched to the cache file names and the rows are told to
      // refresh.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.prefetch("Audio358301_cache.dat");
      updateCacheState();
    }
  };

  private boolean isNotLastBadHtml(final String html) {
    // True when the uri differs from the last one whose metadata came back empty; a null uri gives
    // false.
    if (html != null && !html.equals(lastBadHtml)) {
      return true;
    }
    return false;
  }

  void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo) {

    // The pending fetch is cleared first; the dialog work is posted through mainHandler, which
    // belongs to the thread that created the activity.
    pendingTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);

          if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title is appended after a blank line: item "Radio X" and song "Tune" give
            // "Radio X", two line separators, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // online 0 shows offline; any other value shows online.
            trackInfoShoutcast = getString(trackInfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Stream metadata has no artist, album or year, so those sections are hidden; the
          // description comes from the playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(AUDIO_DIALOG_TRACK_INFO_ID);
          isNotLastBadHtml(audioItem.uri);
        }
      });
    }
  }

  // Hands the new playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // When the service list is neither equal to the old local list nor the same playlist as the
    // new one, nothing changes. Otherwise the service's current track index is carried over and
    // the new list is handed to the service.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the service's current item;
          // otherwise the item is searched in the new list, first as an item, then by uri, and a
          // miss leaves the new list's own index.
          if (currentIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied so rows draw the right play icon.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void startPlaylistLoad(final long maxAgeMillisecs) {
    // The manager reuses the stored JSON if it is no older than maxAgeMillisecs; the reply comes
    // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.action.LOAD",
        null, this, Audio358301_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358301_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.action.SAVE",
        null, this, Audio358301_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
        "Audio358301_playlist.json");
    // The list is published to the manager before SAVE is sent, since the intent carries only the
    // file name.
    Audio358301_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void playTrackAt(final int index) {
    if (playlist != null) {
      // The selection moves even if the row or the service is missing, so the list highlights the
      // chosen row.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (audioItem == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoStart(false);

    // The play intent carries the track index; onClick's play path sends a player type, this one
    // does not.
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
    startService(intent);
    // Force the track title to be refreshed.
    trackTitleView = null;

    // If unbound, the same play intent is used to bind, and onServiceConnected finishes the setup;
    // if bound, the bar is refreshed now.
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  // Update seek bar progress and start updater if playing.
  private void updateSeekBar() {
    // The bar is looked up on every call because onStop drops it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is disabled unless the service holds this playlist, so dragging cannot seek
      // another list's track.
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        return;
      } else {
        seekBar.setEnabled(true);
      }
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        String progressText;
        int pos = audioService.getPosition();
        // A position of -1 means none is known and shows 0:00; the total time uses the same rule
        // for the duration.
        if (pos != -1) {
          seekBar.setProgress(pos);
          progressText = TimeFormatter.format(pos);
        } else {
          seekBar.setProgress(0);
          progressText = "0:00";
        }
        setCurrentTimeText(progressText);
        pos = audioService.getDuration();
        progressText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
        setTotalTimeText(progressText);

        if (audioService.isPlaying()) {
          // One progress update is scheduled; progressUpdater keeps rescheduling itself while the
          // service plays.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // The listener is replaced on every call; only user drags seek, and only on the service's
      // own playlist.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(formatTime(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      // The play and pause buttons are matched to the service state each time the bar is
      // refreshed.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause is shown only while playing this playlist; in every other case play is shown.
    boolean isCurrentList = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isCurrentList ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isCurrentList ? View.VISIBLE : View.GONE);
    }
  }

  private void requestStoragePermissionAndSet(final int requestCode, final int index) {
    // The type and row are stored first because the permission result arrives later in
    // onRequestPermissionsResult, which reads them.
    pendingRingtoneType = requestCode;
    pendingRingtoneIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When Android suggests a rationale, a confirm dialog explains before asking; declining or
      // cancelling clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first; the permission is requested once the user confirms.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio358301.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            buttonListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
      // The permission result callback finishes the job.
      return;
    }
    // With the permission already granted, the ringtone is set at once and the pending values
    // cleared.
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_FOR_RINGTONE_ID:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_ID:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_ID:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingRingtoneIndex = -1;
  }

  private void requestWriteSettingsPermission(final int requestCode, final int index) {
    pendingRingtoneType = requestCode;
    pendingRingtoneIndex = index;
    DialogInterface.OnClickListener ringtoneWriteButtonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Send user to settings.
            Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write settings page for this app; the result comes back in
            // onActivityResult with code 50.
            writeSettings.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
            startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS_CODE_ID);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        ringtoneWriteButtonListener, cancelListener);
  }

  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener buttonListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons; the which argument tells positive and negative apart.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void setRingtone(final int index, final int ringtoneType) {
    // Shared storage must be mounted; live streams are refused, and a ringtone also needs
    // telephony.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The service gets the item, the playlist folder and the RingtoneManager type, and
          // reports back through SetRingtoneReceiver's actions.
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int msgId;
    // Only alarm, notification and ringtone types are accepted; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        msgId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        msgId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        msgId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(msgId);
  }


  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing; it is saved with the instance and
    // compared against no_track by the receivers.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void startBlinking() {
    // Starting is skipped only if the timer is missing; the timer toggles the current time text
    // through blinkState.
    if (blinkHandler != null) {
      blinkHandler.start();
    }
  }

  private void stopBlinking() {
    // Stopping also forces the time text visible, since the blink may have left it hidden; without
    // the view nothing is stopped.
    if (blinkHandler != null && currentTimeView != null) {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Each tick flips the text between visible and invisible.
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // Position -1 is passed to the bar as is and shown as 0:00. The runnable reschedules
          // itself after 1000 ms only while the service plays, and stops if the bar is gone.
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        reportMissingSeekBar();
      }
    }
  };

  private void refreshAdapter() {

    if (recyclerView == null) {
      return;
    }
    // The adapter is created once with this activity as its listeners; later calls swap its
    // playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio358301));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
    if (savedState != null) {
      // Scrolls back to the row stored by savePlaybackState, or to row 0.
      int listIndex = savedState.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // Auto-play runs only if the service is stopped, or paused on a different playlist.
      // autoPlayTrack is cleared even when nothing was played.
      if (autoPlayTrack >= 0) {
        // Auto play runs when the service is stopped, or paused on a different playlist.
        boolean restoreService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !restoreService)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a requested track, only needsAutoPlay starts track 0 under the same stopped or
        // paused test.
        if (!needsAutoPlay) {
          return;
        }
        boolean restoreService = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !restoreService)) {
          playTrackAt(0);
        }
      }
      needsAutoPlay = false;
    }
  }

  /**
   * Hands the manager a seed playlist and the resource array ids, asks it to save after expanding
   * and shows the refresh spinner.
   */
  private void expandPlaylist() {
    // Ask the playlist manager to expand the playlist from the resource arrays.
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358301.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio358301_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio358301/playlist_806925_731714_358301";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager expands into this seed playlist. Its key, modes and owner match the ones onCreate
    // uses for non-expandable playlists.
    Audio358301_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio358301_track_files);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio358301_track_titles);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio358301_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio358301_track_types);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358301_playlist.json");
    // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private void showRefreshAction() {
    boolean pending;
    if (refreshMenuItem != null) {
      // With the menu present, the refresh item's action view is expanded now; without it the
      // request is remembered.
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // Shown once the options menu is created.
      pending = true;
    }
    refreshPending = pending;
  }

  private void hideRefreshAction() {
    // refreshPending is cleared even when the item is missing, so a menu created later shows no
    // spinner.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  private void applyToolbarColors(int specifiedToolbarColor) {
    // -1 takes the primary text color of the toolbar theme; if that theme cannot be resolved,
    // primaryColor keeps its previous value.
    if (specifiedToolbarColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      primaryColor = specifiedToolbarColor;
    }

    // The accent starts as the primary color and becomes the theme's secondary text color when the
    // theme resolves.
    accentColor = primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    // Transport buttons and time texts take primaryColor; the shuffle and repeat indicators take
    // accentColor until their modes redraw them.
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView theTextView = (TextView)findViewById(R.id.track_title);
    if (theTextView != null) {
      theTextView.setTextColor(primaryColor);
    }

    theTextView = (TextView)findViewById(R.id.time_current);
    if (theTextView != null) {
      theTextView.setTextColor(primaryColor);
    }

    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    theTextView = (TextView)findViewById(R.id.time_total);
    if (theTextView != null) {
      theTextView.setTextColor(primaryColor);
    }
  }

  //endregion

  private static final int AUDIO_DIALOG_TRACK_INFO_ID = 2;
  private static final int AUDIO_DIALOG_GETTING_TRACK_INFO_ID = 3;

  private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE_ID = 1;
  private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND_ID = 2;
  private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND_ID = 3;
  /**
   * Request code for the write settings screen, separate from the storage permission codes 1 to 3.
   */
  private static final int REQUEST_WRITE_SETTINGS_CODE_ID = 50;

  /**
   * Last text shown in the title area; saved across recreation and compared with no_track by the
   * receivers.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistCacheTask playlistCacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask pendingTask;
  /**
   * Uri of the last stream whose metadata came back empty; the next track info request for it
   * skips the fetch.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When true, the first moment both playlist and service exist starts track 0; onCreate sets it
   * false.
   */
  private boolean needsAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True while an expansion wants the spinner but the menu item does not exist yet.
   */
  private boolean refreshPending;
  private boolean refreshAvailable;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnection cacheItemInfo;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int defaultTint = -1;
  /**
   * Pending type holds one of the REQUEST_WRITE_STORAGE codes and index the playlist row; -1 in
   * both means no ringtone request is waiting.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareOptionShown = true;
  private boolean blinkState = false;
  /**
   * Created at construction, so it posts to the thread that built the activity.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Playlist index to play once after launch; -1 means none.
   */
  private int autoPlayTrack = -1;
}
