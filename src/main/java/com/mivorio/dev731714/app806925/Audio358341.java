/*
 * Runs a screen that lists a fixed set of audio tracks and plays them through a bound
 * AudioService, while an AudioCacheService, bound alongside it, tracks downloaded copies. onCreate
 * either builds the playlist straight from resource arrays or asks the Audio358341_PlaylistManager
 * service to load or expand it, and PlaylistManagerReceiver later installs the result. onStart
 * binds both services and registers three local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them. The service connection and the receivers reconcile the activity's
 * playlist with the one the service already holds, so both share one object when they match.
 * Context-menu actions cover track info lookups, sharing and setting a track as ringtone,
 * notification or alarm sound behind permission prompts.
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
 * Acts as click listener for the transport buttons and as item and context-menu listener for the
 * playlist adapter, so one object receives taps from the controls and from the list rows.
 */
public class Audio358341
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabledByDefault = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static MivorioActivity.ParentChecker uiHelper = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set by cacheConnection on connect and cleared in onStop; cacheService itself stays set after
   * disconnect, so code that needs the service checks cacheService for null.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a background sync does not outlive the visible screen.
   */
  private CacheSyncTask activeTask;
  /**
   * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
   * onSaveInstanceState, which read the scroll position out of it.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text shown by the track info dialog; onSaveInstanceState writes
   * them and onCreate reads them back, so the dialog can be rebuilt with the same content after
   * the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up while progress dialog 3 is up; saved as a parcelable so a
   * recreated activity restarts the lookup in onPrepareDialog.
   */
  AudioItem pendingTrackItem;
  /**
   * Lookup task behind progress dialog 3; cancelling that dialog or destroying the activity
   * cancels it.
   */
  TrackInfoTask currentTask;
  /**
   * Uri of the last live stream whose metadata fetch reported an error; hasNewHtml compares
   * against it so the same stream is not fetched again, and it survives recreation under the
   * "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist must come from the playlist manager rather than straight from
   * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once both the playlist and the service are available; it is
   * reset after use by the connection callback or refreshPlaylistView.
   */
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item; null until the options menu exists or when the menu has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner should be showing but the menu item did not exist yet;
   * onCreateOptionsMenu applies it when the item appears.
   */
  private boolean refreshPending;
  /**
   * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
   * reset it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnection serviceHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to StringResolver.resolve to build the share text when no track text is available.
   */
  int fallbackIconId = -1;
  /**
   * Ringtone action waiting on a permission: pendingType holds the menu group (1 ringtone, 2
   * notification, 3 alarm) and pendingIndex the playlist row, both -1 when nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Start values for the tints; applyToolbarTheme replaces them with colours taken from the
   * toolbar theme or swatch.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and disconnect or onStop; serviceBindRequested
   * marks a bindService call already made, so onStart does not bind a second time while a
   * connection is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private boolean timeBlinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display captured in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Row to start playing once the playlist and service are ready, taken from the launch intent's
   * "AutoPlayTrack" extra; -1 means none.
   */
  private int autoPlayTrack = -1;
  /**
   * Binding to AudioService arrives here; besides storing the service it reconciles playlists and
   * performs any requested auto-play.
   */
  private ServiceConnection playlistConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object; it is read from the binder's
      // serviceRef holder.
      Audio358341.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio358341.this.serviceBound = true;
      // Refreshes the seek bar, times and play or pause buttons from the service's current state.
      Audio358341.this.updateSeekBar();
      // A service that is already paused makes the elapsed-time label blink straight away.
      if (Audio358341.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio358341.this.startBlinking();
      }
      // Both sides need a playlist before they can be compared or one handed to the other.
      if ((Audio358341.this.playlist != null) && (Audio358341.this.audioService != null))
      {
        Playlist servicePlaylist = Audio358341.this.audioService.getPlaylist();
        // An empty or missing service playlist falls to the else branch, which hands the
        // activity's own playlist to the service.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the service already holds the same playlist, the activity adopts the service's
          // object so track position and state are shared; for a different non-empty playlist
          // nothing is changed and the service keeps playing it.
          if (Audio358341.this.playlist.isSameAs(servicePlaylist))
          {
            Audio358341.this.playlist = servicePlaylist;
            // startIndex 0 and setAutoStart(false) are set whenever a playlist is handed over
            // here, so the service is left waiting for an explicit play command.
            Audio358341.this.audioService.startIndex = 0;
            Audio358341.this.audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio358341.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio358341.this.audioService.setPlaylist(Audio358341.this.playlist);
          Audio358341.this.audioService.startIndex = 0;
          Audio358341.this.audioService.setAutoStart(false);
        }
        // A specific row requested by the launch intent takes priority over the plain auto-play
        // flag, which starts row 0; both are cleared once used.
        if (Audio358341.this.autoPlayTrack >= 0)
        {
          Audio358341.this.playTrack(Audio358341.this.autoPlayTrack);
          Audio358341.this.autoPlayTrack = -1;
          Audio358341.this.autoPlayPending = false;
        }
        else if (Audio358341.this.autoPlayPending)
        {
          Audio358341.this.playTrack(0);
          Audio358341.this.autoPlayPending = false;
        }
      }
      // Shuffle and repeat icons are redrawn from the stored modes after each connection.
      Audio358341.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio358341.this.serviceBound = false;
    }
  };
  /**
   * Binding to the cache service; it is bound in every onStart and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio358341.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio358341.this.cacheServiceBound = true;
      // The service is told which data files to use, in this order, as soon as it connects.
      Audio358341.this.cacheService.switchTo("audio_cache.dat");
      Audio358341.this.cacheService.prefetch("Audio358341_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio358341.this.cacheServiceBound = false;
      // serviceHandle is dropped when the cache service goes away.
      Audio358341.this.serviceHandle = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio358341.this.currentTimeView != null)
      {
        int visibility;
        // Each tick flips timeBlinkOn, so the label alternates between visible (0) and invisible
        // (4): ticks with the flag true, false, true give visible, invisible, visible.
        if (Audio358341.this.timeBlinkOn) {
          visibility = 0;
        } else {
          visibility = 4;
        }
        Audio358341.this.currentTimeView.setVisibility(visibility);
        Audio358341.this.timeBlinkOn = !Audio358341.this.timeBlinkOn;
      }
    }
  });
  /**
   * Polls the service once a second for the playback position; it reposts itself only while
   * isPlaying() is true, so a pause or stop ends the loop until updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio358341.this.audioService != null) && (Audio358341.this.seekBar != null))
      {
        int position = Audio358341.this.audioService.getPosition();
        // getPosition returns -1 when there is no position; the bar then gets -1 and the label
        // reads "0:00" instead of a formatted time.
        if (position != -1)
        {
          Audio358341.this.seekBar.setProgress(position);
          Audio358341.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Audio358341.this.seekBar.setProgress(position);
          Audio358341.this.setCurrentTime("0:00");
        }
        if (Audio358341.this.audioService.isPlaying()) {
          Audio358341.this.seekBar.postDelayed(Audio358341.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for an item. The details go in parentheses, joined by ", ", in the order
   * artist, album, year. Title "Song", artist "A" and year "1999" give "Song (A, 1999)"; title
   * "Song" with only album "B" gives "Song (B)". A web link adds its uri after a space. An item
   * without a title falls back to its uri. The result is wrapped in R.string.listening_to, or is
   * empty when the text part is empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            // Album without artist: title "Song", album "B", year "1999" give "Song (B, 1999)".
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // With no title the uri stands in as the text; an item with neither title nor uri leaves
        // the text empty, which makes the method return "".
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // An empty text yields "" rather than a resource string with nothing in it, which callers use
    // to choose their own fallback.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }
  
  /**
   * Second step of the ringtone flow after WRITE_SETTINGS: it records the pending action, asks for
   * external storage write permission if missing, and otherwise sets the sound at once.
   */
  private void checkStoragePermissionAndSet(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    // A result other than 0 (granted) means the permission has still to be asked for.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // The rationale dialog shares one listener for both buttons: -1 (positive) requests the
        // permission using pendingType as the request code, and -2 (negative) or any other button
        // forgets the pending action.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case -2: 
              Audio358341.this.pendingType = -1;
              Audio358341.this.pendingIndex = -1;
              return;
            case -1: 
              ActivityCompat.requestPermissions(Audio358341.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio358341.this.pendingType);
              return;
            default: 
              Audio358341.this.pendingType = -1;
              Audio358341.this.pendingIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio358341.this.pendingType = -1;
            Audio358341.this.pendingIndex = -1;
          }
        });
        return;
      }
      // The request code is the menu group number, so onRequestPermissionsResult can tell which
      // kind of sound was asked for.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Menu group numbers map to ringtone type numbers: 1 to 1, 2 to 2, and 3 (alarm) to 4; any
    // other type just clears the pending state.
    switch (type)
    {
    case 1: 
      setRingtone(index, 1);
      break;
    case 2: 
      setRingtone(index, 2);
      break;
    case 3: 
      setRingtone(index, 4);
      break;
    default: 
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
   * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.action.LOAD", null, this, Audio358341_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358341_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Called from lookup task callbacks and from onPrepareDialog; it clears the task bookkeeping at
   * once and does the dialog work in a runnable posted to the main-thread handler.
   */
  void showTrackInfo(final AudioItem item, final StreamStatus info)
  {
    this.currentTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dialog 3 is the progress dialog; removing it rather than dismissing it makes the next
          // showDialog(3) build a fresh one.
          Audio358341.this.removeDialog(3);
          String shoutcast;
          // Null and StreamStatus.empty() both mean no stream data: only the item title and
          // description are shown. With stream data, the title becomes the item title, a blank
          // line, then the stream title, and the shoutcast section lists status, listeners, peak,
          // maximum and bitrate on separate lines.
          if ((info != null) && (info != StreamStatus.empty()))
          {
            String separator = System.getProperty("line.separator");
            // With a stream song title the dialog title is the item title, one empty line, then
            // that song title, for example "Radio One", blank line, "Artist - Song"; an empty song
            // title leaves the item title alone.
            Audio358341.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
              .append(Audio358341.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
              .append(Audio358341.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
              .append(Audio358341.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
              .append(Audio358341.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
              .append(Audio358341.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
          }
          else
          {
            Audio358341.this.trackInfoTitle = item.title;
            shoutcast = "";
          }
          Audio358341.this.trackInfoShoutcast = shoutcast;
          // Streams have no artist, album or year, so those sections are emptied and
          // onPrepareDialog hides them.
          Audio358341.this.trackInfoArtist = "";
          Audio358341.this.trackInfoAlbum = "";
          Audio358341.this.trackInfoYear = "";
          Audio358341.this.trackInfoDescription = item.description;
          // New info starts at the top; trackInfoScrollY is only non-zero after a restore.
          Audio358341.this.trackInfoScrollY = 0;
          Audio358341.this.showingTrackInfo = true;
          Audio358341.this.showDialog(2);
          Audio358341.this.hasNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with the
   * active tint; any other value gets the plain icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.activeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the activity's playlist and to the service's playlist, redraws the icon,
   * stores the mode and shows the optional message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service playlist is reshuffled only when there is no local playlist or hasSameOrder
      // reports a different order, so an order the local shuffle above already produced is not
      // shuffled a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The enum name is stored under "PLAYLIST_MODE" in the named preference file that
    // getShuffleMode reads, so the mode outlives the activity.
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
   * active tint, and ALL_TRACKS the plain icon, ending with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Pushes the mode to the service and the local playlist, redraws the icon, stores the enum name
   * under "REPEAT_MODE" for getRepeatMode, and shows the message when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share one click listener, which tells them apart by the which argument (-1
   * positive, -2 negative); the cancel listener covers back-press and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }
  
  /**
   * The pause button is shown only while the service is playing this activity's playlist; in every
   * other case the play button is shown. Button views are looked up lazily and kept in fields.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  /**
   * False without a bound cache service or a file name; otherwise asks the service for the file's
   * path and checks the file system.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * True for a non-null uri that differs from the last one whose metadata fetch failed, so a
   * failing stream is not queried twice in a row.
   */
  private boolean hasNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }
  
  /**
   * First step of the ringtone flow on systems that gate WRITE_SETTINGS: after the user agrees,
   * the system settings screen for this package opens with request code 50, and onActivityResult
   * resumes the flow.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2: 
          Audio358341.this.pendingType = -1;
          Audio358341.this.pendingIndex = -1;
          return;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
          Audio358341.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audio358341.this.pendingType = -1;
          Audio358341.this.pendingIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio358341.this.pendingType = -1;
        Audio358341.this.pendingIndex = -1;
      }
    });
  }
  
  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // When the service already holds this activity's current playlist, the new one simply
        // replaces it; a service playlist that is neither that one nor the same as the new one is
        // left untouched and the method returns.
        if (!servicePlaylist.isEqualTo((Object)this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it points at the item the service is
          // actually on; otherwise the new playlist is searched for that item, first as an object
          // and then by uri, and a miss leaves the new playlist's selection unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist inherits the service's playback state so the list rows show the right
        // play or pause state.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Keeps one Toast in a field and only changes its text, so quick successive messages update the
   * same toast.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * A colour of -1 asks for the primary text colour of the toolbar theme; if the theme attribute
   * is missing, activeColor keeps its previous value. The inactive tint is the theme's secondary
   * text colour, or the active one when the theme is missing.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
    }
    // Play, pause, previous and next icons and both time labels and the title get the active tint,
    // while shuffle and repeat start out inactive until updateModeIndicators recolours them.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.activeColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and that a ringtone is only set on a device with a
   * phone; each failure shows a long toast and stops.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
            return;
          }
          if ((!hasCellularPhone()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the ringtone type, and
          // reports back through the RINGTONE_SET or ERROR broadcasts.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
  }
  
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Marks the row as current, hands the whole playlist to the service and sends its play action
   * with the row index; nothing is sent when the adapter has no item at that row or the service is
   * not bound.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar fetch the title again from the service,
      // because it only sets the title when this field is null.
      this.trackTitleView = null;
      // If the service is not bound yet, the play intent itself is used to bind, and
      // onServiceConnected then refreshes the seek bar.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.playlistConnection, 1);
        return;
      }
      updateSeekBar();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Builds the string "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps ringtone types to display names for toasts: 1 ringtone, 2 notification sound, 4 alarm
   * sound; any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * statusText keeps the last title so onSaveInstanceState can store it and the Stopped handling
   * can compare it with the no-track text.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Registers a playlist built from the expander settings (key, stored modes, owner class) as the
   * manager's current one, then asks the manager to expand it from the four resource arrays and
   * save it to the JSON file; the refresh spinner runs until PLAYLIST_EXPANDED or an expansion
   * error arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358341_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio358341/playlist_806925_731714_358341";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio358341_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358341_track_files);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358341_track_titles);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358341_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358341_track_types);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358341_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    setRefreshPending();
  }
  
  /**
   * Creates the adapter on first use or swaps its playlist, scrolls to the row saved by
   * savePlaybackState, then handles pending auto-play.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358341));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // The scroll row comes from the activity's own preferences under "listIndex", default 0.
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused session of this same playlist is not restarted; either way the request is
        // consumed.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isServicePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isServicePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Modes are stored in this named preference file; list position and player state go to the
   * activity's own preferences instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
  }
  
  /**
   * The stored name wins; "OFF" is the default when nothing is stored. The playlist, the service
   * and finally OFF are consulted only when no preference file is available. Enum.valueOf throws
   * on a stored name that is not a constant.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same rules as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * playback state name and current index, in the activity's own preferences.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when the service is bound, a local playlist exists and the service's playlist is the
   * same as it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  /**
   * Besides stopping the timer, the label is made visible again so a blink cannot leave it hidden.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * Settings.System.canWrite exists from API 23; older systems grant write access with the
   * manifest, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Phone type 0 means no telephony radio; a missing TelephonyManager is treated as having a
   * phone.
   */
  private boolean hasCellularPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Shows the refresh spinner by expanding the menu item's action view; before the menu exists the
   * request is remembered in refreshPending instead.
   */
  private void setRefreshPending()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.refreshPending = pending;
  }
  
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Collapses the spinner if the menu item exists and clears the remembered request either way.
   */
  private void clearRefreshPending()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshPending = false;
  }
  
  /**
   * Looks the seek bar up again on every call because onStop drops the reference; it is enabled
   * only while the service plays this playlist, and otherwise disabled with no listener change.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        // With a track loaded, the bar's maximum is the duration and the position, elapsed and
        // total labels are filled in; a -1 position or duration shows "0:00".
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String text;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            text = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTime(text);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // The once-a-second progress loop is started only while playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service still plays this playlist; the
            // elapsed label follows the thumb in either case.
            if ((fromUser) && (Audio358341.this.audioService != null))
            {
              if (Audio358341.this.isPlayingThisPlaylist()) {
                Audio358341.this.audioService.seekTo(progress);
              }
              Audio358341.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
    }
  }
  
  /**
   * The manager saves whichever playlist is set as current, so this one is set before the SAVE
   * intent is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.action.SAVE", null, this, Audio358341_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358341_playlist.json");
    Audio358341_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Negative positions, such as a row whose position is unknown, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The menu group encodes the action and the item id carries the row position;
   * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification, 3
   * alarm and 4 share, each added only when allowed.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasCellularPhone())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio358341_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Reachability is delegated to the shared ParentChecker with the "material" key.
    return uiHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission;
   * if writing is now allowed the pending ringtone action moves to the storage step, otherwise it
   * is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingIndex != -1)) {
          checkStoragePermissionAndSet(this.pendingType, this.pendingIndex);
        }
      }
      else
      {
        this.pendingType = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    // Dispatches on view id: play, pause, stop, previous, next, shuffle toggle and repeat cycle.
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // Play hands the playlist to the service and starts at its current index, or 0 without a
        // playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist, previous goes to the service; otherwise only the
      // local selection moves and the list is redrawn.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing the matching message.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own message.
      switch (getRepeatMode())
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default: 
        return;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 means no row position was attached, so the item is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: the item is remembered and progress dialog 3 is shown; onPrepareDialog for that
    // dialog starts the lookup.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLive();
          this.pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound actions first need WRITE_SETTINGS and then storage permission; each grant continues
    // the chain, and disabled actions are still reported as handled.
    case 1: 
      if (this.ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          checkStoragePermissionAndSet(1, itemId);
          return true;
        }
        requestWriteSettingsPermission(1, itemId);
      }
      return true;
    case 2: 
      if (this.notificationAllowed)
      {
        if (canWriteSettings())
        {
          checkStoragePermissionAndSet(2, itemId);
          return true;
        }
        requestWriteSettingsPermission(2, itemId);
      }
      return true;
    case 3: 
      if (this.alarmAllowed)
      {
        if (canWriteSettings())
        {
          checkStoragePermissionAndSet(3, itemId);
          return true;
        }
        requestWriteSettingsPermission(3, itemId);
      }
      return true;
    case 4: 
      if (this.shareAllowed)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = buildNowPlayingText(audioItem);
            // An empty share text falls back to the listening-to string built around
            // StringResolver.resolve with fallbackIconId.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, StringResolver.resolve(this, this.fallbackIconId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      return true;
    // Group 11 downloads a remote, non-live item and plays it when done: a PLAY intent for
    // AudioService, carrying the row, playlist id and a PendingIntent that reloads the saved
    // playlist, is wrapped in a PendingIntent handed to the download.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLive()))
        {
          // Both PendingIntents get request codes from IdGenerator.next(); the system treats
          // PendingIntents with equal intents and equal request codes as the same one.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358341_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
          }
          Intent loadIntent = Audio358341_PlaylistManager.buildLoadIntent(this, "Audio358341_playlist.json");
          playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
          // The bound cache service is called directly; without it a DOWNLOAD intent starts the
          // service with the same uri and autoplay intent.
          if (this.cacheService != null)
          {
            this.cacheService.download(audioItem.uri, false, true, service);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", service);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      return true;
    // Group 12 downloads a remote, non-live item without playing it, again directly or through a
    // DOWNLOAD intent.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLive()))
        {
          if (this.cacheService != null)
          {
            this.cacheService.downloadItem(audioItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      return true;
    // Group 13 cancels a download and needs the bound cache service.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          this.cacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      return true;
    // Groups 14 and 15 both just play the row.
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop (groups 16 and 17) act only when the row is the current track of the playlist
    // the service holds.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    // Group 18 restarts a track: the current track is sought to 0, and the cached progress for the
    // row's uri is reset to 0 through setProgress2; the list is redrawn only if something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache service
    // is not bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (this.cacheService != null)
          {
            this.cacheService.deleteItem(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(item);
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The superclass sets the content view, so views can be looked up right after this call.
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio358341_activity_title);
    // The controls layout is inflated into the stub; if inflation returns null the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    // Restores the dialog, title and menu state written by onSaveInstanceState; a saved pending
    // item means a lookup was in progress, which also counts as restoring track info.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The auto-play row is read only on a fresh start, so recreation does not play again.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable playlist is requested from the manager and a fixed
    // one is built directly from the resource arrays; when it is busy, the result will come by
    // broadcast and only the flags and spinner are set up.
    if (!Audio358341_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358341_track_types, R.array.Audio358341_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        // The maximum age is 86400000 ms, one day, on a normal start and 0 while a track info
        // dialog is shown or being restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358341/playlist_806925_731714_358341";
        Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio358341_track_files, R.array.Audio358341_track_titles, R.array.Audio358341_track_descriptions, R.array.Audio358341_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        this.playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358341_track_types, R.array.Audio358341_track_files);
      }
      if (Audio358341_PlaylistManager.isExpanding(this)) {
        setRefreshPending();
      }
    }
    // Stream 3 is the music stream, so hardware volume keys control playback volume here.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme take colours from the toolbar theme until a swatch arrives.
    applyToolbarTheme(-1);
  }
  
  /**
   * Dialog 2 is the track info view and dialog 3 the lookup progress; onPrepareDialog fills or
   * starts them on each showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio358341.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio358341.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the lookup and discards the dialog so it is rebuilt
      // next time.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audio358341.this.currentTask != null)
          {
            Audio358341.this.currentTask.cancel(true);
            Audio358341.this.currentTask = null;
            Audio358341.this.pendingTrackItem = null;
            Audio358341.this.removeDialog(3);
          }
        }
      });
      return dialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the action bar with show-as-action value 2 (always) and given
    // the share icon.
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh entry exists only for expandable playlists; a spinner requested before the menu
    // existed is applied now.
    if (this.refreshNeeded)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshPending) {
        setRefreshPending();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // A lookup still running is cancelled so its callback does not reach a destroyed activity.
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    // Refresh stores the list position first, then rebuilds the playlist from resources.
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, StringResolver.resolve(this, this.fallbackIconId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The shuffle entries apply the mode and then still pass the item to the superclass.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position is stored whenever the screen leaves the foreground.
    savePlaybackState();
    this.configChanging = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section has a heading, a line and a text view: all three are shown when the string is
    // non-empty and hidden otherwise; a missing title shows the no-title text.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is posted so it runs after the description is laid out; scrolling earlier
            // would happen before there is content height to scroll through.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio358341.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
      }
    }
    else if (id == 3)
    {
      // Starts the lookup for the item chosen in the context menu. A live stream uses
      // MetadataFetchTask, unless its uri equals lastBadHtml. A bundled asset uses AssetInfoTask
      // on an opened file descriptor. Anything else uses RemoteInfoTask. currentTask keeps the
      // task so the progress dialog can cancel it.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          // A stream that already failed is not fetched again; the dialog is shown straight away
          // with no stream data.
          if (hasNewHtml(item.uri))
          {
            this.pendingTrackItem = item;
            MetadataFetchTask.ResultListener shoutcastListener = new MetadataFetchTask.ResultListener()
            {
              @Override
              public final void onResult(StreamStatus info)
              {
                Audio358341.this.showTrackInfo(item, info);
              }

              @Override
              public final void onError(String message, int code)
              {
                // The failing uri is recorded so later lookups skip the network fetch.
                Audio358341.this.lastBadHtml = item.uri;
              }
            };
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
            this.currentTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamStatus.empty());
          return;
        }
        this.pendingTrackItem = item;
        TrackInfoListener metadataListener = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo info)
          {
            String title = item.title;
            String album = (info != null) ? info.album : "";
            String artist = (info != null) ? info.artist : "";
            String year = (info != null) ? info.year : "";
            // The result callback clears the lookup bookkeeping, removes the progress dialog and
            // fills the dialog fields; a null info gives empty artist, album and year.
            Audio358341.this.currentTask = null;
            Audio358341.this.pendingTrackItem = null;
            Audio358341.this.removeDialog(3);
            Audio358341.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
            Audio358341.this.trackInfoAlbum = album;
            Audio358341.this.trackInfoArtist = artist;
            Audio358341.this.trackInfoYear = year;
            Audio358341.this.trackInfoShoutcast = "";
            Audio358341.this.trackInfoDescription = item.description;
            Audio358341.this.trackInfoScrollY = 0;
            Audio358341.this.showingTrackInfo = true;
            Audio358341.this.showDialog(2);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          this.currentTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are folder-relative: folder "tracks" and uri "intro.mp3" give
            // "tracks/intro.mp3", while a null or empty folder leaves "intro.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog still appears, showing only the title and
            // description.
            e.printStackTrace();
            this.currentTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio358341.this.removeDialog(3);
                  Audio358341.this.showTrackInfo(item, null);
                }
              });
            }
            return;
          }
        }
        RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
        this.currentTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, such as after recreation without a lookup, the progress dialog is
      // just removed.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio358341.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The shuffle and repeat submenus tick the entry for the stored mode each time the menu is
    // prepared.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the menu group from checkStoragePermissionAndSet; on a grant the sound
    // is set with the mapped type, 3 becoming 4 for alarms, and the pending action is cleared
    // afterwards.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtone(this.pendingIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable playlist, EXPANDED status expands again and SAVED reloads the
    // file with a one-day maximum age.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio358341_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause resets it.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The keys must match those read in onCreate; the scroll position is taken from the live
    // dialog while it is showing.
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is reread on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The audio service is bound only when no binding exists or is pending; the cache service is
    // bound on every start and unbound on every stop.
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playlistConnection, 1);
    }
    bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
        AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is registered once per start and unregistered in onStop, with the fields
    // acting as registration flags.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Brings the controls up to date at once; the service connection refreshes them again when it
    // completes.
    updateSeekBar();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving.
    if ((this.playlistExpandable) && (!Audio358341_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.activeTask != null)
    {
      this.activeTask.cancel(true);
      this.activeTask = null;
    }
    // Unbinding also covers a bind that was requested but not yet connected.
    if ((this.serviceBound) || (this.serviceBindRequested))
    {
      unbindService(this.playlistConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    unbindService(this.cacheConnection);
    this.cacheServiceBound = false;
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The blink timer stops and the label is left visible.
    if (this.blinker != null) {
      this.blinker.stop();
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setVisibility(0);
    }
    // View references are dropped so the next start looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    clearRefreshPending();
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 leaves the controls background alone; the foreground colour, where -1
    // means using the theme, goes to applyToolbarTheme.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Installs playlists delivered by the playlist manager and drives the refresh spinner from its
   * broadcasts.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean attachToService = true;
      if ("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the local playlist is replaced: the service is told about the result only
        // if it is bound and either has no playlist or holds one the same as the old local
        // playlist.
        if ((Audio358341.this.audioService == null) || ((Audio358341.this.audioService.getPlaylist() != null) && (!Audio358341.this.audioService.getPlaylist().isSameAs(Audio358341.this.playlist)))) {
          attachToService = false;
        }
        // Modes come from preferences and override whatever the loaded file contained.
        Playlist.RepeatMode repeatMode = Audio358341.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio358341.this.getShuffleMode();
        Playlist loaded = Audio358341_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Audio358341.this.playlist = loaded;
          Audio358341.this.playlist.repeatMode = repeatMode;
          Audio358341.this.playlist.shuffleMode = shuffleMode;
          Audio358341.this.attachPlaylistToService(Audio358341.this.playlist);
          Audio358341.this.refreshPlaylistView();
          Audio358341.this.updateModeIndicators();
          Audio358341.this.savePlaylist();
          if (attachToService)
          {
            Audio358341.this.audioService.setPlaylist(Audio358341.this.playlist);
            Audio358341.this.audioService.startIndex = 0;
          }
          Audio358341.this.updateSeekBar();
          // Blinking resumes if the service is paused on this playlist.
          if ((Audio358341.this.audioService != null) && (Audio358341.this.isPlayingThisPlaylist()) && (Audio358341.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio358341.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is built from resources instead.
        Audio358341.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio358341.this.audioService == null) || ((Audio358341.this.audioService.getPlaylist() != null) && (!Audio358341.this.audioService.getPlaylist().isSameAs(Audio358341.this.playlist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio358341.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio358341.this.getShuffleMode();
        Playlist expanded = Audio358341_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          Audio358341.this.playlist = expanded;
          Audio358341.this.playlist.repeatMode = repeatMode;
          Audio358341.this.playlist.shuffleMode = shuffleMode;
          Audio358341.this.attachPlaylistToService(Audio358341.this.playlist);
          Audio358341.this.refreshPlaylistView();
          Audio358341.this.updateModeIndicators();
          if (attachToService)
          {
            Audio358341.this.audioService.setPlaylist(Audio358341.this.playlist);
            Audio358341.this.audioService.startIndex = 0;
          }
        }
        // The spinner stops once expansion has finished.
        Audio358341.this.clearRefreshPending();
        return;
      }
      // Errors carry a PlaylistStatus name; only ERROR_EXPANDING changes the screen, by stopping
      // the spinner.
      if ((!"com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev731714.app806925.Audio358341.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio358341.this.clearRefreshPending();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors AudioService broadcasts onto the controls, ignoring them when the service is playing
   * some other playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio358341.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title, the pause button and a zeroed position; Stopped resets
        // progress and blanks the title unless it is already the no-track text; Playing restarts
        // the progress loop through updateSeekBar; Paused shows play and starts blinking.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (Audio358341.this.audioService != null) {
            Audio358341.this.setTrackTitle(Audio358341.this.audioService.getNowPlayingText());
          }
          Audio358341.this.updatePlayPauseButtons(true);
          Audio358341.this.stopBlinking();
          if (Audio358341.this.seekBar != null) {
            Audio358341.this.seekBar.setProgress(0);
          }
          Audio358341.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Audio358341.this.resetProgress();
          Audio358341.this.updatePlayPauseButtons(false);
          Audio358341.this.stopBlinking();
          if ((Audio358341.this.statusText != null) && (!Audio358341.this.statusText.equals(Audio358341.this.getString(R.string.no_track)))) {
            Audio358341.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio358341.this.updateSeekBar();
          Audio358341.this.updatePlayPauseButtons(true);
          Audio358341.this.stopBlinking();
          break;
        case Paused: 
          Audio358341.this.updatePlayPauseButtons(false);
          Audio358341.this.startBlinking();
          break;
        default: 
          break;
        }
        // List rows show play state, so the list is redrawn after every state change.
        RecyclerView.Adapter adapter = Audio358341.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // The seek position extra defaults to 0.
      if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio358341.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
          Audio358341.this.seekBar.setProgress(position);
          Audio358341.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no-track text; a text that arrives while the service is
        // stopped blanks the title, unless the title already reads no-track.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio358341.this.audioService != null) && (Audio358341.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio358341.this.statusText != null) && (!Audio358341.this.statusText.equals(Audio358341.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio358341.this.getString(R.string.no_track);
        }
        Audio358341.this.setTrackTitle(text);
        return;
      }
      // Error messages replace the track title.
      if ((!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio358341.this.setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Activity whose playlist, services and list view the task reads and updates, including from
     * the background thread.
     */
    Audio358341 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean storageMounted = NetworkUtils.isCacheEnabled();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        // With the audio service bound, file presence and live playback both feed into each item's
        // cache state; without it only file presence counts.
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A pinned item loses its pin if storage is unavailable or its file is gone; an
                // unpinned DOWNLOADED item is pinned when its file exists and reset to NONE
                // otherwise.
                if (cacheItem.pinned)
                {
                  if (!((storageMounted) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageMounted) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when downloads are allowed and the item is remote
                // and not live; PLAYING or STREAMING items that are not the service's current
                // track are set to STOPPED.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isRemote()) && (!audioItem.type.isLive())) {
                    this.activity.cacheService.downloadItem(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused, and no change when stopped.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if ((storageMounted) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageMounted) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      // The result tells onPostExecute whether any cache state was changed.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list is redrawn only when something changed and the task was not cancelled.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
