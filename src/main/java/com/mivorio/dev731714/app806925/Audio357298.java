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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the play, pause, previous, next, shuffle and repeat buttons
 * wired in onCreate, and as the row click and context menu listener handed to PlaylistAdapter in
 * refreshAdapter.
 */
public class Audio357298 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by all instances of this activity; isParentReachable delegates to it with the
   * "material" argument.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last toolbar background from onToolbarSwatchReady, which also paints it behind the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * the bundle, restored in onCreate, and compared with the no_track string to decide whether a
   * stopped player should blank the title.
   */
  private String statusText;
  /**
   * Playback service taken from the binder; null until onServiceConnected and again after
   * onDestroy, so uses check it first or sit behind isPlayingCurrentPlaylist, which checks it too.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set while the cache service is connected; cleared on disconnect and in onStop.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private Audio357298.CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog, inflated once when dialog 2 is created and refilled by
   * onPrepareDialog each time it is shown; onSaveInstanceState reads the description scroll
   * position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info description, saved while the dialog is up and reapplied after
   * layout in onPrepareDialog; showTrackInfo resets it to 0 for a newly fetched item.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track info dialog, set by fillTrackInfo and saved and restored through the
   * bundle, so a recreated dialog shows the same content without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; set before dialog 3 is shown and cleared by showTrackInfo,
   * by a failed asset open, by cancelling the progress dialog or in onDestroy. It is saved as a
   * parcelable so a restored progress dialog can start the fetch again in onPrepareDialog.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Fetch currently running for the track info dialog; cancelled when the progress dialog is
   * cancelled or the activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata fetch reported an error; isNewHtml compares against
   * it, so a second request for that stream shows the dialog without stream status instead of
   * fetching again. Volatile so a write made on another thread is seen by the next read.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track resources go through the playlist manager instead of being built in place;
   * it picks the path taken in onCreate, onRestart and onStop and survives recreation in the
   * bundle.
   */
  private boolean playlistExpandable;
  /**
   * When set, onServiceConnected or refreshAdapter starts row 0 and clears it; onCreate sets it
   * false.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Set when the framework asks for a retained instance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item from the options menu; null before the menu exists or when the refresh
   * action is removed, and in that case spinner requests are deferred through
   * startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and it
   * is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh action in the options menu; set together with playlistExpandable in
   * onCreate.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; cleared by its OK button or by
   * cancel, and onPrepareDialog fills the dialog only while it holds.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnection cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id given to StringResolver for share text when no item text is available; it
   * is never reassigned in this class.
   */
  int fallbackNameId = -1;
  /**
   * Action type 1 to 3 and row position waiting for a permission answer; both go back to -1 when
   * the flow ends, and onActivityResult resumes the action only when both are set.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences on each start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for active and inactive controls; applyToolbarTheme recomputes both, and keeps the
   * previous highlight only when no color is supplied and the toolbar theme attribute is missing.
   */
  private int highlightColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound follows the connection callbacks, while bindRequested is set before bindService
   * so onStart does not bind again while a connection is pending; onStop unbinds when either is
   * set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Gate which sound and share entries the row context menu offers and which of those choices are
   * acted on; this class never changes them after initialisation.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the blinking time label; flipped on each blinker tick.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int initialRotationIndex = -1;
  /**
   * Row from the launching intent's AutoPlayTrack extra, or -1; whichever of onServiceConnected or
   * refreshAdapter first runs with both a playlist and a service consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Bind callbacks for the playback service: on connect they adopt or hand over the playlist,
   * start any pending autoplay row, and sync the seek bar, blinking and mode icons.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose serviceRef holds the AudioService instance; any
      // other binder fails the cast.
      Audio357298.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio357298.this.serviceBound = true;
      // Redraws the seek bar, times and buttons now that the service can be queried.
      Audio357298.this.updateSeekBar();
      // A service already paused when the activity binds starts the time label blinking right
      // away.
      if (Audio357298.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio357298.this.startBlinking();
      }
      // Three cases: the service has the same non-empty list, which the activity adopts so its
      // rows follow the service's copy; the service has no list or an empty one, which then
      // receives the activity's list; or the service has a different list, which is left alone.
      if (Audio357298.this.playlist != null && Audio357298.this.audioService != null) {
        Playlist servicePlaylist = Audio357298.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio357298.this.playlist.isSameAs(servicePlaylist)) {
            Audio357298.this.playlist = servicePlaylist;
            Audio357298.this.audioService.startIndex = 0;
            Audio357298.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio357298.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio357298.this.audioService.setPlaylist(Audio357298.this.playlist);
          Audio357298.this.audioService.startIndex = 0;
          Audio357298.this.audioService.setAutoStart(false);
        }
        // A launch row takes precedence over a refresh request and clears both. For example,
        // AutoPlayTrack 3 plays row 3 and leaves autoPlayTrack at -1 and needsPlaylistRefresh
        // false.
        if (Audio357298.this.autoPlayTrack >= 0) {
          Audio357298.this.playTrackAt(Audio357298.this.autoPlayTrack);
          Audio357298.this.autoPlayTrack = -1;
          Audio357298.this.needsPlaylistRefresh = false;
        } else if (Audio357298.this.needsPlaylistRefresh) {
          Audio357298.this.playTrackAt(0);
          Audio357298.this.needsPlaylistRefresh = false;
        }
      }
      Audio357298.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      Audio357298.this.serviceBound = false;
    }
  };
  /**
   * Bind callbacks for the cache service; losing the service also clears cacheSession.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio357298.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio357298.this.cacheBound = true;
      // Selects the named data files on the cache service as soon as it is bound.
      Audio357298.this.audioCacheService.switchTo("audio_cache.dat");
      Audio357298.this.audioCacheService.prefetch("Audio357298_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio357298.this.cacheBound = false;
      Audio357298.this.cacheSession = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The time label is looked up lazily, so ticks before it has been found do nothing.
      if (Audio357298.this.currentTimeView != null) {
        if (Audio357298.this.blinkVisible) {
          Audio357298.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio357298.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Alternates on each tick: starting from false, the first tick hides the label and the
        // second shows it again.
        Audio357298.this.blinkVisible = !Audio357298.this.blinkVisible;
      }
    }
  });
  /**
   * Self-rescheduling progress update posted on the seek bar: each run reads the service position
   * and posts itself again 1000 ms later only while the service reports playing, so pausing ends
   * the chain after one more run.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public final void run() {
      if (Audio357298.this.audioService != null) {
        if (Audio357298.this.seekBar != null) {
          int position = Audio357298.this.audioService.getPosition();
          // A position of -1 means none is known; the label then shows 0:00.
          if (position != -1) {
            Audio357298.this.seekBar.setProgress(position);
            Audio357298.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio357298.this.seekBar.setProgress(position);
            Audio357298.this.setCurrentTime("0:00");
          }
          if (Audio357298.this.audioService.isPlaying()) {
            Audio357298.this.seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text for an item: the title, then artist, album and year in parentheses when
   * present, then the URL. For example, title Song, artist A, year 1999 and no album give Song (A,
   * 1999), followed by a space and the URL if there is one. With no title, the URL alone is used.
   * A non-empty result goes through the listening_to string; an empty one is returned as it is.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of artist, album or year is non-empty, so a
        // bare title stays as it is.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Only remote items get the uri appended; a local item yields the decorated title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title the uri is used whether or not the item is remote; a null or empty uri
        // leaves the text empty, so the method returns an empty string.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
   * The type and row are recorded first so a permission answer can resume the request; when the
   * permission is missing it either explains through a confirm dialog or asks directly, using the
   * type as request code so onRequestPermissionsResult can map it back. When already granted it
   * starts the service at once and clears the pending values.
   */
  private void applySetAudioAction(int type, int trackIndex) {
    this.pendingPermissionType = type;
    this.pendingTrackIndex = trackIndex;
    // Any result other than 0 (PERMISSION_GRANTED) means the permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // -2 is the Cancel button and -1 the OK button, since showConfirmDialog passes
                // this one listener to both.
                switch (which) {
                  case -2:
                    Audio357298.this.pendingPermissionType = -1;
                    Audio357298.this.pendingTrackIndex = -1;
                    return;
                  case -1:
                    ActivityCompat.requestPermissions(Audio357298.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        Audio357298.this.pendingPermissionType);
                    return;
                  default:
                    Audio357298.this.pendingPermissionType = -1;
                    Audio357298.this.pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio357298.this.pendingPermissionType = -1;
                Audio357298.this.pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }
    // Context menu types map to getTypeLabel codes: 1 stays 1 (ringtone), 2 stays 2 (notification
    // sound) and 3 becomes 4 (alarm sound); any other type starts nothing.
    switch (type) {
      case 1:
        startSetRingtone(trackIndex, 1);
        break;
      case 2:
        startSetRingtone(trackIndex, 2);
        break;
      case 3:
        startSetRingtone(trackIndex, 4);
        break;
      default:
        break;
    }
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
   * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PlaylistManagerReceiver expands the resources on the latter.
   */
  private void loadPlaylistService(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.action.LOAD", null,
        this, Audio357298_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357298_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * info is compared by identity with StreamStatus.empty(). That instance means no metadata, leaving
   * only the item title and an empty stream block.
   */
  private void fillTrackInfo(AudioItem item, StreamStatus info) {
    String shoutcast;
    if (info != null && info != StreamStatus.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty song title is appended after a blank line, for example the item title, two
      // line separators, then the song title; an empty one leaves just the item title.
      this.trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Builds five lines, online or offline status, current and unique listeners, peak listeners,
      // maximum listeners and bitrate, joined by the platform line separator with none after the
      // last.
      shoutcast = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Stream status carries no artist, album or year, so those are blanked and their dialog
    // sections stay hidden; the description comes from the item in both branches.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Receives a fetched or empty stream status. It clears the task and pending item at once, so
   * saved state no longer asks for a refetch, then posts the dialog swap to the handler: remove
   * the progress dialog, fill the fields, reset the scroll and show the info dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio357298.this.removeDialog(3);
          Audio357298.this.fillTrackInfo(item, info);
          Audio357298.this.trackInfoScrollY = 0;
          Audio357298.this.showingTrackInfo = true;
          Audio357298.this.showDialog(2);
          Audio357298.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sequential mode shows the shuffle icon in the inactive tint; shuffle keeps the current icon
   * with the highlight tint; any other value falls back to the inactive look.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = highlightColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist, reshuffling it when turning shuffle on, then to
   * the service's playlist. The service copy is reshuffled only when its order differs from the
   * activity's, so a copy already in the new order is not shuffled again. The icon is then
   * redrawn, the mode name is stored under PLAYLIST_MODE, and a non-empty message is shown as a
   * toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon highlighted, and
   * ALL_TRACKS the plain icon highlighted; in these three cases the final SRC_IN filter sets the
   * tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = highlightColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = highlightColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to the activity's playlist, redraws the icon, stores the
   * mode name under REPEAT_MODE, and shows a non-empty message as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; dismissing the
   * dialog without a button goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * When both buttons exist exactly one is visible: pause only when playing is true and the
   * service holds this activity's playlist, play otherwise. 8 is GONE and 0 is VISIBLE.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }

  /**
   * Resolves a cache file name to a path through the cache service and checks it on disk; false
   * when the service is not bound or the name is null or empty.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * True for a non-null uri that differs from the last one whose metadata fetch failed; null gives
   * false, so a live item with no uri skips the fetch.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used when canWriteSettings is false. It records the pending action, asks for confirmation, and
   * on OK opens the system write-settings screen for this package with request code 50;
   * onActivityResult checks the grant again and resumes applySetAudioAction with the stored
   * values.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    this.pendingPermissionType = type;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case -2:
                Audio357298.this.pendingPermissionType = -1;
                Audio357298.this.pendingTrackIndex = -1;
                return;
              case -1: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                Audio357298.this.startActivityForResult(intent, 50);
                return;
              }
              default:
                Audio357298.this.pendingPermissionType = -1;
                Audio357298.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio357298.this.pendingPermissionType = -1;
            Audio357298.this.pendingTrackIndex = -1;
          }
        });
  }

  // Hands a freshly loaded playlist to the service, keeping the track the service is on.
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.checkState();
        // When the service list equals the activity's current one, the loaded list goes over
        // without index mapping. Otherwise it must describe the same list as the service's, or the
        // method returns and the service keeps what it has.
        if (!current.isEqualTo((Object) playlist)) {
          if (!current.isSameAs(loaded)) {
            return;
          }
          // The service's own index is kept if its item there still matches the service's current
          // item; otherwise the current item is looked up in the loaded list, first as an item and
          // then by uri. For example, a current track whose uri now sits at row 2 of the loaded
          // list makes row 2 current.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the loaded list, leaves the loaded list's current index
          // untouched.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playbackState = audioService.getState();
      }
      // Also reached when the service had no list, which then simply receives the loaded one.
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reuses a single Toast, so a new message replaces the text of the one already created instead
   * of building another; 0 is LENGTH_SHORT.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Tints the music controls. A color of -1 means none was supplied, so the highlight comes from
   * the primary text color of the toolbar theme, or stays as it was when the theme attribute is
   * missing. The inactive tint is the theme's secondary text color, with the highlight as fallback
   * argument, and is used for the shuffle and repeat icons; the other controls get the highlight.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.highlightColor = color;
      }
    } else {
      this.highlightColor = color;
    }
    inactiveColor = this.highlightColor;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.highlightColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.highlightColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.highlightColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.highlightColor);
    }
  }

  /**
   * Checks that external storage is mounted, a playlist exists, the row is valid, the track is not
   * a live stream and, for a ringtone (type 1), that the device has a phone radio; each failure
   * shows a long toast. Otherwise it sends the item, the playlist folder and the type to
   * SetRingtoneService, which reports through RINGTONE_SET or ERROR broadcasts.
   */
  private void startSetRingtone(int trackIndex, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), 1).show();
            return;
          }
          if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 1).show();
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Makes the row current and, when the adapter has an item there and the service reference
   * exists, hands the playlist to the service and sends its play action with the row index.
   * Dropping trackTitleView makes updateSeekBar set the title again. When not bound it binds, and
   * onServiceConnected updates the seek bar; otherwise the bar is updated at once.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, 1);
        return;
      }
      updateSeekBar();
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the service codes 1, 2 and 4 to their label strings and throws for anything else, so
   * callers must pass the mapped code, not context menu type 3.
   */
  private String getTypeLabel(int type) {
    int labelId;
    switch (type) {
      case 1:
        labelId = R.string.ringtone;
        break;
      case 2:
        labelId = R.string.notification_sound;
        break;
      case 4:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelId);
  }

  /**
   * Stores the text in statusText even when no title view exists, so it is saved and restored with
   * the activity.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays. It first
   * stores a fresh descriptor with the playlist key, the saved shuffle and repeat modes and this
   * class name as the manager's current playlist, then requests expansion with saving afterwards,
   * and starts the refresh spinner. A PLAYLIST_EXPANDED broadcast, or an ERROR carrying
   * ERROR_EXPANDING, stops the spinner in PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio357298_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio357298/playlist_806925_731714_357298";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio357298_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio357298_track_files);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio357298_track_titles);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio357298_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio357298_track_types);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357298_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use, with this activity as both row click and context menu
   * listener, or swaps in the current playlist; then scrolls to the row saved by
   * savePlaybackState, defaulting to 0. With a playlist and a service present it also consumes a
   * pending autoplay row or refresh request.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357298));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // A stopped service plays the track, while a paused one switches only when it holds
        // another list. A playing service is not interrupted.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no autoplay row, only a refresh request plays, starting row 0 when the service is
        // playing or is paused on another list.
        if (!needsPlaylistRefresh) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isPlaying() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      needsPlaylistRefresh = false;
    }
  }

  /**
   * Named file holding shuffle and repeat modes, separate from the activity's own preferences that
   * hold scroll position and current track.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
  }

  /**
   * Reads the stored mode name, defaulting to OFF when absent; Enum.valueOf throws for a stored
   * name that matches no mode. The playlist and then the service are consulted only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode mode;
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same pattern as loadRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode mode;
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(
          preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's playback state name and current index when a playlist exists; refreshAdapter reads
   * the row back on the next display.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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
  }

  /**
   * True when the service holds this activity's list by Playlist.isSameAs; most display updates
   * and the playback broadcast receiver act only when this holds.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The blinker may have left the label hidden, so stopping it also makes the label visible again
   * (0 is VISIBLE).
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(0);
    }
  }

  /**
   * Below API 23 no write-settings grant exists, so this returns true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * False only when a TelephonyManager exists and reports phone type 0 (PHONE_TYPE_NONE); a
   * missing manager counts as having a phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh item's action view if the menu exists; otherwise it records the request so
   * onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshSpinner() {
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Collapses the action view and drops any deferred request, so a menu created later does not
   * start spinning.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the seek bar from the service. The bar is enabled only when the service holds this
   * activity's list; then its maximum is the duration, the title is set only if the title view
   * reference was dropped, elapsed and total times show with -1 read as 0:00, the progress ticker
   * starts while playing, a seek listener is installed and the buttons are updated. Otherwise the
   * bar is disabled.
   */
  private void updateSeekBar() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          this.seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1) {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(progressTicker, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
    }
  }

  /**
   * Publishes the current playlist through the manager's static slot and asks it to save to the
   * JSON file; the PLAYLIST_SAVED broadcast that follows needs no handling here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.action.SAVE", null,
        this, Audio357298_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357298_playlist.json");
    Audio357298_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(loadShuffleMode());
    updateRepeatIndicator(loadRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio357298_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. With the grant now present the
   * stored action is resumed, and it may still ask for storage permission; without it the pending
   * values are dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          applySetAudioAction(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the activity's list to the service and plays its current row, or row 0 with no
   * playlist; pause and stop forward to the service. Previous and next go through the service when
   * it holds this list, and otherwise only move the activity's own current row and redraw the
   * rows. Shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
   * to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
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
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      } else if (id == R.id.indicator_shuffle) {
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        switch (loadRepeatMode()) {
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

  /**
   * Dispatches on the group id set when the menu was built, with the item id as row. Groups 1 to 3
   * set sounds, 4 shares, 11 to 19 drive playback and caching for the row, and 6 opens track info.
   * An item id of -1 or an unknown group goes to the superclass; the known groups return true even
   * when nothing was done.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        switch (groupId) {
          // Each sound group acts only while its allow flag is set; with canWriteSettings false
          // the grant is requested first, and onActivityResult resumes the action.
          case 1:
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                applySetAudioAction(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                applySetAudioAction(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                applySetAudioAction(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          // Share builds the text with describeItem and starts an ACTION_SEND with plain text; a
          // missing item or playlist shows a long toast instead.
          case 4:
            if (shareAllowed) {
              if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                  String text = describeItem(selected);
                  // An empty description falls back to the listening_to string around the resolved
                  // fallback name.
                  String shareText = text.length() == 0
                      ? getString(R.string.listening_to, StringResolver.resolve(this, fallbackNameId)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          // Download then play, for cacheable tracks that are not live. The play intent carries
          // the row, playlist id, manager action prefix, an optional title and a PendingIntent
          // that reloads the saved playlist, and is itself wrapped in a PendingIntent sent with
          // the download request. Each PendingIntent gets its own request code from IdGenerator so
          // it is not matched with an earlier one.
          case 11:
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                int requestCode = IdGenerator.next();
                Playlist current = playlist;
                String title = selected.title;
                Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this,
                    AudioService.class);
                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                if (current != null) {
                  playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", current.id);
                }
                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio357298_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                }
                Intent loadIntent = Audio357298_PlaylistManager.createLoadIntent(this, "Audio357298_playlist.json");
                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null) {
                  // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
                  // with AUTOPLAY set and the same PendingIntent starts the cache service.
                  if (audioCacheService != null) {
                    audioCacheService.download(selected.uri, false, true, service);
                  } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                return true;
              }
            }
            break;
          // Download only, for cacheable tracks that are not live, either directly or through a
          // DOWNLOAD intent with AUTOPLAY false.
          case 12:
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
                if (audioCacheService != null) {
                  audioCacheService.downloadItem(selected.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break;
          // Cancelling needs a bound cache service; without one nothing happens and true is still
          // returned.
          case 13:
            if (playlist != null && audioCacheService != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null) {
                audioCacheService.cancelDownload(selected.uri);
                return true;
              }
            }
            break;
          // Both groups simply play the row.
          case 14:
          case 15:
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          // Pause and stop act only when the row is the current track of the service and the
          // service holds this activity's list.
          case 16:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break;
          case 17:
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break;
          // Rewind: for the service's current row the player seeks to 0 and the stored cache
          // progress is reset; for any other row only the stored progress is reset, which needs
          // the cache service. Rows are redrawn when anything changed.
          case 18:
            if (audioService != null && playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                }
                changed = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                changed = true;
              }
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          // Deletes the row's cached file, directly or through a DELETE intent when the cache
          // service is not bound.
          case 19:
            if (playlist != null) {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(selected.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        // Group 6: track info
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          selected.type.isLive();
          // Dialog 3 starts the fetch in onPrepareDialog from this pending item.
          pendingTrackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the music controls, wires the buttons, sets up the list, restores track info and menu
   * state from the bundle, reads the autoplay row from the launching intent, then obtains the
   * playlist: expandable resources are loaded through the playlist manager, others are built in
   * place and shown. If the manager is already loading, no request is sent and its broadcast is
   * awaited, with the spinner restarted when it is expanding.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio357298_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the list that adapter changes do not alter its own size, so it can skip a
    // full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    if (bundle != null) {
      // Track info counts as being restored when the dialog was showing or a fetch was pending;
      // either case loads the saved playlist with a max age of 0 instead of 86400000 ms (24
      // hours).
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    needsPlaylistRefresh = false;
    if (!Audio357298_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357298_track_types,
          R.array.Audio357298_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio357298/playlist_806925_731714_357298";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio357298_track_files,
            R.array.Audio357298_track_titles,
            R.array.Audio357298_track_descriptions,
            R.array.Audio357298_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    } else {
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357298_track_types,
            R.array.Audio357298_track_files);
      }
      if (Audio357298_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      initialRotationIndex = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarTheme take colors from the toolbar theme until a swatch arrives.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 is the track info view, created once and refilled by onPrepareDialog; its OK and
   * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
   * stops a running fetch and removes the dialog, so the next request builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                Audio357298.this.showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio357298.this.showingTrackInfo = false;
              }
            }).create();
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (Audio357298.this.trackInfoTask != null) {
              Audio357298.this.trackInfoTask.cancel(true);
              Audio357298.this.trackInfoTask = null;
              Audio357298.this.pendingTrackInfoItem = null;
              Audio357298.this.removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) while shareMenuVisible
   * holds, and removed otherwise. The refresh item stays only when needRefreshAction is set, and a
   * spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any track info fetch, forgets the pending item and drops the service reference before
   * the superclass tears down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll and track, then expands the playlist again. The repeat items need a
   * playlist. Share prefers the service's now playing text, skipping the no_track placeholder, and
   * appends the uri of a remote current item; with no service track it describes the playlist's
   * current row. The shuffle items report unhandled, so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // For a remote stream titled Jazz the text becomes listening_to formatted with Jazz,
          // then a space and the stream uri.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeItem(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, StringResolver.resolve(this, fallbackNameId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Persists scroll position and current track whenever the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For dialog 2, each section (artist, album, year, stream status, description) shows its
   * heading, divider and text only when the text is non-empty, and the title falls back to
   * track_has_no_title. For dialog 3 it starts the fetch for the pending item; with none, the
   * dialog is removed on a later handler turn, after this call returns.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved scroll offset is applied after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio357298.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
        return;
      }
    } else if (id == 3) {
      final AudioItem selected = this.pendingTrackInfoItem;
      if (selected != null) {
        // Live streams get stream status metadata unless a fetch for that uri failed before, in
        // which case the dialog shows without status. Other items have their tags read, from the
        // asset file when bundled and from the uri otherwise.
        if (selected.type.isLive()) {
          if (isNewHtml(selected.uri)) {
            this.pendingTrackInfoItem = selected;
            MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
              @Override
              public void onResult(StreamStatus info) {
                Audio357298.this.showTrackInfo(selected, info);
              }

              @Override
              public void onError(String message, int code) {
                // Remembering the failing uri makes the next request for it skip the fetch.
                Audio357298.this.lastBadHtml = selected.uri;
              }
            };
            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{selected.uri});
            return;
          }
          showTrackInfo(selected, StreamStatus.empty());
          return;
        }
        this.pendingTrackInfoItem = selected;
        TrackInfoListener callback = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            // Tags carry no stream status: their artist, album and year join the item's texts.
            new Audio357298TrackInfoLoadedListener(Audio357298.this, selected).onTrackInfo(info);
          }
        };
        if (selected.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String url = selected.uri;
            String folder = playlist.folder;
            // An asset path is prefixed by the playlist folder when one is set: folder music and
            // uri a.mp3 give music/a.mp3, while a null or empty folder leaves a.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio357298.this.removeDialog(3);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{selected.uri});
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio357298.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes; repeat falls back to the off entry for
   * any mode other than ONE_TRACK and ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        switch (loadRepeatMode()) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the action types from applySetAudioAction; a first result of 0
   * (PERMISSION_GRANTED) starts the matching sound, with type 3 mapped to 4. The pending values
   * are cleared afterwards whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          startSetRingtone(this.pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          startSetRingtone(this.pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          startSetRingtone(this.pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, refreshes ads and reacts to the manager's stored status: EXPANDED
   * runs an expansion again and SAVED reloads the saved file with a 24 hour max age; other
   * statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio357298_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistService(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info fields and flags. The description scroll offset is read from the dialog
   * only while it is showing; otherwise none is stored and onCreate falls back to 0. The keys must
   * match those read in onCreate, including LastBad7Html.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service once, guarded by bindRequested, binds the cache service, registers
   * the playback, ringtone and playlist receivers with the local broadcast manager when not
   * already registered, and refreshes the seek bar; onStop undoes each of these.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, 1);
    }
    bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters the receivers registered in onStart. It also
   * stops blinking with the label left visible, forgets cached views so the next start looks them
   * up again, and stops the refresh spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio357298_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // The cache service is bound on every start, so it is unbound here without a check.
    unbindService(cacheConnection);
    cacheBound = false;
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(0);
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * A background of -1 keeps the current controls background; the foreground goes straight to
   * applyToolbarTheme, where -1 means take colors from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles playlist manager results. A loaded or expanded playlist replaces the activity's, takes
   * the stored shuffle and repeat modes, is synced to the service, shown, and handed to the
   * service when allowed; a loaded one is also saved again. A failed load starts an expansion, and
   * an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided before the activity's playlist is replaced, so it compares against the old list:
        // the service is updated only when it is bound and has no list or the same one. This also
        // keeps audioService non-null wherever updateService is true.
        if (Audio357298.this.audioService == null
            || Audio357298.this.audioService.getPlaylist() != null
            && !Audio357298.this.audioService.getPlaylist().isSameAs(Audio357298.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio357298.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio357298.this.loadShuffleMode();
        Playlist loadedPlaylist = Audio357298_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio357298.this.playlist = loadedPlaylist;
          Audio357298.this.playlist.repeatMode = repeatMode;
          Audio357298.this.playlist.shuffleMode = shuffleMode;
          Audio357298.this.syncServicePlaylist(Audio357298.this.playlist);
          Audio357298.this.refreshAdapter();
          Audio357298.this.updateModeIndicators();
          Audio357298.this.savePlaylist();
          if (updateService) {
            Audio357298.this.audioService.setPlaylist(Audio357298.this.playlist);
            Audio357298.this.audioService.startIndex = 0;
          }
          Audio357298.this.updateSeekBar();
          // A service paused on this list restarts the blinking time label.
          if (Audio357298.this.audioService != null && Audio357298.this.isPlayingCurrentPlaylist()
              && Audio357298.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio357298.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        Audio357298.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio357298.this.audioService == null
            || Audio357298.this.audioService.getPlaylist() != null
            && !Audio357298.this.audioService.getPlaylist().isSameAs(Audio357298.this.playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio357298.this.loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio357298.this.loadShuffleMode();
        Playlist expandedPlaylist = Audio357298_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Audio357298.this.playlist = expandedPlaylist;
          Audio357298.this.playlist.repeatMode = repeatMode;
          Audio357298.this.playlist.shuffleMode = shuffleMode;
          Audio357298.this.syncServicePlaylist(Audio357298.this.playlist);
          Audio357298.this.refreshAdapter();
          Audio357298.this.updateModeIndicators();
          if (updateService) {
            Audio357298.this.audioService.setPlaylist(Audio357298.this.playlist);
            Audio357298.this.audioService.startIndex = 0;
          }
        }
        Audio357298.this.stopRefreshSpinner();
        return;
      }
      // PLAYLIST_SAVED needs no action; only an ERROR broadcast is inspected, and its status extra
      // must be a PlaylistStatus name.
      if (!"com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev731714.app806925.Audio357298.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio357298.this.stopRefreshSpinner();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives playback service broadcasts and ignores them all unless the service holds this
   * activity's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Audio357298.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        // The state extra must name an AudioService.PlaybackState. Preparing shows the new title,
        // the pause button and a zeroed bar; Stopped resets the bar and blanks a real title;
        // Playing redraws bar and times; Paused shows play and blinks the time. Rows are redrawn
        // afterwards.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (Audio357298.this.audioService != null) {
              Audio357298.this.setTrackTitle(Audio357298.this.audioService.getNowPlayingText());
            }
            Audio357298.this.updatePlayPauseButtons(true);
            Audio357298.this.stopBlinking();
            if (Audio357298.this.seekBar != null) {
              Audio357298.this.seekBar.setProgress(0);
            }
            Audio357298.this.setCurrentTime("0:00");
            break;
          case Stopped:
            Audio357298.this.resetSeekBar();
            Audio357298.this.updatePlayPauseButtons(false);
            Audio357298.this.stopBlinking();
            // The no_track placeholder is kept as it is; any other title is cleared.
            if (Audio357298.this.statusText != null
                && !Audio357298.this.statusText.equals(Audio357298.this.getString(R.string.no_track))) {
              Audio357298.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio357298.this.updateSeekBar();
            Audio357298.this.updatePlayPauseButtons(true);
            Audio357298.this.stopBlinking();
            break;
          case Paused:
            Audio357298.this.updatePlayPauseButtons(false);
            Audio357298.this.startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Audio357298.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio357298.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
          Audio357298.this.seekBar.setProgress(position);
          Audio357298.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A real text arriving while the service is stopped and a
        // real title is shown is blanked instead, so a late update after stop leaves an empty
        // title.
        if (text != null && text.length() != 0) {
          if (Audio357298.this.audioService != null
              && Audio357298.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio357298.this.statusText != null
              && !Audio357298.this.statusText.equals(Audio357298.this.getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = Audio357298.this.getString(R.string.no_track);
        }
        Audio357298.this.setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio357298.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of each playlist track in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity to work on; it must be set before execute, because the task reads its playlist and
     * both services.
     */
    Audio357298 activity;

    /**
     * Walks each playlist row until cancelled and updates cache records, returning whether any
     * record changed so onPostExecute knows to redraw the rows.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current = activity.playlist;
      boolean changed = false;
      if (current != null && activity.audioCacheService != null) {
        boolean autoCache = NetworkUtils.isCacheEnabled();
        boolean autoDownload = NetworkUtils.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingItem);
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cached = activity.audioCacheService.getItem(url);
                // A pinned record is unpinned unless auto caching is on and its file still exists.
                if (cached.pinned) {
                  if (!(autoCache && activity.cachedFileExists(cached.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoCache && activity.cachedFileExists(cached.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cached.state;
                // A queued record starts downloading when downloads are allowed and the track is
                // cacheable and not live; a record marked playing or streaming that is not the
                // service's current track in this list is set to STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLive()) {
                    activity.audioCacheService.downloadItem(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isPlayingTrack)) {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING, PLAYING or PAUSED from the service
              // state; a service that is neither playing nor paused leaves it unchanged.
              if (samePlaylist && isPlayingTrack) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a playback service only the pinned and downloaded reconciliation runs.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cached = activity.audioCacheService.getItem(url);
                if (cached.pinned) {
                  if (autoCache && activity.cachedFileExists(cached.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (autoCache && activity.cachedFileExists(cached.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only after an uncancelled run that changed something.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Only moves made by the user count: the time label follows the thumb, and the service seeks
   * only when it holds this activity's list.
   */
  private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    SeekBarListener() {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      if (fromUser && Audio357298.this.audioService != null) {
        if (Audio357298.this.isPlayingCurrentPlaylist()) {
          Audio357298.this.audioService.seekTo(progress);
        }
        Audio357298.this.setCurrentTime(TimeFormatter.format(progress));
      }
    }
  }
}
