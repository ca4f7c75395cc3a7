/*
 * Drives a music screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService handles downloads and cached-item state. The
 * playlist comes one of two ways: built directly from resource arrays in onCreate, or from the
 * Audio358314_PlaylistManager service, whose load, expand and save results return as local
 * broadcasts to PlaylistManagerReceiver. Services are bound in onStart and unbound in onStop, and
 * receivers are registered and unregistered at the same points, so every use of audioService or
 * cacheService is null-checked. Playback changes flow back through AudioServiceReceiver, which
 * updates the seek bar, time labels, play/pause buttons and the paused-time blinker. Long-pressing
 * a row opens a context menu whose group id picks the action and whose item id carries the track
 * index, feeding track info dialogs, ringtone setting behind permission prompts, sharing and cache
 * commands.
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

import com.mivorio.dev731714.app806925.CacheItem.CacheState;
import com.mivorio.dev731714.app806925.Playlist.AdvanceReason;
import com.mivorio.dev731714.app806925.Playlist.PlaylistSource;
import com.mivorio.dev731714.app806925.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app806925.Playlist.RepeatMode;
import com.mivorio.dev731714.app806925.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every transport and indicator button, and as the row-click and
 * context-menu listener passed to PlaylistAdapter in refreshPlaylistView. The fields below hold
 * state shared between lifecycle callbacks, service connections, broadcast receivers and dialogs.
 * Most view references are looked up lazily, so they may be null before the layout is ready and
 * after onStop drops them.
 */
public class Audio358314 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean unusedFlag = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a vibrant color other than -1, and then used as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives recreation under "StatusText" and can be compared with the no_track string by
     * AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder and nulled only in onDestroy. Unbinding does
     * not clear it, so serviceBound, not this reference, tells whether the connection is live.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection callback and either onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop when set.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog (id 2). It is inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState while the dialog
     * shows and reapplied by onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Text blocks shown in the info dialog, where a null or empty value hides that section. All
     * six are saved and restored with the instance state, so an open dialog reappears with its
     * content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog (id 3), onPrepareDialog starts the fetch for it, and showTrackInfo or a cancel clears
     * it. A non-null value restored in onCreate means a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item URI by hasNewHtml, where a live item whose URI equals it skips the
     * network fetch. It is volatile, so a read sees the latest write from any thread, and it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that must go through the playlist manager
     * service. It picks the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are present. Each path that
     * acts on it clears it, so it fires at most once.
     */
    private boolean autoStartFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The track list view. onCreate fills it before anything else reads it, and later code calls
     * getAdapter on it without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The refresh menu item, kept only while needRefreshAction holds; its expanded action view
     * serves as the busy indicator.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can apply it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open, and cleared by the dialog's button and cancel listeners.
     * When restored in onCreate it also forces a fresh playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is either built in onCreate or replaced by the manager's current
     * playlist in PlaylistManagerReceiver, and may become the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingTask;
    /**
     * Views found lazily. onStop nulls seekBar and trackTitleView so they are looked up again on
     * return.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StringResolver.resolve when no share text could be built. It starts at -1.
     */
    int launcherIconRes = -1;
    /**
     * Ringtone request in flight: the code (1 ringtone, 2 notification, 3 alarm) and the track
     * index, held across the write-settings screen and the storage permission prompt. A value of
     * -1 in both means nothing is pending, and every outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps replace the message rather than queue new
     * ones.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start as the same translucent white until
     * applyToolbarColors replaces them from the toolbar theme or a palette swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound is true only while the audio connection is live, and bindRequested is set as
     * soon as bindService is called, before the callback arrives. Together they keep onStart and
     * playTrackAt from binding twice, and onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu. onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the options menu shows the share action in the bar or drops it.
     */
    private boolean shareInMenu = true;
    /**
     * Blink phase of the current-time label; it is true while the label is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. It moves
     * info-fetch results back to the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both the playlist and the service
     * present consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it resolves the service, refreshes the controls and
     * reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service instance through serviceRef. The cast expects
            // AudioService's binder to be a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            Audio358314.this.audioService = (AudioService) binder.serviceRef.get();
            Audio358314.this.serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar reflects whatever the
            // service is playing right now.
            Audio358314.this.refreshSeekBar();
            // A service found paused starts the blinking time label at once.
            if (Audio358314.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio358314.this.blinker != null) {
                    Audio358314.this.blinker.start();
                }
            }
            if (Audio358314.this.playlist != null && Audio358314.this.audioService != null) {
                Playlist servicePlaylist = Audio358314.this.audioService.getPlaylist();
                // A service with no tracks simply takes this activity's list, without autostart.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio358314.this.audioService.setPlaylist(Audio358314.this.playlist);
                    // Each hand-over of a playlist to the service also resets startIndex to 0,
                    // and here autoplay is turned off too. The same pair of steps repeats wherever
                    // setPlaylist is called.
                    Audio358314.this.audioService.startIndex = 0;
                    Audio358314.this.audioService.setAutoStart(false);
                } else if (Audio358314.this.playlist.isSameAs(servicePlaylist)) {
                    Audio358314.this.playlist = servicePlaylist;
                    Audio358314.this.audioService.startIndex = 0;
                    Audio358314.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio358314.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay index wins over autoStartFirst. Both are cleared here so the
                // request runs once, even if refreshPlaylistView sees the service later.
                if (Audio358314.this.autoPlayTrack >= 0) {
                    Audio358314.this.playTrackAt(Audio358314.this.autoPlayTrack);
                    Audio358314.this.autoPlayTrack = -1;
                    Audio358314.this.autoStartFirst = false;
                } else if (Audio358314.this.autoStartFirst) {
                    Audio358314.this.playTrackAt(0);
                    Audio358314.this.autoStartFirst = false;
                }
            }
            // The icons follow the stored modes whether or not a playlist exists.
            Audio358314.this.updateShuffleIcon(Audio358314.this.getShuffleMode());
            Audio358314.this.updateRepeatIcon(Audio358314.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its last reference and bindRequested stays
            // set, so onStop still unbinds.
            Audio358314.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; cacheService and cacheBound are valid only between these
     * two callbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio358314.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio358314.this.cacheBound = true;
            // Each time the cache service connects, the two fixed file names go to switchTo and
            // then prefetch, in that order.
            String fileName = "audio_cache.dat";
            Audio358314.this.cacheService.switchTo(fileName);
            Audio358314.this.cacheService.prefetch("Audio358314_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio358314.this.cacheBound = false;
            // The pending connection task is dropped along with the binding.
            Audio358314.this.pendingTask = null;
        }
    };

    // Toggles the current time view on each tick so that it blinks while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The toggle waits until setCurrentTime has looked up and cached the time label.
            if (Audio358314.this.currentTimeView != null) {
                if (Audio358314.this.timeHidden) {
                    Audio358314.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio358314.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio358314.this.timeHidden = !Audio358314.this.timeHidden;
            }
        }
    });

    /**
     * Polls the service position once a second to move the seek bar and the current-time label. It
     * reposts itself on the seek bar only while the service is playing, so a pause or stop ends
     * the loop, and refreshSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio358314.this.audioService != null) {
                if (Audio358314.this.seekBar != null) {
                    int position = Audio358314.this.audioService.getPosition();
                    // A position of -1 means none is known, so the label shows 0:00.
                    if (position != -1) {
                        Audio358314.this.seekBar.setProgress(position);
                        Audio358314.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio358314.this.seekBar.setProgress(position);
                        Audio358314.this.setCurrentTime("0:00");
                    }
                    if (Audio358314.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the next tick to that view's message queue.
                        Audio358314.this.seekBar.postDelayed(Audio358314.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the activity title string as the screen title.
        return getString(R.string.Audio358314_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the navigation treats as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons and list, and restores saved dialog and
     * playlist flags. It then gets a playlist by one of three routes: a manager load for
     * expandable lists, a direct build from resource arrays otherwise, or waiting for a load
     * already running in the manager. Finally it binds volume keys to the music stream, loads an
     * ad, records the display rotation and sets the toolbar colors from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358314_activity_title);
        // The stub is inflated with NO_ID as its inflated id, so the inflated root keeps the id
        // given in the music_controls layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            // If inflation yields nothing, the stub is hidden instead.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields for updatePlayPauseButtons, while the other buttons
        // only need the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The RecyclerView and its layout manager must be set before any playlist path runs,
        // because refreshPlaylistView and playTrackAt read them.
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // layout when rows change.
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);
        // Set when a saved info fetch was pending. Like an open info dialog, this forces the
        // playlist load to use a zero maximum age.
        boolean dialogPending = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means the progress dialog was up; the managed-dialog restore shows
            // it again and onPrepareDialog restarts the fetch.
            if (this.pendingItem != null) {
                dialogPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts back the title shown before recreation.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Stays -1 when the launching intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartFirst = false;
        // When the manager is not already loading, the arrays are checked for expandability. An
        // expandable list is loaded through the manager with a one-day maximum age, 1000*60*60*24
        // = 86,400,000 ms, or with 0 ms while an info dialog or a pending fetch is being restored.
        // Any other list is built here.
        if (!Audio358314_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358314_track_types, R.array.Audio358314_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !dialogPending ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // using the stored shuffle and repeat modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio358314/playlist_806925_731714_358314";
                PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio358314_track_files, R.array.Audio358314_track_titles, R.array.Audio358314_track_descriptions, R.array.Audio358314_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358314_track_types, R.array.Audio358314_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the manager is expanding, refresh progress shows now or once the menu exists.
            if (Audio358314_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColors take its colors from the toolbar theme until a
        // palette swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the menu from audio_list_options_menu. Share is pinned to the bar with its icon, or
     * removed, depending on shareInMenu. Refresh is kept in refreshItem only when
     * needRefreshAction holds, and a progress request saved in progressWhenReady is applied now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without the refresh action, refreshItem is nulled so showRefreshAction falls back to the
        // progressWhenReady flag.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items change the mode and still go to the superclass, and the repeat items act
     * only when a playlist exists. Stop, share, refresh and go-to-current are handled here.
     * Anything left unhandled is offered to the superclass, and false is returned only when it
     * declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                // Setting handled to false passes the selection on to the superclass after the
                // mode change.
                handled = false;
            }
            break;
        case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                RepeatMode repeatMode = RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        // Stop reaches the service as a started-service intent carrying the service's own stop
        // action.
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            break;
        // The share text prefers the service: "listening to" plus its now-playing text, followed
        // by the item URI for remote items. Without a loaded track in the service,
        // buildNowPlayingText formats the playlist's current item. If both give nothing, the text
        // names whatever StringResolver returns for launcherIconRes.
        case R.id.share:
            {
                String buf = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // A now-playing text equal to no_track is not shared as a title.
                        if (!title.equals(this.getString(R.string.no_track))) {
                            buf = this.getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null) {
                        // A URI is only appended for remote items, with a space when a title came
                        // before it.
                        if (item2.isRemote()) {
                            if (buf.length() > 0) {
                                buf = buf + " ";
                            }
                            buf = buf + item2.uri;
                        }
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    buf = this.buildNowPlayingText(item2);
                }
                // An empty result at this point covers no service track, no current index, and an
                // item with neither a title nor a URI.
                if (buf.length() == 0) {
                    buf = this.getString(R.string.listening_to, StringResolver.resolve(this, this.launcherIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buf);
                this.startActivity(intent);
                handled = true;
            }
            break;
        // Saves the list position before asking the manager to rebuild the playlist, so
        // refreshPlaylistView can scroll back after the EXPANDED broadcast.
        case R.id.refresh:
            this.savePosition();
            this.expandPlaylist();
            buildEventName();
            this.getActivityTitleForAnalytics();
            break;
        // This entry only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and the current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Writes the info dialog state, the title texts and the refresh flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows and its view exists.
        // Otherwise the key is left out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // EXPANDED triggers a new expansion, SAVED triggers a load with a one-day maximum age,
            // and any other status leaves the list as it is.
            PlaylistStatus status = Audio358314_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Rebinds the services, registers the three local receivers dropped in onStop, then refreshes
     * the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The audio bind is guarded by serviceBound and bindRequested, so a bind already in
            // flight is not repeated.
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent regardless of the playerType field.
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no guard. It is matched by the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // process reach them.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshSeekBar();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the cache task, unbinds both
     * services, stops the blinker and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving, so two saves do not overlap.
        if (this.playlistExpandable && !Audio358314_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind still waiting for its callback, and both flags reset so the
        // next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // The blinker stops with the time label left visible, not in its hidden phase.
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these references makes the next refreshSeekBar look them up again, and a null
        // title view also makes it refill the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A vibrantColor of -1 means no swatch color, which leaves the controls background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // darkVibrantColor becomes the active tint, where -1 again means theme colors.
        this.applyToolbarColors(darkVibrantColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The repeat mode comes from the REPEAT_MODE preference, and is OFF when unset. The playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default. An
     * unknown stored name also throws from valueOf.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * the getPreferences file that savePosition and refreshPlaylistView use.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records three values in the activity's own preferences: the first fully visible row, the
     * playlist's playback state name, and its current index.
     */
    private void savePosition() {
        if (this.listLayoutManager != null) {
            // NO_POSITION, as in an empty or not-yet-laid-out list, is stored as row 0.
            int listIndex = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values exist before a later
                    // refreshPlaylistView reads listIndex.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for a non-null URI other than the one held in lastBadHtml. Live items use it to decide
     * whether to fetch station stats.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The checks short-circuit, so no File is built for a missing service or a null or empty name.
     * The cache service maps the name to a path before the existence check.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0
                && new File(this.cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Sets activeTint from the argument, or from the toolbar theme's primary text color when the
     * argument is -1. inactiveTint becomes the theme's secondary text color and falls back to
     * activeTint when the theme attribute does not resolve.
     */
    private void applyToolbarColors(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeTint = toolbarTitleColor;
        }
        // The inactive tint starts equal to the active one and changes only if the toolbar theme
        // resolves.
        this.inactiveTint = this.activeTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeTint);
        }
        // The transport buttons, the title and both time labels take the active tint.
        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the inactive tint until updateShuffleIcon
        // and updateRepeatIcon recolor them for their mode.
        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    /**
     * Before API 23 there is no system-settings write permission to check, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request code and track index, then asks before sending the user to the system
     * write-settings screen for this package. Declining or cancelling clears the stored pair.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        String msg = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app directly.
                    intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                    // Request code 50 is the value onActivityResult matches to resume the pending
                    // request.
                    Audio358314.this.startActivityForResult(intent, 50);
                }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio358314.this.pendingRequestCode = -1;
                    Audio358314.this.pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio358314.this.pendingRequestCode = -1;
                Audio358314.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as telephony present, and otherwise only PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        // The ringtone menu entry and setting a ringtone depend on this; notification and alarm
        // sounds do not.
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the row menu only for a valid index. Each entry's group id names the action (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), and its item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem menuItem = this.playlist.getItem(id);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony, while the other sound entries
            // need only their flag.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. An item id of -1 goes
     * straight to the superclass. Handled groups return true even when their preconditions fail
     * and nothing happens, and groups 11 to 19 carry cache and playback commands.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem menuItem;

        switch (groupId) {
        // onPrepareDialog for the progress dialog starts the actual fetch from pendingItem.
        case 6:
            if (this.playlist != null) {
                menuItem = this.playlist.getItem(index);
                if (menuItem != null) {
                    menuItem.type.isLive();
                    this.pendingItem = menuItem;
                    this.showDialog(3);
                }
            }
            return true;
        // Each set-as request first needs permission to write system settings. If it is missing,
        // the user is sent to grant it, and the request resumes from onActivityResult.
        case 1:
            if (this.ringtoneAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsAfterPermission(1, index);
                } else {
                    this.requestWriteSettingsThenSet(1, index);
                }
            }
            return true;
        case 2:
            if (this.notificationAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsAfterPermission(2, index);
                } else {
                    this.requestWriteSettingsThenSet(2, index);
                }
            }
            return true;
        case 3:
            if (this.alarmAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsAfterPermission(3, index);
                } else {
                    this.requestWriteSettingsThenSet(3, index);
                }
            }
            return true;
        // Shares one row's formatted text. A null item or a missing playlist gives a toast instead
        // of an intent.
        case 4:
            if (this.shareAllowed) {
                Intent intent = null;
                if (this.playlist != null) {
                    menuItem = this.playlist.getItem(index);
                    if (menuItem != null) {
                        String buf = this.buildNowPlayingText(menuItem);
                        // An item with neither a title nor a URI falls back to the same text as
                        // the options-menu share.
                        if (buf.length() == 0) {
                            buf = this.getString(R.string.listening_to, StringResolver.resolve(Audio358314.this, this.launcherIconRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, buf);
                    } else {
                        Toast.makeText(Audio358314.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio358314.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
            }
            return true;
        // Download-then-play for a cacheable, non-live item. A PLAY intent carries the index,
        // player type, playlist id, manager prefix and title, and is wrapped in a PendingIntent
        // for the cache service to fire, together with a PendingIntent for a playlist load.
        case 11:
            if (this.playlist != null) {
                menuItem = this.playlist.getItem(index);
                if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLive()) {
                    // Each PendingIntent gets a fresh IdGenerator request code, so an earlier
                    // PendingIntent for an equal intent with other extras is not matched and
                    // reused.
                    int requestId = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = menuItem.title;

                    Intent autoplayIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                    autoplayIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        autoplayIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", playlist.id);
                    }
                    autoplayIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358314_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoplayIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                    }
                    // The load intent travels inside the PLAY intent as its own PendingIntent, so
                    // whoever fires PLAY can also trigger the playlist load.
                    Intent loadIntent = Audio358314_PlaylistManager.createLoadIntent(this, "Audio358314_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    autoplayIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    PendingIntent autoplayIntent2 = PendingIntent.getService(this, requestId, autoplayIntent, 0);
                    // If getService yields no PendingIntent, the user gets a toast instead of a
                    // download.
                    if (autoplayIntent2 != null) {
                        // With a bound cache service the request is a direct call. Otherwise the
                        // same data goes into a DOWNLOAD intent that starts the service.
                        if (this.cacheService != null) {
                            this.cacheService.download(menuItem.uri, false, true, autoplayIntent2);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", menuItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent2);
                            this.startService(intent);
                        }
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        // A plain download without autoplay, using the same bound-or-start split.
        case 12:
            if (this.playlist != null) {
                menuItem = this.playlist.getItem(index);
                if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLive()) {
                    if (this.cacheService != null) {
                        this.cacheService.downloadItem(menuItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", menuItem.uri);
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
            }
            return true;
        // Cancelling needs the bound service; without it nothing happens.
        case 13:
            if (this.playlist != null && this.cacheService != null) {
                menuItem = this.playlist.getItem(index);
                if (menuItem != null) {
                    this.cacheService.cancelDownload(menuItem.uri);
                }
            }
            return true;
        // Both groups play the row, the same way a row tap does.
        case 14:
        case 15:
            this.playTrackAt(index);
            buildEventName();
            this.getActivityTitleForAnalytics();
            return true;
        // Pause and stop apply only when the service plays this list and the row is its current
        // track.
        case 16:
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            return true;
        case 17:
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
            return true;
        // Restarts a track from the beginning. For the service's current track it seeks to 0 and
        // also zeroes the position kept by the cache service. For any other row only the cache
        // position is reset, which needs the bound cache service.
        case 18:
            if (this.audioService != null && this.playlist != null) {
                boolean handled = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        // The cache service keys the stored position by the track's URI.
                        String url = this.playlist.getUri(index);
                        this.cacheService.setProgress2(url, 0);
                    }
                    handled = true;
                } else if (this.cacheService != null) {
                    String url = this.playlist.getUri(index);
                    this.cacheService.setProgress2(url, 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // Deletes the cached copy, directly when bound or else through a DELETE intent.
        case 19:
            if (this.playlist != null) {
                menuItem = this.playlist.getItem(index);
                if (menuItem != null) {
                    if (this.cacheService != null) {
                        this.cacheService.deleteItem(menuItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", menuItem.uri);
                        this.startService(intent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The second gate for set-as is the storage write permission. When it is missing, the request
     * code (1 to 3) doubles as the permission request code, so onRequestPermissionsResult can tell
     * the sound type. A rationale dialog comes before the system prompt when Android asks for one.
     */
    private void setAsAfterPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the pending code at click time, which still holds the value
                            // stored above unless it was cleared.
                            ActivityCompat.requestPermissions(Audio358314.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio358314.this.pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio358314.this.pendingRequestCode = -1;
                            Audio358314.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio358314.this.pendingRequestCode = -1;
                        Audio358314.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale to show, the system prompt opens directly under the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The permission is already held, so the request code selects the type and the sound
            // is set now, then the pending pair is cleared.
            switch (requestCode) {
            case 1:
                this.setAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types, using the
     * stored track index. An empty result array or a denial sets nothing. The pending pair is
     * cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Code 50 marks the return from the write-settings screen. The permission is checked again
     * instead of trusting the result code. If it is granted and a request is pending, the request
     * continues into the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsAfterPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager service to load the saved playlist file, with maxAge in milliseconds.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, answering NOT_LOADED
     * by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.action.LOAD", null, this, Audio358314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358314_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    // Hands the new playlist to the service, carrying over the current track if the service is playing the same list.
    private void syncServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist listService = this.audioService.getPlaylist();
            if (listService != null) {
                // The state check runs only when the service already holds a list. A service with
                // no list just receives newList below.
                Playlist.checkState();
                // When the service's list is not the activity's current list, newList replaces it
                // only if the two match under isSameAs. Otherwise the method returns and the
                // service keeps its own list.
                if (!listService.isEqualTo((Object) this.playlist)) {
                    if (!listService.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is kept if the item there is still the one it is
                    // playing. Otherwise the playing item is looked up in newList, first as an
                    // item and then by URI.
                    int index = listService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(listService.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);
                            if (index == -1) {
                                index = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newList.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Parks a new playlist in the manager as current, then asks the manager to fill it from the
     * four resource arrays and save it to the playlist file. Refresh progress stays visible until
     * the EXPANDED or ERROR_EXPANDING broadcast, or until onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio358314_PlaylistManager.class);
        // Unlike the build in onCreate, this expander gets no resource arrays; the intent extras
        // carry them to the manager.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio358314/playlist_806925_731714_358314";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist newList = expander.build();
        // Set before startService, so the manager already holds this instance when the EXPAND
        // intent arrives.
        Audio358314_PlaylistManager.setCurrentPlaylist(newList);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358314_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358314_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358314_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358314_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358314_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, and afterwards only swaps its playlist. When both the
     * playlist and the service exist, it then considers a pending autoplay or a first-track start.
     */
    private void refreshPlaylistView() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358314));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the row saved by savePosition, or to 0 when none was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // The requested track starts only while the service is stopped, or is paused on
            // another playlist. The request is cleared in either case, so it applies once.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !sameList)
                ) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoStartFirst) {
                    return;
                }
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !sameList)
                ) {
                    this.playTrackAt(0);
                }
            }
            this.autoStartFirst = false;
        }
    }

    /**
     * Marks the index as current in the activity's list, then asks the service to play it. The
     * full list goes to the service first, followed by a PLAY intent carrying TRACK_INDEX. The
     * title view reference is dropped so the next refreshSeekBar refills the title.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, not the playlist. Without an adapter item or a service,
        // nothing is sent, though the list's current index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            // If the connection is not live yet, the same intent is used to bind.
            // onServiceConnected then refreshes the seek bar, so the refresh here is skipped.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshSeekBar();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressWhenReady for onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progress = false;
        }
        this.progressWhenReady = progress;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The list is parked in the manager before the SAVE intent starts, so the manager saves this
     * instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.action.SAVE", null, this, Audio358314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358314_playlist.json");
        Audio358314_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only when a service exists and the playlist matches the service's list under isSameAs.
     * Receivers and controls use it to ignore a service that is playing some other list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, and that the index
     * is valid with an item, then checks the item's type and telephony. Each failure ends with a
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsType(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot be set as any sound type.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds go ahead.
                    if (!this.hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to labels, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Receives a finished info fetch. It clears the task and pending item right away, then does
     * the UI work on the main thread: it removes the progress dialog, composes the info texts and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamStatus.empty() is compared by identity and means no station stats. Only
                    // the title and description are shown then.
                    if (result != null && result != StreamStatus.empty()) {
                        StringBuilder buf;
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            buf = new StringBuilder();
                            // With a song title, the title block reads the item title, a blank
                            // line, then the song. For example, "Radio" and "Tune" show as
                            // "Radio", "", "Tune".
                            buf.append(item.title).append(lineSeparator).append(lineSeparator).append(result.getSongTitle());
                            Audio358314.this.trackInfoTitle = buf.toString();
                        } else {
                            Audio358314.this.trackInfoTitle = item.title;
                        }
                        buf = new StringBuilder();
                        // The stats block has five lines: online or offline (online != 0), current
                        // and unique listeners, peak, maximum and bitrate.
                        buf.append(Audio358314.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                        .append(Audio358314.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                        .append(Audio358314.this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                        .append(Audio358314.this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                        .append(Audio358314.this.getString(R.string.metadata_bitrate, result.bitrate));

                        Audio358314.this.trackInfoShoutcast = buf.toString();
                    } else {
                        Audio358314.this.trackInfoTitle = item.title;
                        Audio358314.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so those dialog sections
                    // stay hidden.
                    Audio358314.this.trackInfoArtist = "";
                    Audio358314.this.trackInfoAlbum = "";
                    Audio358314.this.trackInfoYear = "";
                    Audio358314.this.trackInfoDescription = item.description;
                    Audio358314.this.trackInfoScrollY = 0;
                    Audio358314.this.showingTrackInfo = true;
                    Audio358314.this.showDialog(2);
                    Audio358314.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative indexes are ignored, and any other index plays the same way as the play entry of
     * the context menu.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Formats an item for the "listening to" text. Album, artist and year are added in brackets in
     * that order, joined by ", " and skipping empty ones. For example, title "Song" with artist
     * "Band" gives "Song (Band)". Remote items then get a space and their URL. Without a title,
     * only the URL is used. A null item, or one with neither title nor URL, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String headline = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // With all three parts present the suffix reads, for example, "Song (Album, Band,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote item, "Song (Band)" with URI u becomes "Song (Band) u".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                headline = title;
            } else {
                if (item.uri != null) {
                    if (item.uri.length() > 0) {
                        headline = item.uri;
                    }
                }
            }
        }
        // An empty headline stays empty, so callers can fall back to their own text.
        return headline.length() > 0 ? this.getString(R.string.listening_to, headline) : "";
    }

    /**
     * Routes transport and indicator taps by view id. Prev and next go to the service only when it
     * plays this list; otherwise they just move the list's cursor and redraw the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the index sent is 0; otherwise the list's current index
                    // is sent as it is.
                    int trackId = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service plays this list, it moves the track itself and its broadcasts
                // update the screen.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode;
                ShuffleMode shuffleMode2 = this.getShuffleMode();
                // The shuffle indicator toggles between the two modes and shows a toast naming the
                // new mode.
                if (shuffleMode2 == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                RepeatMode repeatMode;
                RepeatMode repeatMode2 = this.getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode2) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list, reshuffling it when shuffle is turned on, then to
     * the service's list. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist listService = null;
        if (this.audioService != null) {
            listService = this.audioService.getPlaylist();
        }
        if (listService != null) {
            listService.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity list or its order
                // differs from the activity's. This way an instance shared with the activity,
                // already shuffled above, is not shuffled twice.
                if (this.playlist != null ? !listService.hasSameOrder(this.playlist) : true) {
                    listService.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        // Menu changes pass null, so only indicator taps show a toast.
        if (toastText != null) {
            if (toastText.length() > 0) {
                this.showToast(toastText);
            }
        }
    }

    /**
     * The repeat mode is set on the service first, then on the activity's list, the icon and
     * REPEAT_MODE. Menu calls pass null text and show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                this.showToast(toastText);
            }
        }
    }

    /**
     * Creates the shared Toast on first use and then only replaces its text, so each call cuts off
     * the previous message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by which. A back press or
     * outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, listener);
        dialog.setNegativeButton(android.R.string.cancel, listener);
        dialog.setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Shuffle on keeps the current drawable and uses the active tint. Sequential resets the
     * drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int inactiveTint = this.inactiveTint;
            int activeTint = this.activeTint;
            switch (shuffleMode) {
            case SHUFFLE:
                activeTint = this.activeTint;
                button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                inactiveTint = this.inactiveTint;
                button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint. OFF and ALL_TRACKS share the
     * plain repeat drawable and differ only by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int inactiveTint = this.inactiveTint;
            int activeTint = this.activeTint;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                inactiveTint = this.inactiveTint;
                view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                activeTint = this.activeTint;
                view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                activeTint = this.activeTint;
                view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                inactiveTint = this.inactiveTint;
                view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Looks up the label on first use and caches it; the blinker reads that cached reference.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Pause shows only when playback is starting or running and the service plays this list. In
     * every other case play shows instead.
     */
    private void updatePlayPauseButtons(boolean isStarting) {
        boolean isPlaying = isStarting;
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar on each call. The bar is enabled only while the service plays this
     * list; then its max is the duration, progress and labels come from the service, and the
     * buttons follow the playing state. Otherwise the bar is disabled.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refilled only after its view reference was dropped, as onStop
                    // and playTrackAt do.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String timeText;
                    int trackTime = this.audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00", and an unknown duration of -1 also
                    // shows as "0:00".
                    if (trackTime != -1) {
                        this.seekBar.setProgress(trackTime);
                        timeText = TimeFormatter.format(trackTime);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTime(timeText);
                    trackTime = this.audioService.getDuration();
                    if (trackTime != -1) {
                        timeText = TimeFormatter.format(trackTime);
                    } else {
                        timeText = "0:00";
                    }
                    this.setTotalTime(timeText);
                    // The one-second updater starts only while playing. While paused the position
                    // stays fixed.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio358314.this.audioService != null) {
                                if (Audio358314.this.isPlayingThisPlaylist()) {
                                    Audio358314.this.audioService.seekTo(progress);
                                }
                                Audio358314.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // The buttons are set from the service's playing state, which
                // updatePlayPauseButtons narrows again to this list.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track info view with an OK button, and 3 is an indeterminate
     * progress dialog shown while info loads. Android calls this once per id and calls
     * onPrepareDialog on each show, so the content is filled there; removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(this.trackInfoView);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Closing the info dialog clears the flag, so the dialog is not reopened after
                    // recreation.
                    Audio358314.this.showingTrackInfo = false;
                }
            };
            builder.setPositiveButton(android.R.string.ok, clickListener);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio358314.this.showingTrackInfo = false;
                }
            };
            builder.setOnCancelListener(cancelListener);
            dialog = builder.create();
            break;
        case 3:
            // The progress dialog can be cancelled, and cancelling it stops the fetch through the
            // listener below.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the wait stops the fetch and forgets the item. When no task is
                    // running, the cancel leaves the fields as they are.
                    if (Audio358314.this.infoTask != null) {
                        Audio358314.this.infoTask.cancel(true);
                        Audio358314.this.infoTask = null;
                        Audio358314.this.pendingItem = null;
                        Audio358314.this.removeDialog(3);
                    }
                }
            };
            progressDialog.setOnCancelListener(cancelListener2);
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the view from the trackInfo fields, and for dialog 3 it starts the
     * info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                // A missing title shows the track_has_no_title string.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                } else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
            View lineView = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoAlbum);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoYear);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoShoutcast);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            headerView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoDescription);
                    textView2.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout by posting to the
                    // ScrollView, and only when the description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio358314.this.trackInfoScrollY);
                            }
                        };
                        scrollView.post(runnable);
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live items fetch station stats, local assets are read from the APK assets, and
            // anything else is read from its remote file. A missing item posts a failure runnable
            // instead.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live item is fetched only when hasNewHtml accepts its URI. Otherwise the
                    // dialog opens at once with StreamStatus.empty().
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        ItemSelectionListener listener = new ItemSelectionListener(this, item);
                        MetadataFetchTask infoTask = new MetadataFetchTask(listener);
                        this.infoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    this.infoTask = infoTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new ItemRetryRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by RemoteInfoTask from their
                // URI.
                RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                this.infoTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, TrackInfoFailureRunnable is posted on the UI handler.
            if (this.uiHandler != null) {
                this.uiHandler.post(new TrackInfoFailureRunnable(this));
            }
        }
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
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist, apply the stored modes, sync it with the service and redraw the list. NOT_LOADED
     * falls back to expansion, SAVED is ignored, and an ERROR with an ERROR_EXPANDING status hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean psync = true;
            if ("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // psync stays true only when a service exists and holds either no list or one
                // matching the activity's list. A null service clears it, so the direct hand-over
                // below never runs without a service.
                if (Audio358314.this.audioService == null
                        || Audio358314.this.audioService.getPlaylist() != null
                        && !Audio358314.this.audioService.getPlaylist().isSameAs(Audio358314.this.playlist)) {
                    psync = false;
                }
                RepeatMode repeatMode = Audio358314.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio358314.this.getShuffleMode();
                Playlist newList = Audio358314_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio358314.this.playlist = newList;
                    Audio358314.this.playlist.repeatMode = repeatMode;
                    Audio358314.this.playlist.shuffleMode = shuffleMode;
                    Audio358314.this.syncServicePlaylist(Audio358314.this.playlist);
                    Audio358314.this.refreshPlaylistView();
                    Audio358314.this.updateShuffleIcon(Audio358314.this.getShuffleMode());
                    Audio358314.this.updateRepeatIcon(Audio358314.this.getRepeatMode());
                    // LOADED writes the adopted list back to the playlist file. EXPANDED does not
                    // need to, because its expansion was requested with saving.
                    Audio358314.this.savePlaylist();
                    // psync was decided against the previous list, before that list was replaced
                    // above.
                    if (psync) {
                        Audio358314.this.audioService.setPlaylist(Audio358314.this.playlist);
                        Audio358314.this.audioService.startIndex = 0;
                    }
                    Audio358314.this.refreshSeekBar();
                    // A paused service playing this list restarts the blinking time label.
                    if (Audio358314.this.audioService != null) {
                        if (Audio358314.this.isPlayingThisPlaylist()) {
                            if (Audio358314.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Audio358314.this.blinker != null) {
                                    Audio358314.this.blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from resources
                // instead.
                Audio358314.this.expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio358314.this.audioService == null
                        || Audio358314.this.audioService.getPlaylist() != null
                        && !Audio358314.this.audioService.getPlaylist().isSameAs(Audio358314.this.playlist)) {
                    psync = false;
                }
                RepeatMode repeatMode = Audio358314.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio358314.this.getShuffleMode();
                Playlist newList = Audio358314_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Audio358314.this.playlist = newList;
                    Audio358314.this.playlist.repeatMode = repeatMode;
                    Audio358314.this.playlist.shuffleMode = shuffleMode;
                    Audio358314.this.syncServicePlaylist(Audio358314.this.playlist);
                    Audio358314.this.refreshPlaylistView();
                    Audio358314.this.updateShuffleIcon(Audio358314.this.getShuffleMode());
                    Audio358314.this.updateRepeatIcon(Audio358314.this.getRepeatMode());
                    if (psync) {
                        Audio358314.this.audioService.setPlaylist(Audio358314.this.playlist);
                        Audio358314.this.audioService.startIndex = 0;
                    }
                }
                // Progress hides even when the manager had no playlist to hand over.
                Audio358314.this.hideRefreshAction();
            } else if (!"com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app806925.Audio358314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio358314.this.hideRefreshAction();
                        break;
                    default:
                        break;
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
     * Mirrors service broadcasts into the controls, but only when the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other list are dropped before the action is read further.
            if (!Audio358314.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the new title and the pause button, stops the blinking, and
                // resets the position to 0:00.
                case Preparing:
                    if (Audio358314.this.audioService != null) {
                        Audio358314.this.setTrackTitle(Audio358314.this.audioService.getNowPlayingText());
                    }
                    Audio358314.this.updatePlayPauseButtons(true);
                    if (Audio358314.this.blinker != null) {
                        if (Audio358314.this.currentTimeView != null) {
                            Audio358314.this.blinker.stop();
                            Audio358314.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (Audio358314.this.seekBar != null) {
                        Audio358314.this.seekBar.setProgress(0);
                    }
                    Audio358314.this.setCurrentTime("0:00");
                    break;
                // Stopped resets the position and buttons. The title is cleared unless it already
                // shows no_track.
                case Stopped:
                    if (Audio358314.this.seekBar == null) {
                        Audio358314.this.seekBar = (SeekBar) Audio358314.this.findViewById(R.id.seekbar);
                    }
                    if (Audio358314.this.seekBar != null) {
                        Audio358314.this.seekBar.setProgress(0);
                    }
                    Audio358314.this.setCurrentTime("0:00");
                    Audio358314.this.updatePlayPauseButtons(false);
                    if (Audio358314.this.blinker != null) {
                        if (Audio358314.this.currentTimeView != null) {
                            Audio358314.this.blinker.stop();
                            Audio358314.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (Audio358314.this.statusText != null) {
                        if (!Audio358314.this.statusText.equals(Audio358314.this.getString(R.string.no_track))) {
                            Audio358314.this.setTrackTitle("");
                        }
                    }
                    break;
                // Playing refreshes the seek bar, which restarts the one-second updater.
                case Playing:
                    Audio358314.this.refreshSeekBar();
                    Audio358314.this.updatePlayPauseButtons(true);
                    if (Audio358314.this.blinker != null) {
                        if (Audio358314.this.currentTimeView != null) {
                            Audio358314.this.blinker.stop();
                            Audio358314.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Paused shows the play button and starts the time blinker.
                case Paused:
                    Audio358314.this.updatePlayPauseButtons(false);
                    if (Audio358314.this.blinker != null) {
                        Audio358314.this.blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after each state change.
                RecyclerView.Adapter adapter = Audio358314.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                // A position extra that is missing reads as 0.
                if (Audio358314.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    Audio358314.this.seekBar.setProgress(position);
                    Audio358314.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped, non-empty
                // text is blanked unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio358314.this.audioService != null
                            && Audio358314.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio358314.this.statusText != null
                            && !Audio358314.this.statusText.equals(Audio358314.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio358314.this.getString(R.string.no_track);
                }
                Audio358314.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio358314.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's item state with the playlist on a background thread and
     * returns whether anything changed. With a service, each tracked URI gets pin, download and
     * playing-state handling, and the service's current item is then marked STREAMING, PLAYING or
     * PAUSED. Without a service, only the pin handling runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358314 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both settings are read once per run, so a change during a run takes effect on
                // the next one.
                boolean keepCached = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem serviceItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A pinned item keeps its pin only while caching is enabled and
                                // its file exists.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state checked below is the one on the cacheItem fetched
                                // above.
                                CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only for cacheable, non-live items.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isServiceItem)
                                ) {
                                    this.activity.cacheService.setItemState(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its playback state even when the
                            // cache service does not track it.
                            if (isPlayingThisPlaylist && isServiceItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(url, CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service there is no current item, so only pinning and unpinning
                    // apply, and rows that need neither skip ahead.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The result is always a Boolean, which onPostExecute unboxes.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled, something changed,
         * and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
