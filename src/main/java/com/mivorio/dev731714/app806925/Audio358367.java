/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through AudioService while tracking downloads through AudioCacheService. Both
 * services are bound in onStart and released in onStop. Inner receivers for local broadcasts about
 * playback state, playlist loading and ringtone results are registered and unregistered on the
 * same two callbacks. The track list either comes straight from resource arrays or, when it can be
 * expanded, is loaded, expanded and saved by Audio358367_PlaylistManager, which hands the result
 * back through its static last-playlist slot plus a broadcast. The playlist field may end up as
 * the very instance the service holds, and shuffle and repeat modes live in a preferences file so
 * they survive reloads.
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
 * The activity is its own listener for the control buttons and for the list adapter's row clicks
 * and context menus, so every user action on a row or button lands in a method of this class.
 */
public class Audio358367 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One file name is passed to the playlist manager for loading, expanding and saving, so all
     * three operations read and write the same persisted list.
     */
    private static final String LAST_PLAYLIST_FILE = "Audio358367_playlist.json";
    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity-private store returned by getPreferences, which savePlaybackState uses for the list
     * position.
     */
    private static final String PREFS_FILE = "com.mivorio.dev731714.app806925.AudioActivity";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the getPreferences store written by savePlaybackState; refreshList reads back only
     * the list index, to restore the scroll position.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Intent extra naming a track to start once the list and the service are both ready; onCreate
     * reads it only on a fresh start, with -1 meaning no track.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog contents, a pending info fetch, the title text and the refresh-action flags survive
     * activity recreation.
     */
    private static final String SAVED_INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_START_PROGRESS_AT_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * Extras and actions sent to AudioService and AudioCacheService; the track index extra picks
     * which playlist entry a play request starts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app806925.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app806925.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app806925.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev731714.app806925.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD";

    /**
     * Local broadcast actions from the audio service; AudioServiceReceiver listens for all five
     * once onStart registers it.
     */
    private static final String ACTION_BROADCAST_STATE_CHANGED = "com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED";
    private static final String ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_BROADCAST_POSITION_CHANGED = "com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED";
    private static final String ACTION_BROADCAST_TRACK_CHANGED = "com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev731714.app806925.broadcast.ERROR";

    /**
     * Results from SetRingtoneService, delivered by local broadcast to SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR";

    /**
     * Outcomes reported by Audio358367_PlaylistManager after a load, save or expand request;
     * PlaylistManagerReceiver reacts to them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.broadcast.ERROR";

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes in
     * applyTrackSound, and onRequestPermissionsResult maps them back to RingtoneManager types, so
     * these three values must stay distinct from other request codes.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Each context menu entry uses its group id to name the action and its item id to carry the
     * track index, which is how onContextItemSelected knows both what to do and on which row.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_SELECTED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static boolean defaultFlag = true;
    /**
     * Shared checker used by isParentReachable; it is static, so one instance serves every
     * instance of this activity.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Background color from the toolbar palette, applied to the music controls bar when
     * onToolbarSwatchReady reports one.
     */
    private int controlsBackgroundColor;
    /**
     * Last text put into the track title view, kept even when the view is missing so
     * onSaveInstanceState can store it and the audio receiver can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service between onStop and the next connection; nearly every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it so it stops touching the activity's fields
     * after the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved across recreation and applied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog sections; fillTrackInfo sets them and onPrepareDialog
     * hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; a non-null value means a fetch is pending, so it is
     * saved in the bundle and onCreate treats it as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track-info dialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewErrorUrl; a live track whose URI equals this value skips the metadata fetch
     * and shows an empty status instead. Declared volatile, so a write from any thread is seen by
     * the next read.
     */
    volatile String lastBadHtmlUrl;
    /**
     * Saved across recreation; onStop saves the list and onRestart reloads or re-expands it only
     * when this is true.
     */
    private boolean playlistIsExpandable; // True if playlist is expandable dynamically
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null until the menu is built or when the menu has
     * no refresh action; startRefreshAnimation checks it to decide between animating now and
     * deferring.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady; // True if progress should start when the action is ready
    private boolean needRefreshAction; // True if the refresh action is needed
    /**
     * True from the moment showTrackInfo fills the dialog until the user presses OK or cancels it;
     * also decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Tracks shown by this activity; replaced whenever the playlist manager reports a load or
     * expand, and may be the same instance as the service's list after onServiceConnected adopts
     * it.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int shareTitleResId = -1;
    /**
     * Action type and track index of a ringtone-style request waiting on a permission dialog or
     * the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;
    private PlayerType downloadPreference = PlayerType.STREAM;
    /**
     * One Toast is reused so each new message is set as the text of the same instance before
     * showing it.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and secondary tint for the shuffle and repeat indicators;
     * applyTheme replaces the initial value from the toolbar theme or the title color.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true and then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Next visibility to apply to the current-time label; the blink timer flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index to start once the playlist and service are ready; consumed by whichever of
     * onServiceConnected or refreshList runs with both present, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity reconciles its list with the service's: it adopts the service's
     * list when both hold the same tracks, or hands over its own when the service has none, then
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            refreshSeekBar();
            // A paused service is signalled by blinking the current-time label until play resumes
            // or stops.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the connection arrives before the playlist is loaded, this block is skipped and
            // refreshList later handles the pending auto-play once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the lists match, the activity takes the service's instance so later
                    // changes to the current index or modes are seen by both sides, and the
                    // adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Track list is probably identical, but it might have a different repeat or shuffle mode
                        playlist = servicePlaylist;
                        // Wherever the activity hands a list to the service, startIndex is set to
                        // 0 and auto start turned off, so playback only begins from an explicit
                        // play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it receives this activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over autoPlayFirstTrack, and
                // both flags are cleared so the play request is sent only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Icons reflect the persisted preferences rather than the service's own modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service connects it is pointed at the given data files; the flag and
     * connection field are cleared again if the service disconnects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358367_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time label and then flips it, so the label
     * alternates between shown and hidden; stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service position, then reschedules itself
     * one second later only while the service is playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next run to this view; after onStop
                        // sets seekBar to null, the next run does nothing and the loop ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event", the lower-cased prefix plus a fixed suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background color of -1 means the palette gave none, and the controls bar keeps its current
     * color; the title text color is always passed on to applyTheme, which also treats -1 as no
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor, int titleTextColor) {
        if (titleBackgroundColor != -1) {
            controlsBackgroundColor = titleBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyTheme(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker with a fixed
        // style name.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Null or empty text is ignored; otherwise the single reused Toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Marks the index current in the playlist, then sends the service a play intent for it; if the
     * service is not bound yet, the same intent is used to bind and the seek bar refresh waits for
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is looked up through the adapter, so nothing is sent to the service until
        // refreshList has installed one.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Don't autoplay, since we are going to send the play intent explicitly:
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            // Reset handle to null so it is queried again, in case it has changed.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // audioServiceBinding is set first so that onStart, if it runs before the
                // connection arrives, does not bind a second time.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    /**
     * Asks the playlist manager to load the persisted list if it is no older than the given age;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent playlistIntent = new Intent("com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.LOAD",
                null, this, Audio358367_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, LAST_PLAYLIST_FILE);
        playlistIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(playlistIntent);
    }

    /**
     * Installs the adapter on the first call and swaps its playlist on later calls, restores the
     * scroll position saved by savePlaybackState, and finally runs a pending auto-play if the
     * service is already connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times because it implements the adapter's click and
            // context-menu listener interfaces as well as being the context.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio358367));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when no position has been saved.
            int listIndex = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // The requested track starts only if the service is stopped, or paused on a different
            // list, so a paused session of this same list is not replaced. For example, with the
            // service paused on this list, nothing plays but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayFirstTrack) {
                return;
            }
            else {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }
            }
            // Cleared after either branch so auto-play is attempted at most once per request.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file shared by every instance of this activity, unlike getPreferences,
     * which is keyed to the activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so the result comes from preferences whenever the store
     * exists; the playlist, the service and finally OFF are fallbacks used only when no store is
     * returned. valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode pref = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefRepeat = prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            pref = Playlist.RepeatMode.valueOf(prefRepeat);
        }
        if (pref == null) {
            if (playlist != null) {
                pref = playlist.repeatMode;
            }
            else if (audioService != null) {
                pref = audioService.getRepeatMode();
            }
            else {
                pref = Playlist.RepeatMode.OFF;
            }
        }
        return pref;
    }

    /**
     * Same lookup as getRepeatMode, for shuffle: stored name with SEQUENTIAL as default, falling
     * back to the playlist, the service, then SEQUENTIAL only when no store is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode pref = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefShuffle = prefs.getString(PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            pref = Playlist.ShuffleMode.valueOf(prefShuffle);
        }
        if (pref == null) {
            if (playlist != null) {
                pref = playlist.shuffleMode;
            }
            else if (audioService != null) {
                pref = audioService.getShuffleMode();
            }
            else {
                pref = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return pref;
    }

    /**
     * Sequential and any other mode show the plain shuffle icon in the secondary tint; shuffle on
     * keeps the current drawable and switches to the main control tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint, ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain icon; both active modes end up in the main control tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the icons follow the persisted choice rather than the
     * playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the repeat mode to the service and to the playlist, which may be the same object,
     * updates the icon, persists the mode and shows the message if one is given; options-menu
     * callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIcon(mode);

        // Persist the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, mode.name());
                // commit writes synchronously on the calling thread, so the stored mode is on disk
                // before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list, reshuffling it when SHUFFLE is chosen, and does the same
     * for the service's list. Choosing SEQUENTIAL only changes the mode field here; no reordering
     * happens in this method.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or the two
                // orders differ, which avoids reshuffling a list that already has the local list's
                // order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(mode);

        // Persist the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts the blink timer; the timer's runnable toggles the current-time label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts when the label has been looked up; then it stops the timer and leaves the label
     * visible so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily because onStop clears the cached reference.
     */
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
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the file at the path the cache service reports is on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or the new list is missing. If the service holds a list
        // that differs from the current one and also has different tracks from the new list, the
        // method returns without handing anything over, so the service keeps playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the current item is searched in the
                    // new list by item, then by URI. For example, if the service plays an item
                    // found at index 1 of the new list, index 1 becomes current there.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceCurrent);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The playback state is copied from the service whenever the service has a list,
                // whether or not the index was matched above.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the track-info dialog fields. Metadata is used only when trackInfo is non-null and not
     * the very instance returned by StreamStatus.empty(); the title then becomes the track title,
     * a blank line, and the song title. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem trackItem, StreamStatus trackInfo) {
        String statusText;
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            // The system line separator is used both between the titles and between the status
            // lines.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? trackItem.title + newline + newline + trackInfo.getSongTitle()
                    : trackItem.title;
            // Builds five lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate, each from its own string resource.
            statusText = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
        }
        else {
            trackInfoTitle = trackItem.title;
            statusText = "";
        }
        // The status text goes into the shoutcast section, which onPrepareDialog hides when it is
        // empty.
        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Runs when a fetch finishes. The task and item are cleared at once so a save no longer
     * records a pending fetch; the dialog work is posted to the main-thread handler, which closes
     * the progress dialog, fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamStatus trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the argument is true and the
     * service is playing this list, play in every other case, including a paused service.
     */
    private void updatePlayPauseButtons(boolean isPlayingOrPaused) {
        boolean trackPlaying = (isPlayingOrPaused && isPlayingCurrentPlaylistOrRadio());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trackPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onItemClick(int selectedTrackIndex) {
        if (selectedTrackIndex < 0) {
            return;
        }
        playTrackAt(selectedTrackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Treats a device as having telephony when there is no TelephonyManager or its phone type is
     * anything other than none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener receives both OK and Cancel and tells them apart by the button code; dismissing
     * the dialog another way reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then makes sure external storage may be written. Without that
     * permission it asks, either after a rationale dialog or directly, using the action type as
     * the request code, and onRequestPermissionsResult finishes the job. With it, the sound is set
     * immediately and the pending request is cleared.
     */
    private void applyTrackSound(int type, int index) {
        pendingSoundType = type;
        pendingSoundIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it matches the type recorded when the dialog
                                        // was opened.
                                        ActivityCompat.requestPermissions(Audio358367.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Maps the context menu action to the matching RingtoneManager type; other values are
        // ignored.
        switch (type) {
            case CONTEXT_MENU_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets a generic header, and the sound and share entries can
                // still appear below it.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index and group ids carry the action (see onCreateContextMenu).
        // An id of -1 is not a track item and goes to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Records the track and opens the progress dialog; onPrepareDialog for that dialog starts
        // the actual fetch and later showTrackInfo replaces it with the info dialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(index);
                if (currentItem != null) {
                    currentItem.type.isLive();
                    trackInfoItem = currentItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // On API 23 and later, writing system settings needs a grant from the settings
                    // screen. Without it the request is parked and resumed from onActivityResult,
                    // and applyTrackSound may still ask for storage permission before the service
                    // is started.
                    if (canWriteSettings()) {
                        applyTrackSound(CONTEXT_MENU_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        applyTrackSound(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        applyTrackSound(CONTEXT_MENU_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, index);
                    }
                }
                return true;
            // The share text comes from describeTrack; an empty result falls back to the
            // listening_to string with the share title resource.
            case CONTEXT_MENU_SHARE:
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackInfoText = describeTrack(track);
                            if (trackInfoText.length() == 0) {
                                trackInfoText = getString(R.string.listening_to,
                                        StringResolver.resolve(this, shareTitleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Works only for cacheable, non-live items. Builds a play intent for this track and
            // list and wraps it in a PendingIntent that is handed to the cache download, either
            // directly when the cache service is bound or through a start intent. The intent also
            // carries a PendingIntent that reloads the saved playlist file.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so two
                        // requests with matching intents are not merged into one PendingIntent by
                        // the system.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playbackIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY",
                                null, this, AudioService.class);
                        playbackIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playbackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (localPlaylist != null) {
                            playbackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }
                        playbackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358367_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                        }
                        Intent loadLocalPlaylistIntent = Audio358367_PlaylistManager.createLoadIntent(this,
                                LAST_PLAYLIST_FILE);
                        playbackIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadLocalPlaylistIntent, 0));
                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode,
                                playbackIntent, 0);
                        if (playbackPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, playbackPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                        playbackPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when the system returns no PendingIntent for the play
                        // intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Starts a plain download without playback, through the bound cache service if
            // available or else through a start intent with auto-play off.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(playlistItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the request is ignored.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_SELECTED:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop are sent only when the service is playing this list and the chosen
            // row is the current track, so a long-press on another row cannot pause unrelated
            // playback.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // For the current track of the playing list the service seeks to zero and the cached
            // progress is cleared; for any other row only the cached progress is cleared, and only
            // when the cache service is bound. The rows are redrawn whenever something changed.
            case CONTEXT_MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy through the bound cache service, or sends a delete intent to
            // start it when it is not bound.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Before API 23 the permission is granted at install time, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Opens the system screen where the user can allow this package to change settings; the
     * outcome comes back through onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS. Cancel
     * or dismissal drops the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        // Saved for later, until the user has granted the permission.
        pendingSoundType = type;
        pendingSoundIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
    }

    /**
     * A title color of -1 means none was supplied, so the primary text color of the toolbar theme
     * is used when that theme exists; otherwise controlColor keeps its previous value. The
     * secondary tint equals controlColor unless the toolbar theme supplies a secondary text color.
     */
    private void applyTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = titleTextColor;
            }
        }
        else {
            controlColor = titleTextColor;
        }
        secondaryControlColor = controlColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // The track title and both time labels take the main control color as text color, while
        // the image buttons are tinted.
        TextView timeView = (TextView) findViewById(R.id.track_title);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the type, and reports back by broadcast.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws; every caller
     * in this class passes one of the three.
     */
    private String getTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // getCurrentIndex elsewhere returns -1 when no track is current, and that
                    // value is passed on as it is.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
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
                if (isPlayingCurrentPlaylistOrRadio()) {
                    // isPlayingCurrentPlaylistOrRadio returns true only with a non-null service,
                    // so the service can be used here without another check.
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylistOrRadio()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // For example, when the stored mode is ONE_TRACK, a tap switches to ALL_TRACKS,
                // persists it and shows the repeating-all message.
                switch (currentMode) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem shuffleMenu = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int shuffleMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int repeatMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu newOptionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, newOptionsMenu);

        if (shareEnabled) {
            MenuItem shareItem = newOptionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            newOptionsMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = newOptionsMenu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            newOptionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, newOptionsMenu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text unless it is the no_track string, and adds
            // the track URI for remote items; without a track in the service it describes the
            // list's current item. The listening_to fallback covers an empty result.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            StringResolver.resolve(this, shareTitleResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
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

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Stores an empty template playlist, built with this screen's key, source, modes and owner, in
     * the manager's static slot, then asks the manager to expand it from the four resource arrays
     * and save it to the playlist file. The result arrives as PLAYLIST_EXPANDED, and the refresh
     * animation runs until then or until an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio358367_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358367/playlist_806925_731714_358367";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio358367_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358367_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358367_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358367_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358367_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, LAST_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered, and onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not start an animation for a
     * refresh that is already over.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar afresh and enables it only when the service plays this list. With a
     * track it sets the maximum, the position, both time labels and the title, and starts the
     * one-second progress loop if playing. It then installs the drag listener and updates the
     * buttons. In every other case the bar is disabled.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylistOrRadio()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the title of the current track since we're playing it:
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00.
                    setTotalTime((max != -1) ? TimeFormatter.format(max) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on every refresh, so only one is ever
                // active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only set the seek position if the service is playing the current list:
                            if (isPlayingCurrentPlaylistOrRadio()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service plays another list
                            // and the seek itself is skipped.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The time labels are looked up on first use and then cached for later updates.
     */
    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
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

    /**
     * statusText is updated even when the view cannot be found, so the title still survives a save
     * and restore.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    applyTrackSound(pendingSoundType, pendingSoundIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358367_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated controls keep the id from their own layout instead of receiving
            // a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The recycler view must exist in the layout, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtmlUrl = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                // A fetch that was still running also counts as restoring track info, which
                // changes the maximum age passed to loadPlaylist below.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_AT_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play extra is honoured only on a fresh start, so a recreated activity does
            // not replay the track.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        if (!Audio358367_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio358367_track_types,
                    R.array.Audio358367_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved list up to the given age; when track info is being
                // shown or restored, 0 is passed as the age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358367/playlist_806925_731714_358367";
                // A non-expandable list is built directly from the four parallel resource arrays
                // of files, titles, descriptions and types.
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio358367_track_files,
                        R.array.Audio358367_track_titles,
                        R.array.Audio358367_track_descriptions,
                        R.array.Audio358367_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On recreation the saved flags are kept; only a fresh start computes them again
                // while the manager is busy.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio358367_track_types, R.array.Audio358367_track_files);
            }
            if (Audio358367_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Colors are taken from the toolbar theme for now; onToolbarSwatchReady may apply a
        // palette color later.
        applyTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_INSTANCE_LAST_BAD_7_HTML, lastBadHtmlUrl);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_AT_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        downloadPreference = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);
            filter.addAction(ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_BROADCAST_POSITION_CHANGED);
            filter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
            filter.addAction(ACTION_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded list replaces the current one with
     * the persisted modes kept, a missing saved list triggers an expansion, and an expansion error
     * stops the refresh animation; saved notices are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // True when the service is bound and either has no list or holds the same tracks
                // as the list being replaced, meaning the service should follow the new list. It
                // is computed before playlist is reassigned.
                boolean serviceUsesPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Keep the shuffle and repeat modes, since they are not part of the persisted playlist.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                // The manager passes the list through its static last-playlist slot; the broadcast
                // only signals that it is ready.
                Playlist loaded = Audio358367_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is written back at once; an expanded list needs no save here
                    // because the expand request already asks the manager to save.
                    savePlaylist();
                    // This flag is true only with a bound service, so audioService is not null
                    // inside the branch.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylistOrRadio()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean serviceUsesPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Keep the shuffle and repeat modes, since they are not part of the persisted playlist.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist expanded = Audio358367_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            }
            else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * screen's playback never changes these controls. State changes switch the buttons, blinking
     * and title and redraw the rows; position updates move the seek bar; text updates set the
     * title; errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylistOrRadio()) {
                return;
            }
            if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Show the title of the current track since we're playing it:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, except when it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (ACTION_BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if (ACTION_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; non-empty text is replaced by
                // an empty title when the service is already stopped and the title does not show
                // no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!ACTION_BROADCAST_TRACK_CHANGED.equals(action) && ACTION_BROADCAST_ERROR.equals(action)) {
                // Only error broadcasts reach this branch; a track-change broadcast does nothing
                // here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio358367_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any running cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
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

        // Clearing these cached views stops the progress loop at its next run and forces the title
        // to be written again after the next connection.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Blinking starts again from onServiceConnected when the service is bound in onStart.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list is placed in the manager's static slot before the save request is sent, so the
     * manager finds it when the request arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358367.PlaylistManager.action.SAVE",
                null, this, Audio358367_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, LAST_PLAYLIST_FILE);
        Audio358367_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358367_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The shared gate for seeking, previous and next, button state and broadcast handling: true
     * only when the service exists and holds the same tracks as this activity's list.
     */
    private boolean isPlayingCurrentPlaylistOrRadio() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds share text from a track: the title followed by any of artist, album and year in
     * parentheses, with the URI appended for remote tracks, or just the URI when the title is
     * empty. For example, title T, no artist, album B and year Y give "T (B, Y)". An empty result
     * stays empty.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                if (track.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += track.uri;
                }
                description = name;
            }
            else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists; nothing is written without a layout
     * manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentVisibleListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentVisibleListIndex == RecyclerView.NO_POSITION) {
                currentVisibleListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_STATE_LIST_INDEX, currentVisibleListIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the description has been laid out;
                            // the scroll offset is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Live streams use a metadata fetch unless their URI is the last one that failed, in
            // which case an empty status is shown at once. Assets are read from the app's assets,
            // and other tracks are fetched remotely. A missing item posts the error runnable.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Only start a fetch if the URI differs from the one that last failed.
                    if (isNewErrorUrl(item.uri)) {
                        trackInfoItem = item;
                        Audio358367TrackResultListener callback = new Audio358367TrackResultListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                trackInfoItem = item;
                Audio358367TrackInfoLoadedListener callback = new Audio358367TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder of "music" and a file of "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio358367ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio358367TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * False for a null URI or one equal to the last failed URI, true otherwise.
     */
    private boolean isNewErrorUrl(String infoUrl) {
        return infoUrl != null && !infoUrl.equals(lastBadHtmlUrl);
    }

    /**
     * Background pass that brings the cache service's record for every playlist track in line with
     * the files on disk and, when the service is bound, with what is playing. onPostExecute
     * redraws the rows if anything may have changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358367 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anythingMaybeChanged = false;

            // Check the cache state of all tracks in the current playlist and correct it.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run and used for every track.
                boolean cacheUsable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean matchesServiceCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item so that no track is treated as the one playing.
                    AudioItem serviceCurrentItem = matchesServiceCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String fromUri = currentItem.uri;
                        boolean currentItemMatchesServiceCurrent = currentItem.isSameAs(serviceCurrentItem);
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                // A pinned entry stays pinned only if caching is usable and its
                                // file exists; otherwise the flag is cleared.
                                if (!(cacheUsable && activity.cachedFileExists(cacheItem.key))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    anythingMaybeChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.key)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                anythingMaybeChanged = true;
                            }
                            // The state is read from the same cache item fetched above, before any
                            // state written in this iteration.
                            CacheItem.CacheState currentState = cacheItem.state;
                            // Queued entries start downloading when downloads are allowed, but
                            // only for cacheable, non-live tracks.
                            if (downloadAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                if (currentItem.isCacheable() && !currentItem.type.isLive()) {
                                    activity.audioCacheService.downloadItem(currentItem.uri);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                    && (!matchesServiceCurrent || !currentItemMatchesServiceCurrent)) {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                anythingMaybeChanged = true;
                            }
                        }
                        // The track the service is currently playing from this list gets STREAMING
                        // or PLAYING while it plays, PAUSED while paused, and is left alone
                        // otherwise.
                        if (matchesServiceCurrent && currentItemMatchesServiceCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                anythingMaybeChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                anythingMaybeChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the pinned and downloaded entries are
                    // reconciled with the files on disk.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String fromUri = currentItem.uri;
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.key)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && activity.cachedFileExists(cacheItem.key)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            anythingMaybeChanged = true;
                        }
                    }
                }
            }
            return new Boolean(anythingMaybeChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anythingMaybeChanged = (Boolean) result;
            // Rows are redrawn only for a finished run that reported a possible change.
            if (!isCancelled() && anythingMaybeChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
