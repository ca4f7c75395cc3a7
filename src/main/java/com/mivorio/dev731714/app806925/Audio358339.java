/*
 * Drives one audio playlist screen: it builds or loads a playlist, shows it in a list, and
 * forwards play, pause, seek, shuffle, repeat, cache and ringtone requests to bound services.
 * onStart binds the player and cache services and registers local broadcast receivers. The
 * connection callbacks and the receivers then keep the seek bar, the play and pause buttons, the
 * title and the list rows in step with the player, and onStop undoes the bindings and
 * registrations. The playlist field is shared with the player service through setPlaylist, and
 * with the playlist manager through static get and set calls made around each load, save or expand
 * intent. Track details come from background tasks whose results fill the fields that dialog 2
 * shows.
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
import android.graphics.Color;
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
 * Handles clicks on its own buttons as well as the row click and context menu callbacks of
 * PlaylistAdapter, which is why refreshPlaylistView passes this activity to the adapter
 * constructor three times.
 */
public class Audio358339 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Brings the cache service's record of each playlist track into line with the files on disk and
   * with the player's state, off the UI thread. The audio field has to be set before execute,
   * because doInBackground reads everything through it without a null check. The task returns
   * whether any record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
    Audio358339 audio;

    @Override
    protected final Boolean doInBackground(Object[] params) {
      Playlist currentPlaylist = audio.playlist;
      boolean updated = false;

      // Nothing is checked without both a playlist and a bound cache service; updated then stays
      // false and the list is not redrawn.
      if (currentPlaylist != null && audio.audioCacheService != null) {
        // Both network flags are read once per run, so a change made during the loop only takes
        // effect on the next run.
        boolean w7cache = NetworkUtils.isCacheEnabled();
        boolean w7queue = NetworkUtils.isDownloadAllowed();

        if (audio.audioService != null) {
          // When the player holds another playlist, currentItem is AudioItem.empty(). The flag
          // same is only ever used together with isCurrent, so in that case no track can be
          // treated as the player's current one.
          boolean isCurrent = audio.playlist.isSameAs(audio.audioService.getPlaylist());
          AudioItem currentItem = isCurrent ? audio.audioService.getCurrentItem() : AudioItem.empty();

          int count = audio.playlist.size();
          // The loop checks isCancelled on each pass, so cancel(true) from onStop ends it between
          // tracks rather than partway through the list.
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean same = item.isSameAs(currentItem);
              // Only tracks that the cache service already tracks get their pin flag and state
              // adjusted. Untracked tracks go straight to the playback mirror below.
              if (audio.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                // A pinned record loses its pin when caching is off or its file no longer exists
                // on disk.
                if (cacheItem.pinned) {
                  // cached file no longer available: unpin it
                  if (!(w7cache && audio.isCachedFileAvailable(cacheItem.key))) {
                    audio.audioCacheService.setItemFlag(url, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED record that is not yet pinned is pinned when caching is on and
                  // its file exists, and is otherwise reset to NONE. Either way the list counts as
                  // changed.
                  if (w7cache && audio.isCachedFileAvailable(cacheItem.key)) {
                    audio.audioCacheService.setItemFlag(url, true);
                  } else
                    audio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  updated = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Example: a QUEUED, cacheable, non-live track starts downloading when downloads
                // are allowed. A track marked PLAYING or STREAMING that is not the player's
                // current track of this playlist is set to STOPPED.
                if (w7queue && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLive()) {
                    audio.audioCacheService.downloadItem(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isCurrent || !same) {
                    audio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // The player's current track of this playlist mirrors the player, whether or not the
              // cache tracked it before: STREAMING or PLAYING while playing, PAUSED while paused.
              // Any other player state leaves the record as it is.
              if (isCurrent && same) {
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    audio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  } else {
                    audio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (audio.audioService.isPaused()) {
                  audio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the pin and DOWNLOADED checks run, because there is no
          // current track to compare against.
          int count = audio.playlist.size();
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (audio.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                if (cacheItem.pinned) {
                  if (!(w7cache && audio.isCachedFileAvailable(cacheItem.key))) {
                    audio.audioCacheService.setItemFlag(url, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (w7cache && audio.isCachedFileAvailable(cacheItem.key)) {
                    audio.audioCacheService.setItemFlag(url, true);
                  } else
                    audio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  updated = true;
                }
              }
            }
          }
        }
      } else if (audio.playlist != null) {
        AudioCacheService cacheService = audio.audioCacheService;
      }

      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean updated) {
      // Runs on the UI thread. A cancelled run, or one that changed nothing, leaves the rows as
      // they are.
      if (!isCancelled() && updated && (audio.recyclerView != null)) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Handles the playlist manager's results. The action names are built from
   * getPlaylistManagerPrefix, so the filter registered in onStart and the checks here have to use
   * the same prefix.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
        // Computed before the playlist field is replaced. The player takes the new copy afterwards
        // only if it had no playlist at all or held the old copy of this one.
        boolean reloadSamePlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        // The modes are read from preferences and copied onto the new playlist, so the user's
        // choices survive a reload whatever values the loaded file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = getManagerPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist already hands newPlaylist to a bound player, and it carries the
          // player's current track position over when the player held a copy of this playlist.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved back through the manager straight away. The expanded branch
          // below does not save here, because the expand request itself asks the manager to save
          // after expanding.
          savePlaylist();

          if (reloadSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          // A player paused on this playlist gets the blinking time display, as onServiceConnected
          // also starts it.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        // When the manager has no saved playlist to load, the screen asks it to build one from the
        // resource arrays instead.
        expandPlaylist();
      } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        boolean reloadSamePlaylist = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = getManagerPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (reloadSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The refresh spinner is collapsed whether or not a playlist came back from the expand.
        hideRefreshAction();
      } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {

      } else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
        // The status extra holds a PlaylistStatus name. valueOf throws on a name the enum lacks.
        String s = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
        if (s != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(s);

          // Only an expand failure gets a response here, which stops the refresh spinner that
          // expandPlaylist started.
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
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
   * Registered in onStart for the ringtone service's two outcomes; it takes no action on either of
   * them.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors the player's broadcasts in the controls. Every broadcast is dropped while the player
   * holds another playlist, so playback started from another screen never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState; valueOf throws on a null or unknown name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
        switch (playbackState) {
          // Preparing shows the pause button at once, stops the blinking and resets the position
          // to 0:00 before the new track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            break;

          case Stopped:
            // The seek bar is looked up again here because onStop clears the field.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // The title is cleared only when it does not already show the no-track string, so that
            // string stays up after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);

            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            break;

          // A pause keeps the position where it is and starts the blinking time display.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }

            break;

          default:
            break;
        }

        // Rows are redrawn after every state change so that each row is rebuilt from the new
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same position goes to both the seek bar and the time text; it is 0 when the extra
          // is missing.
          int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
        // Example: an empty or missing text shows the no-track string. A non-empty text that
        // arrives while the player is stopped becomes an empty title, unless the title is null or
        // already shows the no-track string; in that case the text is shown as it came.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }

        setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
        // A missing message leaves the current title unchanged.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Resolved through StringResolver to build the share text when no track text is available.
   */
  int currentAppIcon = -1;

  /**
   * Track info fields for dialog 2. showTrackInfo fills them, onPrepareDialog shows each non-empty
   * one, and onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose details dialog 3 is fetching. It is set from the context menu and cleared by a
   * result, a failure or a cancel, and it is saved across recreation.
   */
  AudioItem pendingTrackItem;

  /**
   * The fetch running for dialog 3. Cancelling that dialog or destroying the screen cancels it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The last live stream URI whose status fetch gave no result; hasNewHtml then skips a new fetch
   * for that URI. It is volatile, so a write from any thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * pendingPermissionRequest and pendingPermissionExtra hold the ring type code 1, 2 or 3 and the
   * track index while a permission dialog or the settings screen is up. A value of -1 in either
   * means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionExtra = -1;
  /**
   * Replaced in onStart by the value stored in the player preferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int toolbarColor;
  private Toast toast = null;
  /**
   * normalColor and accentColor keep this starting value until applyToolbarColors, which onCreate
   * calls, assigns them.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  /**
   * playerBound is true from onServiceConnected until disconnect or onStop. bindRequested is true
   * from bindService until onStop, so onStart binds at most once per start.
   */
  private boolean playerBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the context menu entries and their handlers. With the values set here,
   * only track info and share appear in the menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareOptionShown = true;
  /**
   * True when the track resources must be expanded by the playlist manager. The playlist then
   * arrives through load or expand broadcasts instead of being built in onCreate, and onStop saves
   * it.
   */
  private boolean playlistExpandable;
  /**
   * Asks refreshPlaylistView or onServiceConnected to play track 0. Each of them clears it once it
   * is handled.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  /**
   * Null until the options menu is built with a refresh item, and null when that item is removed.
   * While it is null, showRefreshAction only records the request.
   */
  private MenuItem refreshMenuItem;
  /**
   * True while dialog 2 should show track details. onPrepareDialog fills the dialog only when it
   * is set.
   */
  boolean showingTrackInfo;
  /**
   * The last text given to the title view. It is kept even when the view is missing, so the stop
   * checks and state saving can compare against it.
   */
  private String statusText;
  /**
   * startProgressWhenReady records a spinner request made before the menu existed, and
   * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
   * the menu.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * The playlist shown in the list. When the player holds a copy of the same playlist,
   * onServiceConnected replaces this reference with the player's object, so both share one
   * instance.
   */
  private Playlist playlist;
  /**
   * Each blink tick applies this value and then flips it, so the current time text alternates
   * between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from fetch callbacks run on
   * the main thread.
   */
  private final Handler handler = new Handler();
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private CacheConnection cacheConnection;
  /**
   * The seek bar and the text and button views are looked up on first use and cached. onStop
   * clears seekBar and trackTitleView so they are found again after the next start.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Each receiver field is non-null only while that receiver is registered. onStart creates and
   * registers it, and onStop unregisters and clears it, which keeps one registration per start.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * The display rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the starting intent's AutoPlayTrack extra, or -1 for none. It is read only on
   * a fresh start and reset to -1 once a play attempt has been made.
   */
  private int autoPlayTrack = -1;
  /**
   * Cancelled and cleared in onStop.
   */
  private Audio358339.CacheSyncTask cacheSyncTask;
  private boolean audioCacheBound;

  /**
   * A missing telephony service counts as a phone, so only a device that reports PHONE_TYPE_NONE
   * is treated as lacking cell service. The ringtone menu entry and the ringtone path both depend
   * on this.
   */
  private boolean hasCellService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * True when the URI differs from the last live stream that gave no status, and false for a null
   * URI. Example: after stream X gave nothing, hasNewHtml(X) is false while hasNewHtml(Y) is true.
   */
  private boolean hasNewHtml(String uri) {
    return (uri != null) && !uri.equals(lastBadHtml);
  }

  /**
   * Needs a bound cache service and a non-empty key. The cache service turns the key into a path
   * that is checked on disk, and CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFileAvailable(String key) {
    return (audioCacheService != null) && (key != null) && (key.length() > 0)
        && new File(audioCacheService.getFilePath(key)).exists();
  }

  // Keeps the service's playlist position in step with a newly loaded copy of the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the player's playlist is not equal to the screen's old playlist, it must at least
        // be the same list as the new copy; otherwise the method returns and the player keeps its
        // own playlist. When it is equal to the old one, no position is copied, and only the state
        // and the hand-over below apply.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The player's stored index is trusted only when it points at the item the player is
          // actually on. Otherwise the item is looked up in the new copy, first with indexOf and
          // then by URI. Example: the index is -1 while the player is on track B, B sits at 2 in
          // the new copy, so setCurrentIndex(2) follows.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1, or one out of range, leaves the new copy's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new copy takes the player's playback state, which savePlaylistState later writes to
        // preferences.
        newPlaylist.playbackState = audioService.getState();
      }

      // Also reached when the player had no playlist, in which case the new copy becomes the
      // player's playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Holds repeat and shuffle mode. It is separate from the activity's own preferences, which hold
   * the list scroll and the current track.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Preferences win. With no stored value the default OFF is used, so the playlist and player
   * fallbacks below only apply when the preferences cannot be opened. A stored name the enum lacks
   * makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(s);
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
   * Same order as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(s);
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
   * SEQUENTIAL, and through the default label any other mode, sets the shuffle icon with the
   * accent tint. SHUFFLE keeps the current icon and tints it with the normal colour, so only the
   * tint tells the two modes apart.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      switch (mode) {
        default:
        case SEQUENTIAL: {
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE: {
          btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies the mode to the screen's playlist and the player's playlist, stores it, updates the
   * indicator and shows the message.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // The screen's playlist is reshuffled on every switch to SHUFFLE.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // This local shadows the field, so Audio358339.this.playlist names the screen's list below.
    Playlist playlist = null;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }

    if (playlist != null) {
      playlist.shuffleMode = mode;
      // The player's list is shuffled on its own only when the screen has no list, or when
      // hasSameOrder reports that the player's order differs from the screen's list.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
          ((Audio358339.this.playlist == null) || !playlist.hasSameOrder(Audio358339.this.playlist))) {
        playlist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously on the calling thread, which is the UI thread here.
        editor.commit();
      }
    }

    // A null or empty message, as passed from the options menu, shows no toast.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon with the accent tint. ONE_TRACK shows the repeat-one icon, and
   * ALL_TRACKS the repeat icon, both ending with the normal tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      switch (mode) {
        default:
        case OFF: {
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK: {
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS: {
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Unlike shuffle, the player is told through setRepeatMode rather than through its playlist, and
   * the screen's playlist takes the same mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Writing system settings needs a grant only from Android M on; earlier versions count as
   * allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        canWriteSettings = false;
      }
    }

    return canWriteSettings;
  }

  /**
   * Records the request and then asks the user to open the system write-settings screen.
   * onActivityResult with request code 50 resumes the ringtone path from the recorded values, and
   * declining or cancelling clears them.
   */
  private void requestWriteSettingsPermission(int requestId, int trackIndex) {
    pendingPermissionRequest = requestId;
    pendingPermissionExtra = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent appSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the write-settings page for this app's package.
                appSettingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));

                startActivityForResult(appSettingsIntent, 50);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
          }
        });
  }

  /**
   * Second step of the ring type flow, after write-settings access. With storage write access
   * already granted it sets the sound at once. Otherwise it asks for access, showing the rationale
   * dialog first when Android says one is due. The request code is the ring type (1 ringtone, 2
   * notification, 3 alarm), which onRequestPermissionsResult maps back.
   */
  private void requestRingtonePermission(int requestId, final int trackIndex) {
    pendingPermissionRequest = requestId;
    pendingPermissionExtra = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio358339.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                    break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingPermissionRequest = -1;
                    pendingPermissionExtra = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestId);
      }
    } else {
      // Access is already held, so the ring type code picks the RingtoneManager type directly. The
      // pending values are cleared because no permission callback will follow.
      switch (requestId) {
        case 1: {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3: {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingPermissionRequest = -1;
      pendingPermissionExtra = -1;
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button constant. A back press
   * or an outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * One Toast is created lazily and reused, with its text replaced for each message.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The checks run in order: storage mounted, a playlist, a valid index with an item, not a live
   * stream, and for ringtones a phone radio. The first failure shows a long toast. Only then does
   * SetRingtoneService receive the item, the playlist folder and the type. Example: on a device
   * reporting PHONE_TYPE_NONE, TYPE_RINGTONE stops at the Wi-Fi toast while TYPE_ALARM goes on to
   * the service.
   */
  private void setRingtone(int selectedIndex, int ringtoneType) {
    boolean externalStorageWritable = false;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      externalStorageWritable = true;
    }

    if (externalStorageWritable) {
      if (playlist != null) {

        AudioItem item = null;
        if (playlist.isValidIndex(selectedIndex)) {
          item = playlist.getItem(selectedIndex);
        }
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasCellService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up on first use; if the layout lacks it, the text is dropped.
   */
  private void setCurrentTimeText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  private void setTotalTimeText(String s) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(s);
    }
  }

  /**
   * statusText is updated even when the view is missing, so state saving and the stopped checks
   * still see the latest title.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  /**
   * Builds the share text. Example: title "Song", artist "A" and album "B" give "Song (A, B)", and
   * a shareable item then adds a space and its URI. With no title only the URI is used. The result
   * is wrapped in the listening_to format, or is empty when there is no text.
   */
  private String getNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        // Parts are joined with commas in artist, album, year order. Example: no artist, album B
        // and year Y give "Song (B, Y)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        // Only remote items add their URI; a local item's URI is left out when it has a title.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          text = title + item.uri;
        } else {
          text = title;
        }
      } else {
        // Without a title the URI alone is used, whether the item is remote or not.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }

    if (text.length() > 0) {
      text = getString(R.string.listening_to, text);
    }

    return text;
  }

  /**
   * White text from the swatch is replaced by the toolbar theme's primary text colour when that
   * theme exists, and otherwise kept as white; any other colour is used as it is. The accent
   * colour is the theme's secondary text colour derived from the normal one, or equal to the
   * normal one when there is no theme.
   */
  private void applyToolbarColors(int primaryTextColor) {
    if (primaryTextColor == Color.WHITE) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      normalColor = primaryTextColor;
    }

    accentColor = normalColor;

    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), normalColor);
    }

    ImageView btn;

    btn = (ImageView) findViewById(R.id.play);
    if (btn != null) {
      btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView) findViewById(R.id.pause);
    if (btn != null) {
      btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    TextView text;

    text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(normalColor);
    }

    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(normalColor);
    }

    btn = (ImageView) findViewById(R.id.prev);
    if (btn != null) {
      btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView) findViewById(R.id.next);
    if (btn != null) {
      btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat get the accent tint here; the indicator update methods retint them for
    // the current mode whenever they run.
    btn = (ImageView) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    btn = (ImageView) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(normalColor);
    }
  }

  /**
   * Seeds the manager's shared playlist slot with a playlist built from this screen's key, source,
   * modes and owner, but without resources. It then asks the manager service to expand the
   * resource arrays into that playlist and save the result. The answer comes back as
   * PLAYLIST_EXPANDED or ERROR, and both of them hide the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null,
        getApplicationContext(), getPlaylistManagerClass());

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.key = getPlaylistKey();
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    setManagerPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", getTrackFilesArray());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesArray());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsArray());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesArray());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", getPlaylistFilename());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and afterwards swaps the playlist into it, then scrolls
   * to the row saved by savePlaylistState. It does nothing when there is no recycler.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayout()));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = Audio358339.this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scrollIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }

    // Auto-play needs both a playlist and a bound player. Until then autoPlayTrack stays set, and
    // onServiceConnected handles it.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay starts only while the service is stopped, or while it is paused on a
        // different playlist. It never interrupts the service's own playback of this list.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }

        // The request is used up even when nothing was played, so it is tried only once.
        autoPlayTrack = -1;
      } else if (!autoPlayPending) {
        // With no request of either kind there is nothing more to do.
        return;
      } else {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Stores, in the activity's own preferences, the first fully visible row (or 0 when none is
   * fully visible), together with the playlist's playback state name and current index.
   * refreshPlaylistView reads listIndex back. Example: with rows 3 to 9 fully visible, 3 is
   * stored.
   */
  private void savePlaylistState() {
    if (layoutManager == null) {
      return;
    }
    int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisible == RecyclerView.NO_POSITION) {
      firstVisible = 0;
    }

    SharedPreferences prefs = Audio358339.this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void savePlaylist() {
    // The intent carries only the filename. The playlist itself goes through the manager's static
    // slot, which is filled before startService.
    Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this,
        getPlaylistManagerClass());

    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", getPlaylistFilename());

    setManagerPlaylist(playlist);

    startService(intent);
  }

  /**
   * maxAgeMillis goes to the manager along with the filename. onCreate passes one day, or 0 while
   * a track info request is being restored, and onRestart passes one day. The result arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this,
        getPlaylistManagerClass());

    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", getPlaylistFilename());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * True only when a player is bound and holds the same playlist as the screen. Most controls, and
   * every player broadcast, depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    if ((audioService != null) &&
        (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
      return true;
    }
    return false;
  }

  /**
   * What differs from one audio screen to the next: its playlist manager, the files, key, arrays,
   * title and row layout of its playlist. A screen of another number overrides these with its own.
   */
  protected Class<? extends android.app.Service> getPlaylistManagerClass() {
    return Audio358339_PlaylistManager.class;
  }

  protected String getPlaylistManagerPrefix() {
    return Audio358339_PlaylistManager.getActionPrefix();
  }

  protected Playlist getManagerPlaylist() {
    return Audio358339_PlaylistManager.getCurrentPlaylist();
  }

  protected void setManagerPlaylist(Playlist managerPlaylist) {
    Audio358339_PlaylistManager.setCurrentPlaylist(managerPlaylist);
  }

  protected PlaylistStatus getManagerStatus() {
    return Audio358339_PlaylistManager.getStatus(this);
  }

  protected boolean isManagerLoadingOrExpanding() {
    return Audio358339_PlaylistManager.isLoadingOrExpanding(this);
  }

  protected boolean isManagerExpanding() {
    return Audio358339_PlaylistManager.isExpanding(this);
  }

  protected boolean isManagerSavingOrExpanding() {
    return Audio358339_PlaylistManager.isSavingOrExpanding(this);
  }

  protected Intent createManagerLoadIntent(String filename) {
    return Audio358339_PlaylistManager.createLoadIntent(this, filename);
  }

  protected String getPlaylistFilename() {
    // The manager's file for this screen's playlist; load, save and the pending load intent all
    // use it.
    return "Audio358339_playlist.json";
  }

  protected String getCacheFilename() {
    // Prefetched by the cache service after it switches to its shared cache file.
    return "Audio358339_cache.dat";
  }

  protected String getPlaylistKey() {
    // The key given to every playlist this screen builds or expands.
    return "Audio358339/playlist_806925_731714_358339";
  }

  protected int getTrackFilesArray() {
    return R.array.Audio358339_track_files;
  }

  protected int getTrackTitlesArray() {
    return R.array.Audio358339_track_titles;
  }

  protected int getTrackDescriptionsArray() {
    return R.array.Audio358339_track_descriptions;
  }

  protected int getTrackTypesArray() {
    return R.array.Audio358339_track_types;
  }

  protected int getTitleResId() {
    return R.string.Audio358339_activity_title;
  }

  protected int getRowLayout() {
    return R.layout.audio_list_row_audio358339;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Shared by all instances; isParentReachable asks it with the fixed name material.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();
  private static boolean initialized = true;

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Lowercases the type name and appends _event, giving audio_event.
   */
  private static String getEventName() {
    String type = "Audio".toLowerCase();

    String event = type;
    event += "_event";
    return event;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String s = getString(getTitleResId());
    return s;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * When shown, the share item is pinned to the bar with its icon; otherwise it is removed. The
   * refresh item is kept only when needRefreshAction is set, and a spinner request made before the
   * menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionShown) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens, so a change
   * made through the indicator buttons shows up.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int subItemId = R.id.shuffle_mode_off;
        switch (getShuffleMode()) {
          case SHUFFLE: {
            subItemId = R.id.shuffle_mode_on;
            break;
          }

          case SEQUENTIAL: {
            subItemId = R.id.shuffle_mode_off;
            break;
          }
        }

        MenuItem selectedItem = subMenu.findItem(subItemId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int subItemId = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            subItemId = R.id.repeat_mode_off;
            break;
          }

          case ONE_TRACK: {
            subItemId = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS: {
            subItemId = R.id.repeat_mode_all;
            break;
          }
        }

        MenuItem selectedItem = subMenu.findItem(subItemId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.share: {
        String shareMessage = "";

        // The share text prefers the player's own now-playing text, with the URI of a remote
        // current item appended. Without a player track it falls back to the screen's current
        // item, and then to the text resolved from currentAppIcon. Example: now-playing text T and
        // remote URI U give listening_to(T), a space, then U.
        if ((audioService != null) && audioService.hasTrack()) {
          String otherTitle = audioService.getNowPlayingText();
          if ((otherTitle != null) && (otherTitle.length() > 0) && !otherTitle.equals(getString(R.string.no_track))) {
            shareMessage = getString(R.string.listening_to, otherTitle);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && item2.isRemote()) {
            if (shareMessage.length() > 0) {
              shareMessage += " ";
            }

            shareMessage += item2.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          shareMessage = getNowPlayingText(playlist.getCurrentItem());
        }

        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, StringResolver.resolve(this, currentAppIcon));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
        handled = true;
        break;
      }

      // Refresh saves the scroll position first, so the list returns to it after the expand result
      // arrives.
      case R.id.refresh: {
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      // Repeat choices are applied only when a playlist exists; otherwise the item passes on to
      // the base class.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
    }

    // Unhandled items go to the base class, whose answer is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }

    return true;
  }

  /**
   * The menu item id carries the row index and the group id carries the action, as added in
   * onCreateContextMenu: 6 info, 1 to 3 ring types, 4 share, 11 to 19 cache and playback actions.
   * A case that finishes returns true, and a known case that bails out breaks to the final return
   * true as well.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int selectedIndex = item.getItemId();
    if (selectedIndex != RecyclerView.NO_POSITION) {
      switch (item.getGroupId()) {
        case 6: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if (selectedItem != null) {
              selectedItem.type.isLive();
              pendingTrackItem = selectedItem;
              // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
              // pendingTrackItem.
              showDialog(3);
            }
          }
          break;
        }

        case 1: {
          // Each ring type first asks for write-settings access when it is missing, and then for
          // storage access. Both steps carry the group number and the row.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(1, selectedIndex);
            } else {
              requestWriteSettingsPermission(1, selectedIndex);
            }
            return true;
          }
          break;
        }

        case 2: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, selectedIndex);
            } else {
              requestWriteSettingsPermission(2, selectedIndex);
            }
            return true;
          }
          break;
        }

        case 3: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, selectedIndex);
            } else {
              requestWriteSettingsPermission(3, selectedIndex);
            }
            return true;
          }
          break;
        }

        case 4: {
          if (shareAllowed) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(selectedIndex);
              if (selectedItem != null) {
                String shareMessage = getNowPlayingText(selectedItem);

                if (shareMessage.length() == 0) {
                  shareMessage = getString(R.string.listening_to, StringResolver.resolve(this, currentAppIcon));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
        }

        case 11: {
          // download the track and play it once the download is done
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
              // Each PendingIntent gets its own request code from IdGenerator, so an earlier one
              // aimed at the same service is not reused in place of this one.
              int requestCode = IdGenerator.next();

              Playlist autoplayPlaylist = playlist;
              String autoplayTitle = selectedItem.title;

              Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", selectedIndex);
              playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

              if (autoplayPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", autoplayPlaylist.id);
              }

              playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                  getPlaylistManagerPrefix());
              if ((autoplayTitle != null) && !autoplayTitle.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", autoplayTitle);
              }

              // A manager load intent for this playlist's file travels inside the play intent as a
              // pending intent.
              Intent loadPlaylistIntent = createManagerLoadIntent(getPlaylistFilename());
              playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // With the cache service bound it is called directly; otherwise the same request
                // goes by intent and starts the service.
                if (audioCacheService != null) {
                  audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", selectedItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }

              // A null pending intent ends in an error toast, and the item still counts as
              // handled.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        }

        case 12: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
              // Queue-only download: the same direct-or-intent choice, with auto-play off.
              if (audioCacheService != null) {
                audioCacheService.downloadItem(selectedItem.uri);
                return true;
              }
              Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
              startService(intent);
              return true;
            }
          }
          break;
        }

        case 13: {
          // Cancel needs a bound cache service; there is no intent path for it.
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
              return true;
            }
          }
          break;
        }

        // Groups 14 and 15 both play the row.
        case 14:
        case 15: {
          playTrack(selectedIndex);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }

        case 16: {
          // Pause and stop act only when the player holds this playlist and the row is valid. Auto
          // start is cleared before the intent is sent.
          if ((audioService != null) && (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isValidIndex(selectedIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return true;
          }
          break;
        }

        case 17: {
          if ((audioService != null) && (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isValidIndex(selectedIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return true;
          }
          break;
        }

        case 18: {
          // Restart from zero. For the player's own playlist it seeks to 0 and also resets the
          // stored progress of that row's URI. In any other case, only the stored progress is
          // reset, and only when the cache service is bound.
          if ((audioService != null) && (playlist != null)) {
            boolean needNotify = false;

            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(selectedIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);
              }
              needNotify = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(selectedIndex), 0);
              needNotify = true;
            }

            if (needNotify) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        }

        case 19: {
          // Delete uses the bound cache service when it can, or a DELETE intent that starts it.
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if (selectedItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(selectedItem.uri);
                return true;
              }
              Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", selectedItem.uri);
              startService(intent);
              return true;
            }
          }
          break;
        }

        default: {
          return super.onContextItemSelected(item);
        }
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Takes the service object from the binder's reference. An empty player playlist is replaced by
   * the screen's. A copy of the same playlist replaces the screen's, so both share one object.
   * Auto-play that was waiting for the bind runs here.
   */
  private ServiceConnection playerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      playerBound = true;

      updateSeekBar();

      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist playlistFromService = audioService.getPlaylist();
        if ((playlistFromService == null) || (playlistFromService.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(playlistFromService)) {
          playlist = playlistFromService;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlistFromService);
          }
        }

        // autoPlayTrack takes priority over autoPlayPending, and whichever one is started is
        // cleared.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      playerBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // Switches the cache service to its shared file, then prefetches this screen's cache file.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.prefetch(getCacheFilename());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      cacheConnection = null;
    }
  };

  /**
   * Each tick applies blinkVisible and flips it, so the current time text blinks while paused.
   * Stopping does not restore visibility, which is why callers set the view VISIBLE after stop.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Runs once a second while the player plays, rescheduling itself on the seek bar. It ends on its
   * own once playback stops, or once the player or the seek bar is gone. A position of -1 is
   * written to the bar as it is and shown as 0:00.
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTimeText("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(seekBarUpdater, 1000);
      }
    }
  };

  /**
   * The seek bar is always looked up again, since onStop clears the field. It is enabled and
   * synced only for the player's own playlist: the max comes from the duration, the position and
   * both time texts are set, a once-a-second update runs while playing, and a listener seeks on
   * user drags. Otherwise the bar is disabled. Example: position -1 and duration -1 give progress
   * 0 and both texts 0:00.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // The title is taken from the player only while the title view is not cached, as after
        // onStop or playTrack clears it.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormatter.format(duration));
        } else {
          setTotalTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekBarUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A new listener is set on each call. Drags seek only while the player holds this playlist,
      // but the time text follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && (audioService != null)) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when it is asked for and the player
   * holds this playlist.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    showPause = showPause && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // Play gives the player the screen's playlist and its current index, or index 0 when there
        // is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Prev and next go to the player when it holds this playlist. Otherwise they only move the
      // screen's current index and redraw the rows.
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
    } else if (id == R.id.next) {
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
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between the two modes and shows a toast naming the new one.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
      // each step.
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
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId = R.string.ringtone;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }

      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }

    return getString(resId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 returns from the write-settings screen. If access is now granted and a
    // request is recorded, the storage step runs with it; otherwise the record is cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionRequest != -1) && (pendingPermissionExtra != -1)) {
          requestRingtonePermission(pendingPermissionRequest, pendingPermissionExtra);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 are the ring types, and a grant sets the sound for the recorded row. An
   * empty result array counts as a denial. The record is cleared afterwards in every case,
   * including unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingPermissionRequest = -1;
    pendingPermissionExtra = -1;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view and drops any request still waiting for the menu.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(getTitleResId());

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    // Inflating with NO_ID lets the inflated view keep the id from its own layout.
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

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

    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the list skip a relayout of itself when only the row contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingInfo = false;
    // On recreation the track info fields, the title, the spinner flags and the expandable flag
    // come back from the bundle. A restored pendingTrackItem marks a fetch that was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        showingInfo = true;
      }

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
    // AutoPlayTrack is read only on a fresh start, so a rotation does not play the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, expandable resources go through a load of the saved playlist, and
    // other resources become a playlist right here. While the manager is busy, its broadcast will
    // deliver the playlist, so only the flags and the spinner are set.
    if (!isManagerLoadingOrExpanding()) {
      playlistExpandable = Playlist.isExpandable(this,
          getTrackTypesArray(),
          getTrackFilesArray());
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: a fresh start with no dialog passes 86400000 ms, the same one day as
        // 24*60*60*1000 in onRestart; a restored info request passes 0.
        loadPlaylist((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = getPlaylistKey();
        Playlist.PlaylistExpander expander = builder.withResources(this,
            getTrackFilesArray(),
            getTrackTitlesArray(),
            getTrackDescriptionsArray(),
            getTrackTypesArray());

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            getTrackTypesArray(),
            getTrackFilesArray());
        needRefreshAction = playlistExpandable;
      }

      if (isManagerExpanding()) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Colours start from white text, which applyToolbarColors turns into the toolbar theme's
    // colours; onToolbarSwatchReady applies the swatch colour when it arrives.
    applyToolbarColors(Color.WHITE);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Dialog 2 shows track details in an inflated layout kept in trackInfoView for onPrepareDialog
   * and state saving; closing it with OK or cancel clears showingTrackInfo. Dialog 3 is an
   * indeterminate progress dialog. Cancelling it while a fetch runs cancels the fetch and removes
   * the dialog, so the next request builds it afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2: {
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

      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * For dialog 2, each field row (heading, line and text) is shown only for non-empty text and
   * hidden otherwise, and the title falls back to the no-title string.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (!showingTrackInfo || (trackInfoView == null)) {
        return;
      }

      TextView text;

      text = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (text != null) {
        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }

      String fieldText;

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      fieldText = trackInfoArtist;
      if ((fieldText != null) && (fieldText.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(fieldText);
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
      fieldText = trackInfoAlbum;
      if ((fieldText != null) && (fieldText.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(fieldText);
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
      fieldText = trackInfoYear;
      if ((fieldText != null) && (fieldText.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(fieldText);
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
      fieldText = trackInfoShoutcast;
      if ((fieldText != null) && (fieldText.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(fieldText);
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
      fieldText = trackInfoDescription;
      if ((fieldText != null) && (fieldText.length() > 0)) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(fieldText);
          descriptionText.setVisibility(View.VISIBLE);

          // The saved scroll offset is posted so that it is applied after layout, when the content
          // has a height to scroll within.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
    } else if (id == 3) {
      // With nothing pending, the dialog is removed on a later message rather than during its own
      // preparation.
      if (pendingTrackItem == null) {
        if (handler != null) {
          handler.post(createNoItemRunnable());
        }
        return;
      }

      final AudioItem item = pendingTrackItem;

      // Live streams fetch their status unless this URI last gave none, in which case the dialog
      // opens without it. Other items read file tags either from an asset descriptor or from the
      // remote URI.
      if (item.type.isLive()) {
        if (hasNewHtml(item.uri)) {
          pendingTrackItem = item;
          MetadataFetchTask.ResultListener listener = createStatusListener(item);
          MetadataFetchTask task = new MetadataFetchTask(listener);
          trackInfoTask = task;
          task.execute(item.uri);
        } else {
          showTrackInfo(item, StreamStatus.empty());
        }
      } else {
        pendingTrackItem = item;

        TrackInfoListener listener = createTagsListener(item);

        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(listener);
          trackInfoTask = task;

          try {
            String assetFileName = item.uri;
            String assetPath = assetFileName;
            // Asset paths are taken relative to the playlist folder when it is non-empty. Example:
            // folder a and file b.mp3 open a/b.mp3.
            String folder = playlist != null ? playlist.folder : null;
            if ((folder != null) && !"".equals(folder)) {
              assetPath = folder + "/" + assetFileName;
            }

            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            task.execute(afd);
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(createAssetFailedRunnable(item));
            }
          }
        } else {
          RemoteInfoTask task = new RemoteInfoTask(listener);
          trackInfoTask = task;
          task.execute(item.uri);
        }
      }
    }
  }

  /** The live stream's status listener for dialog 3; rebuilt screens create their own. */
  protected MetadataFetchTask.ResultListener createStatusListener(final AudioItem item) {
    return new MetadataFetchTask.ResultListener() {
      @Override
      public void onError(String message, int code) {
      }

      @Override
      public void onResult(StreamStatus info) {
        // The identity check against StreamStatus.empty() treats that shared value as no result. A
        // real result clears lastBadHtml, while no result records the URI so the next request
        // skips the fetch.
        if ((info != null) && (info != StreamStatus.empty())) {
          lastBadHtml = null;
          showTrackInfo(item, info);
        } else {
          lastBadHtml = item.uri;
          showTrackInfo(item, StreamStatus.empty());
        }
      }
    };
  }

  /**
   * The file-tags listener for asset and remote tracks. Here the dialog shows the item's own texts
   * with the retrieved artist, album and year.
   */
  protected TrackInfoListener createTagsListener(final AudioItem item) {
    return new TrackInfoListener() {
      @Override
      public void onTrackInfo(TrackInfo info) {
        // Each result is handed to a new loaded-listener bound to this screen and item.
        new Audio358339TrackInfoLoadedListener(Audio358339.this, item).onTrackInfo(info);
      }
    };
  }

  /** Posted when the asset cannot be opened. */
  protected Runnable createAssetFailedRunnable(AudioItem item) {
    return new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
      }
    };
  }

  /** Posted when dialog 3 opens with no item pending. */
  protected Runnable createNoItemRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
      }
    };
  }

  /**
   * Clears the fetch state at once. Then, on the main thread, it replaces the progress dialog with
   * dialog 2, filled from the item and, for a real stream status, from its song title and listener
   * lines. Artist, album and year are blanked in both cases.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          if ((info != null) && (info != StreamStatus.empty())) {
            String lineSep = System.getProperty("line.separator");

            // Example: item title Radio and song title S give Radio, two line separators, then S;
            // an empty song title leaves just Radio.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                (item.title + lineSep + lineSep + info.getSongTitle()) : item.title;
            String curFmt = getString(info.online == 0 ?
                R.string.metadata_status_offline :
                R.string.metadata_status_online);
            trackInfoShoutcast = curFmt + lineSep +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The player is bound once per start, using the START action.
    if (!playerBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
      bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start without a flag, and onStop unbinds it every time.
    bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // audioService may still hold the player from the previous start, so the controls are synced
    // before the new bind answers.
    updateSeekBar();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and track are saved on every pause.
    savePlaylistState();

    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Stores what onCreate reads back. When dialog 2 is showing, its scroll offset is read live from
   * the view.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !isManagerSavingOrExpanding()) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds whenever a bind was requested, even if it has not connected yet.
    if (playerBound || bindRequested) {
      unbindService(playerServiceConnection);

      playerBound = false;
      bindRequested = false;
    }
    unbindService(cacheServiceConnection);
    audioCacheBound = false;

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // onServiceConnected starts it again after the next bind if the player is still paused.
    if (progressBlinker != null) {
      progressBlinker.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }

    // The cached title view and seek bar are cleared, so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running fetch and drops the player reference before the base class finishes.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause resets it.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable playlist, the manager's status picks the follow-up: EXPANDED expands
    // again, and SAVED reloads with a one-day limit of 24*60*60*1000 = 86400000 ms.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = getManagerStatus();
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int primaryTextColor) {
    // An rgb of -1 leaves the controls background unchanged; the text colours are applied either
    // way.
    if (rgb != -1) {
      toolbarColor = rgb;

      LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(primaryTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onItemClick(int selectedIndex) {
    // Negative indexes, including RecyclerView.NO_POSITION, are ignored.
    if (selectedIndex < 0) {
      return;
    }

    playTrack(selectedIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int trackIndex) {
    // The track is marked current in the screen's playlist first. Nothing is sent when the adapter
    // has no such row, or when no player has been bound yet, though the index has already moved.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // The title view is cleared so that updateSeekBar looks it up again and takes the player's
      // now-playing text.
      trackTitleView = null;

      // If the player is no longer bound, the play intent itself is used to bind again, and
      // updateSeekBar then runs from onServiceConnected.
      if (!playerBound) {
        bindRequested = true;
        bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int selectedIndex) {
    // Builds the row menu, with the action as group id and the row index as item id, which
    // onContextItemSelected decodes. An invalid row gets no entries, and the ringtone entry also
    // needs cell service.
    if ((playlist == null) || !playlist.isValidIndex(selectedIndex)) {
      return;
    }

    AudioItem selectedItem = playlist.getItem(selectedIndex);
    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneAllowed && hasCellService()) {
      menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
    }
  }
}
