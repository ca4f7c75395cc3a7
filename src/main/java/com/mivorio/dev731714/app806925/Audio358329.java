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
 * Acts as the click listener of every control button and as both PlaylistAdapter listener
 * interfaces, which is why refreshAdapter passes this activity three times to the adapter
 * constructor.
 */
public class Audio358329 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it with the fixed
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text given to setTrackTitle. It is saved under StatusText, restored in onCreate, and
     * compared with the no_track string before the Stopped state and the now-playing handler clear
     * the title.
     */
    private String statusText;

    /**
     * Set only by onToolbarSwatchReady when it gets a real color (not -1), and then used as the
     * background of the music controls layout.
     */
    private int toolbarColor;

    private static boolean enabledByDefault = true;

    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, and the
     * dialog's OK button and cancel listener clear it. onPrepareDialog fills the dialog only while
     * it is true, and onCreate reads it back from ShowingTrackInfo.
     */
    boolean trackInfoVisible;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it only
     * while the dialog is visible, showTrackInfo resets it to 0, and onPrepareDialog applies it
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * The five track* texts below hold what the track info dialog shows; each survives recreation
     * through a TrackInfo* key in the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while DIALOG_WORKING is shown. It is saved as the
     * GettingTrackInfo parcelable, and a non-null value on recreation makes onCreate treat the
     * dialog as active.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch gave no data. isNewBadHtml compares against
     * it so a repeated request for that URI skips the network fetch and shows an empty status at
     * once; it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * The three receivers are created and registered in onStart only while null, and are
     * unregistered and set back to null in onStop, so each start registers exactly one instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects. Callers check it for null and fall back to starting
     * AudioCacheService with an intent when the binding is absent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnection cacheBinding;
    /**
     * Whether the playlist comes through the playlist manager instead of being built in place. It
     * picks load versus build in onCreate, drives saving in onStop and reloading in onRestart, and
     * is kept in saved state as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshAdapter starts track 0 once both the service and
     * a playlist exist, and then clears it; autoPlayTrack takes precedence when it is set.
     */
    private boolean autoPlayPending;

    /**
     * seekBar and trackTitleView are set to null in onStop and looked up again later;
     * updateSeekBar re-fetches seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Looked up lazily in onCreate and in updatePlayPauseButtons, so either place can run first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id handed to StringResolver.resolve when building fallback share text; it starts at
     * -1 and nothing in this class changes it.
     */
    int fallbackIconRes = -1;

    /**
     * A sound request waiting on a permission step, with -1 meaning none. pendingSoundType is
     * filled from the track position given to applyRingtoneWithPermission and
     * requestWriteSettingsPermission, so it is later passed to setAsSound as a position. Both are
     * reset to -1 once the request is served or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Obtained in onCreate, before onStart registers receivers with it; all service and playlist
     * manager events arrive through this in-process broadcaster.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background cache sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the options menu keeps its refresh item. It is set whenever the playlist turns out
     * to be expandable and is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Records that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu then expands the item. Saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item while the menu keeps it, otherwise null; updateRefreshMenuItem and
     * hideRefreshMenuItem expand and collapse it.
     */
    private MenuItem refreshItem;
    /**
     * A single Toast reused by showToast, so a quick second message replaces the text of the first
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyToolbarColor replaces it from the toolbar theme, and
     * the starting value stays when the theme attribute does not resolve.
     */
    private int defaultTintColor = -536870913;
    private int activeTintColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when both
     * describe the same playlist, so that selection changes are seen by both sides.
     */
    private Playlist playlist;
    /**
     * These flags gate the ringtone, notification and alarm entries in onCreateContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare gates the per-track share entry, and shareVisible decides whether the options menu
     * keeps its share item.
     */
    private boolean canShare = true;
    private boolean shareVisible = true;
    /**
     * Set on connection and cleared only in onDestroy; an unexpected disconnect clears
     * serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    /* Toggled on each blink of the current time view */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, on the main thread, so callbacks from fetch tasks
     * can post dialog changes back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate, or -1 when no default display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, either
     * by the service connection or by refreshAdapter, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /* ServiceConnection implementation, gets called when the AudioService starts */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be the app's ServiceBinder; the service instance is read
            // through its serviceRef.
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refresh the seek bar
            updateSeekBar();
            isVerboseLogging();

            // Check flags in the AudioService component to see what the playback state is
            if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reconnecting while the service is paused on this playlist resumes the blinking
                // time label that a Paused broadcast would otherwise start.
                if(blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // If the service has no playlist yet, hand it ours; if it plays the same one, adopt it
            if(playlist != null && audioService != null) {
                // When the service already plays a non-empty playlist that isSameAs this one, the
                // activity adopts the service's instance so both share the current index; a
                // different non-empty playlist is left alone.
                Playlist playing = audioService.getPlaylist();

                if(playing != null && playing.size() != 0) {
                    if(playlist.isSameAs(playing)) {
                        playlist = playing;
                        audioService.startIndex = 0;
                        // isCachingEnabled always returns false, so auto-start is switched off
                        // here.
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();

                        // The adapter has to point at the adopted instance too, or the rows would
                        // show the activity's old copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist, starting at index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();

                // Auto-play waits for both the service and a playlist. An explicit AutoPlayTrack
                // index wins over autoPlayPending, and both are cleared so playback starts only
                // once; when the playlist is still loading, refreshAdapter performs the same step
                // later.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the persisted modes, which getShuffleMode and
            // getRepeatMode read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // The cache service is told to switch to one fixed data file and to prefetch a second,
            // per-activity one, right after binding.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358329_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; cacheService keeps its reference, so later null checks
            // on it still pass after a disconnect.
            cacheBound = false;
            cacheBinding = null;
            isCachingEnabled();
        }
    };

    /**
     * Its onReceive only calls isCachingEnabled, which always returns false.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Each run toggles currentTimeView between visible and invisible, so repeated runs make it
     * blink. It is started for the Paused state and stopped in the other states and in onStop,
     * which also make the label visible again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time view while playback is paused
            if(currentTimeView != null) {
                // blinkState starts false, so the first run hides the label.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358329_activity_title);

        // Inflate the music controls stub manually
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id declared in the
            // music_controls layout.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            // A failed inflation hides the stub so no empty space is left for the controls.
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need their click listener.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler view; it is dereferenced without a null
        // check here and in several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was showing or an info fetch was in progress at save
        // time; onCreate uses it to request the playlist without the one-day age limit.
        boolean trackInfoException;
        if(savedInstanceState != null) {
            trackInfoException = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoVisible = trackInfoException;
            // The key must match the one written in onSaveInstanceState character for character,
            // or the last failed stream is forgotten across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                trackInfoException = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text through setTrackTitle so statusText and the visible label
            // agree.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoException = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // An absent extra yields -1, meaning no track should auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already loading, the activity decides here whether to
        // request a load or to build the playlist from resources.
        if(!Audio358329_PlaylistManager.isLoading(this)) {
            // Check to see if the playlist can be expanded remotely
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio358329_track_types, R.array.Audio358329_track_files);

            if(playlistExpandable) {
                refreshNeeded = true;

                // Reload immediately while track info is shown, otherwise only if older than a day
                long maxAge = 0;
                if(!trackInfoVisible && !trackInfoException) {
                    // 24 * 60 * 60000 is 86,400,000 ms; in the other case maxAge stays 0.
                    maxAge = 24 * 60 * 60000; // One day, in milliseconds
                }

                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the bundled track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so a built playlist and an expanded one
                // carry the same key.
                expander.key = "Audio358329/"
                        + "playlist_806925_731714_358329";

                // Titles, descriptions and types are taken from parallel resource arrays matched
                // to the files array.
                Playlist.PlaylistExpander expanded = expander.withResources(this, R.array.Audio358329_track_files,
                        R.array.Audio358329_track_titles, R.array.Audio358329_track_descriptions,
                        R.array.Audio358329_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                // The non-expandable path has its playlist right away, so the adapter can be
                // created in the same pass.
                playlist = expanded.build();

                refreshAdapter();
            }
        } else {
            // A fresh start while the manager is loading still computes expandability, while a
            // recreated activity keeps the flags restored from the bundle.
            if(savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358329_track_types, R.array.Audio358329_track_files);
            }

            // If the playlist manager is busy, show the refresh progress
            if(Audio358329_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so this normally only sets
                // progressPending for onCreateOptionsMenu to act on.
                updateRefreshMenuItem();
            }
        }

        // Set this so that volume hardware buttons control the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is kept in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if(d != null) {
            displayRotation = d.getRotation();
        }

        // Passing -1 makes applyToolbarColor derive the tint from the toolbar theme;
        // onToolbarSwatchReady repeats this with real colors later.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same content ad layout used in onCreate when the base class
        // reports that delayed loading may proceed.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a preference change is picked up when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting for a connection, since onStart runs
        // again after every onStop.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is passed in the start intent; onClick and the download-and-play
            // action send the same value.
            startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null) {
            // Listens for playback state, now-playing text, position, track change and error
            // broadcasts from AudioService; AudioServiceReceiver ignores them unless this playlist
            // is the one playing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            // Results from SetRingtoneService for a sound requested through setAsSound.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            // Results of the LOAD, EXPAND and SAVE requests this activity sends to
            // Audio358329_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet, this only disables the seek bar; the service connection calls it
        // again once the service exists.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending, so a recreated activity with no
        // pendingItem does not re-enter the working dialog.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoVisible);
        // The scroll position is captured only while the dialog shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if(trackInfoVisible && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // Progress and refresh state are kept so a recreated menu shows the same refresh item and
        // progress.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist selection each time the activity leaves
        // the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving it
        if(playlistExpandable && !Audio358329_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService is called only when a bind was actually requested, since unbinding a
        // connection that was never bound throws.
        if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is bound unconditionally in onStart, so it is unbound
        // unconditionally here.
        unbindService(cacheConnection);
        cacheBound = false;

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops blinking and makes the time label visible, so it is not left hidden when the
        // activity returns.
        if(blinkRunner != null) {
            blinkRunner.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Drop view references so they are looked up again later
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears progressPending; a later EXPANDED broadcast
        // cannot reach this activity until onStart registers again.
        hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy() {
        // An in-flight info fetch is cancelled so its result does not arrive for a destroyed
        // activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, expand or reload it as its status requires
        if(playlistExpandable) {
            // Runs only for an expandable playlist, and refreshes the ad first.
            AdManager.refresh();

            PlaylistStatus status = Audio358329_PlaylistManager.getStatus(this);
            // EXPANDED status triggers a new expansion; SAVED status reloads the file with the
            // same one-day limit used in onCreate.
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void onToolbarSwatchReady(int rgbColor, int rgbActive) {
        // -1 means no swatch color was found, so the controls keep their current background.
        if(rgbColor != -1) {
            toolbarColor = rgbColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // rgbActive becomes the default tint; -1 makes applyToolbarColor fall back to the theme
        // text color.
        applyToolbarColor(rgbActive);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358329_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and asks it to start at the
            // playlist's current index, or 0 without a playlist; for example, a selection of 3
            // sends TRACK_INDEX 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the local selection moves, and the rows are rebound to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        // Get the adapter that is assigned to the RecyclerView
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            // This causes the ViewHolders to rebind
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Get the adapter that is assigned to the RecyclerView
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            // This causes the ViewHolders to rebind
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so it flips whatever was last saved rather
                // than the playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        // Going to repeat one song
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Going to repeat all songs
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Going to turn off repeat
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share Action
        if(shareVisible) {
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

        // Refresh Action
        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload, which lets it add its own menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle Mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The submenu entry matching the persisted shuffle mode is marked checked each
                // time the menu opens.
                int idShuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleMenuItem = shuffleMenu.findItem(idShuffleMode);
                if(shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Repeat Mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting choice, so any repeat mode without its own case checks the
                // off entry.
                int idRepeatMode = R.id.repeat_mode_off;

                switch(repeatMode) {
                    case ONE_TRACK:
                        idRepeatMode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idRepeatMode = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(idRepeatMode);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean success = false;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.refresh:
                // A manual refresh saves the scroll position first, then starts an expansion,
                // which also turns on the refresh progress.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                success = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries are handled here only with a playlist; without one they fall
                // through to the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.share:
                String shareText = "";

                // With a track loaded in the service, the text is the service's now-playing text
                // (unless empty or no_track) followed by the URI of a remote item; for example,
                // text T and remote URI U give listening_to(T) then a space and U.
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playing = audioService.getCurrentItem();
                    if(playing != null && playing.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + playing.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the listening_to format filled with the string resolved
                // from fallbackIconRes.
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StringResolver.resolve(this, fallbackIconRes));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                success = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave success false, so the item is also passed to the base
                // class after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null) {
                    // Stop is reported as handled even when no service is connected.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;

            default:
                break;
        }

        // Items not handled above, or refused for lack of a playlist, go to the base class.
        if(!success) {
            if(super.onOptionsItemSelected(item)) {
                success = true;
            }
        }

        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // Each request code maps to one RingtoneManager type; pendingSoundType holds the
                // track position saved before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is dropped after any result, granted or not.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result of the write-settings screen is handled here; a pending sound request
        // resumes only when the permission was granted on that screen.
        if (requestCode == WRITE_SETTINGS_REQCODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingSoundType != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service is bound and plays a playlist that isSameAs the activity's;
     * service events for any other playlist are ignored by AudioServiceReceiver.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reconciles the cache service's per-track records with the playlist off the main thread and
     * returns whether anything changed, so onPostExecute can rebind the rows. owner must be set
     * before execute, since every step reads owner's fields.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358329 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if(ownerPlaylist != null && owner.cacheService != null) {
                // When this flag is false, every persistence check below fails, so pinned items
                // lose their pin and downloaded ones are reset.
                boolean hasExternalStorage = NetworkUtils.isCacheEnabled();
                boolean needsDownload = NetworkUtils.isDownloadAllowed();

                if(owner.audioService != null) {
                    // See if this playlist is what is currently being played
                    boolean playlistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item of
                    // this playlist matches as current.
                    final AudioItem current = (playlistPlaying) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass so onStop's cancel ends the sweep
                    // early.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = owner.playlist.getItem(index);

                        if(item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);

                            if(owner.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // A pinned record keeps its pin only if caching is on and a
                                // non-empty file name points to a file that exists at the path the
                                // cache service gives for its key.
                                if (cacheItem.pinned) {
                                    // Check to see if the persistent file is still available
                                    boolean persistent = (hasExternalStorage && (owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getFilePath(cacheItem.key)).exists())));

                                    if (!persistent) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean persistent = (hasExternalStorage && (owner.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(owner.cacheService.getFilePath(cacheItem.key)).exists())));
                                    if(persistent) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading only when
                                // downloads are allowed.
                                if (needsDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        // Start downloading this item
                                        owner.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // Sync the playing/paused status of the current item
                            if(playlistPlaying && isCurrent) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and no update in any
                                // other state.
                                CacheItem.CacheState newState;
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.cacheService.setItemState(fromUri, newState);

                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = owner.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = owner.playlist.getItem(index);

                        if(item != null) {
                            final String fromUri = item.uri;

                            if(owner.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);

                                if(cacheItem.pinned) {
                                    // Check to see if the persistent file is still available
                                    final boolean persistent = (hasExternalStorage &&
                                            (owner.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(cacheItem.key))).exists()));
                                    if(persistent) {
                                        // A pinned item whose file still exists needs no change
                                        // and is skipped without marking the sweep changed.
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Unpinned records in any state other than DOWNLOADED are
                                        // skipped.
                                        continue;
                                    }
                                    final boolean persistent = (hasExternalStorage &&
                                            (owner.cacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getFilePath(cacheItem.key))).exists()));
                                    if(persistent) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are rebound only when the task finished uncancelled and reported a change.
            if(!isCancelled() && changed && owner.recyclerView != null) {
                // Get the adapter that is assigned to the RecyclerView
                final RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /* Runnable to update the seek bar as a song is playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Get the new position from the player engine
            // and update the seek bar
            if(audioService != null) {
                if(seekBar != null) {
                    // A position of -1 means the service has none; the bar is given -1 and the
                    // label shows 0:00.
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);

                        String posStr = TimeFormatter.format(position);
                        setCurrentTime(posStr);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Post Runnable again in 1 second to update in another sec
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Called by the Adapter when a track is selected
        if(position < 0) {
            // A negative position, such as RecyclerView.NO_POSITION, is ignored.
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Called by the Adapter when a context menu is created for a track
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The item id carries the track position and the group id the action, which
                // onContextItemSelected decodes.
                menu.add(GROUP_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone type, while notification and alarm entries
            // do not.
            if(canSetRingtone && hasPhoneService()) {
                menu.add(GROUP_ITEM_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotification) {
                menu.add(GROUP_ITEM_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarm) {
                menu.add(GROUP_ITEM_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(canShare) {
                menu.add(GROUP_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the track index, the group ID the action
        int track = item.getItemId();
        if(track != -1) {
            int groupId = item.getGroupId();
            if(groupId != GROUP_ITEM_TRACK_INFO) {
                boolean trackEvent = false;
                switch(groupId) {
                    case GROUP_ITEM_SET_RINGTONE:
                        if(canSetRingtone) {
                            // When system settings can be written, the sound request runs now;
                            // otherwise the write-settings screen is offered first and the request
                            // resumes in onActivityResult. Either way the event is consumed.
                            if (canWriteSettings()) {
                                applyRingtoneWithPermission(REQUEST_SET_RINGTONE, track);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_RINGTONE, track);
                            }
                            return true;
                        }
                        break;

                    case GROUP_ITEM_SET_NOTIFICATION:
                        if(canSetNotification) {
                            if (canWriteSettings()) {
                                applyRingtoneWithPermission(REQUEST_SET_NOTIFICATION, track);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, track);
                            }
                            return true;
                        }
                        break;

                    case GROUP_ITEM_SET_ALARM:
                        if(canSetAlarm) {
                            if (canWriteSettings()) {
                                applyRingtoneWithPermission(REQUEST_SET_ALARM, track);
                            } else {
                                requestWriteSettingsPermission(REQUEST_SET_ALARM, track);
                            }
                            return true;
                        }
                        break;

                    case GROUP_ITEM_SHARE:
                        if(canShare) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                // The shared text describes the chosen track, not the one playing.
                                AudioItem itemToShare = playlist.getItem(track);
                                if (itemToShare != null) {
                                    String shareText = buildNowPlayingText(itemToShare);

                                    // Make sure it is not empty
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                StringResolver.resolve(this, fallbackIconRes));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    case GROUP_ACTION_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem itemChosen = playlist.getItem(track);
                            // Only remote, non-live items can be downloaded and then played.
                            if (itemChosen != null && itemChosen.isRemote() && !itemChosen.type.isLive()) {
                                // Each PendingIntent gets its own code from
                                // IdGenerator.next(). PendingIntents that share a request
                                // code and an equal intent resolve to the same token.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = itemChosen.title;

                                // This play intent is wrapped in a PendingIntent and handed to the
                                // cache service, which can start playback of the track once it is
                                // downloaded.
                                Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", track);
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio358329_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                                }

                                // A second PendingIntent, with its own request code, lets the
                                // receiver reload the playlist file when it handles the play
                                // intent.
                                Intent loadIntent = Audio358329_PlaylistManager.createLoadIntent(this,
                                        "Audio358329_playlist.json");
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With a bound cache service the request goes straight to it;
                                    // otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying the same URI and autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(itemChosen.uri, false, true, service);
                                    } else {
                                        Intent i = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", itemChosen.uri);
                                        i.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", service);
                                        startService(i);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;

                    case GROUP_ACTION_CACHE_ADD:
                        if (playlist != null) {
                            AudioItem itemChosen = playlist.getItem(track);
                            if (itemChosen != null && itemChosen.isRemote() && !itemChosen.type.isLive()) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with autoplay off starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadItem(itemChosen.uri);
                                    return true;
                                }

                                // Start the download service so the content will be cached
                                Intent i = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", itemChosen.uri);
                                i.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                                startService(i);
                                return true;
                            }
                        }
                        break;

                    case GROUP_ACTION_CACHE_CANCEL:
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // for it.
                        if (playlist != null && cacheService != null) {
                            AudioItem itemChosen = playlist.getItem(track);
                            if (itemChosen != null) {
                                cacheService.cancelDownload(itemChosen.uri);
                                return true;
                            }
                        }
                        break;

                    case GROUP_ACTION_PLAY:
                    case GROUP_ACTION_PLAY_SELECTED:
                        playTrack(track);
                        trackEvent = true;
                        break;

                    case GROUP_ACTION_PAUSE:
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen track is its current one; otherwise the case breaks out.
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;

                    case GROUP_ACTION_STOP:
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;

                    case GROUP_ACTION_RESTART:
                        // On the current track the player seeks to 0 and the saved progress is
                        // reset; on another track only the saved progress is reset, and that needs
                        // the cache service.
                        if (audioService != null && playlist != null) {
                            boolean playerActive = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(track), 0);
                                }
                                playerActive = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(track), 0);
                                playerActive = true;
                            }

                            if(playerActive) {
                                final RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();

                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    case GROUP_ACTION_CACHE_REMOVE:
                        if (playlist != null) {
                            AudioItem itemChosen = playlist.getItem(track);
                            if (itemChosen != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(itemChosen.uri);
                                    return true;
                                }

                                Intent i = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", itemChosen.uri);
                                startService(i);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Unknown groups are passed to the base class; every case that breaks out
                        // above still ends at the return true below, so the event counts as
                        // handled.
                        return super.onContextItemSelected(item);
                }

                if(trackEvent) {
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                AudioItem itemChosen = playlist.getItem(track);
                if (itemChosen != null) {
                    itemChosen.type.isLive();
                    // Retain the item; onPrepareDialog() fetches its info
                    pendingItem = itemChosen;
                    // Showing DIALOG_WORKING makes onPrepareDialog start the fetch for
                    // pendingItem.
                    showDialog(DIALOG_WORKING);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACKINFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops the dialog from being reshown after
                                // recreation.
                                trackInfoVisible = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoVisible = false;
                            }
                        }).create();
                break;

            case DIALOG_WORKING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next DIALOG_WORKING is built afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending task if one exists
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_WORKING);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACKINFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, separator line and text only when its value is non-empty, and hides all
                // three otherwise.
                if(trackInfoVisible && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackArtist != null && trackArtist.length() > 0) {
                        if(headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackAlbum != null && trackAlbum.length() > 0) {
                        if(headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackYear != null && trackYear.length() > 0) {
                        if(headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackShoutcast != null && trackShoutcast.length() > 0) {
                        if(headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackDescription != null && trackDescription.length() > 0) {
                        if(headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                // Posted so the restored offset is applied after the text has been
                                // laid out; scrolling earlier would be limited by the old content
                                // height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_WORKING:
                if(pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams get stream metadata; every other item gets track info from an
                    // asset or a remote file.
                    if(item.type.isLive()) {
                        // A URI equal to lastBadHtml skips the fetch and shows an empty status
                        // immediately.
                        if(isNewBadHtml(item.uri)) {
                            // Store the item we're working on
                            pendingItem = item;

                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onError(String message, int code) {
                                }

                                @Override
                                public void onResult(StreamStatus metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        // Store the item we're working on
                        pendingItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The loaded info is handed to Audio358329TrackInfoLoadedListener
                                // together with this activity and the item.
                                new Audio358329TrackInfoLoadedListener(Audio358329.this, item).onTrackInfo(info);
                            }
                        };

                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;

                            try {
                                String projectedUri = item.uri;

                                // Assets live under the playlist folder when one is set; folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                String assetPath = playlist != null ? playlist.folder : null;
                                if(assetPath != null && !"".equals(assetPath)) {
                                    projectedUri = assetPath + "/" + projectedUri;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(projectedUri)});
                            } catch(IOException ex) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // working dialog is removed.
                                ex.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if(handler != null) {
                                    // The removal is posted rather than done here, since this code
                                    // runs while the same dialog is being prepared.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WORKING);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if(handler != null) {
                    // With no item to fetch, the working dialog is removed on the next loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WORKING);
                        }
                    });
                }
                break;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the playlist position and item list scroll position
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                // We're at the top
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    // Save the state of the current playlist, if present
                    if (playlist != null) {
                        // Playback state name and current index are written together with the
                        // scroll position in the activity's own preferences file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    private void updateRefreshMenuItem() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view turns on its progress; without the item the
            // request is remembered in progressPending.
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshMenuItem() {
        if (refreshItem != null) {
            // Collapses any refresh progress and also drops a deferred request.
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private boolean isNewBadHtml(String url) {
        // Null URIs count as not new, so a live item without a URI skips the fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private void setAsSound(int position, int soundType) {
        // Writing a sound requires mounted external storage, a valid position and a non-live item;
        // each failure ends in its own toast.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToPlay = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (itemToPlay != null) {
                    if(itemToPlay.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only Ringtone requires the presence of the phone service
                        if(hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type, and reports back with the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", itemToPlay);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this class have names; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private void applyRingtoneWithPermission(int requestCode, int position) {
        // The request is recorded first, because the permission result arrives later in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android recommends a rationale, the request is asked for only after the user
            // accepts the explanation dialog; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio358329.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // The sound request code doubles as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted the sound is set now; the request code picks
            // the type, for example REQUEST_SET_ALARM selects TYPE_ALARM.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        // The dialog leads to the system screen where the user grants this package the right to
        // modify system settings; the answer arrives in onActivityResult with
        // WRITE_SETTINGS_REQCODE.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                startActivityForResult(manageIntent, WRITE_SETTINGS_REQCODE);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void playTrack(int position) {
        if(playlist != null) {
            // The selection is set before anything else, so the list and the service both see the
            // chosen index.
            playlist.setCurrentIndex(position);
        }

        // Make sure we have a valid item to play
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // The item comes from the adapter's playlist; without an item or a service only the
        // selection changes.
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if(item != null && audioService != null) {
            // The service receives the activity's playlist with auto-start off, then a play intent
            // for the chosen position.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);

            startService(serviceIntent);

            // Drop the title view reference so it is looked up again
            trackTitleView = null;

            // Bind to the service if we are not bound yet
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh the seek bar
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only enable the seek bar while the service plays this playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions reported by the
                    // service map directly onto it.
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null) {
                        // The title is filled from the service only when no title view is cached,
                        // which is the case after onStop or playTrack.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Refresh time info
                    String posStr;

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posStr = "0:00";
                    }
                    setCurrentTime(posStr);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Start the runnable, if the player is playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while the service is playing;
                        // the Playing broadcast calls this method again to restart it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Setting the new seek position using the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Update the seek position only if we are the current playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service playing this playlist, the bar is disabled so it cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons (boolean isPlaying) {
        // Show either the play or the pause button
        boolean isCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if(isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is handed to the manager through Audio358329_PlaylistManager.setLastPlaylist before
     * the SAVE request starts it.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.SAVE", null,
                this, Audio358329_PlaylistManager.class);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358329_playlist.json");
        // setLastPlaylist is called before the SAVE intent starts the manager.
        Audio358329_PlaylistManager.setLastPlaylist(playlist);

        startService(i);
    }

    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent i = new Intent("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.LOAD", null,
                this, Audio358329_PlaylistManager.class);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358329_playlist.json");
        // The manager is given the file name and the maximum accepted age in milliseconds; callers
        // here pass 0 or 86,400,000.
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and to save
     * it afterwards to Audio358329_playlist.json. The expander's playlist given to the manager
     * carries the key, the owner class name and the current modes. Refresh progress starts here and
     * ends on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358329_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358329/"
                + "playlist_806925_731714_358329";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358329_PlaylistManager.setLastPlaylist(expander.build());

        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358329_track_files);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358329_track_titles);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358329_track_descriptions);
        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358329_track_types);

        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358329_playlist.json");

        i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        updateRefreshMenuItem();
    }

    // Carries the service's track selection and playback state over to a newly loaded playlist
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service holds a playlist, its selection and playback state are carried over
            // to the new one, and the new playlist then replaces the service's.
            Playlist saved = audioService.getPlaylist();

            if (saved != null) {
                Playlist.checkState();
                // If the service's playlist is the activity's old one, the selection is left as
                // the new playlist has it; if it is some other playlist not matching the new one
                // either, nothing is changed at all.
                if (!saved.isEqualTo((Object) playlist)) {
                    if (!saved.isSameAs(newPlaylist)) {
                        return;
                    }

                    int newSelection = saved.getCurrentIndex();

                    // Keep the selection from the audioService, if it exists
                    if (newSelection == -1
                            || !AudioItem.areSame(saved.getItem(newSelection), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newSelection = newPlaylist.indexOf(current);

                            // Retry by URI if the item was not found
                            if (newSelection == -1) {
                                newSelection = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newSelection = -1;
                        }
                    }

                    // A selection that is still -1 or out of range leaves the new playlist's own
                    // index as it is.
                    if(newPlaylist.isValidIndex(newSelection)) {
                        newPlaylist.setCurrentIndex(newSelection);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even if the
                // selection was not.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String resultAction = intent.getAction();

            if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(resultAction)) {
                // sameAsService is computed before the playlist is replaced, against the old one;
                // a missing service gives false, while a service with no playlist gives true.
                boolean sameAsService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameAsService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio358329_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded playlist takes the persisted repeat and shuffle modes, not the
                    // ones stored in the file.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once through SAVE.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldUpdateSeekBar();
                    // Refresh the seek bar
                    updateSeekBar();
                    isVerboseLogging();

                    // Blinking resumes when the service turns out to be paused on the loaded
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(resultAction)) {
                // If we don't have the necessary content, try to expand it now
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(resultAction)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here and the refresh
                // progress is hidden at the end, even when no playlist came back.
                boolean sameAsService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameAsService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expanded = Audio358329_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }

                hideRefreshMenuItem();
            } else if (!"com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(resultAction)
                    && "com.mivorio.dev731714.app806925.Audio358329.PlaylistManager.broadcast.ERROR".equals(resultAction)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus constant name; only a failed
                    // expansion changes the UI, by ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Ignore these errors
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultAction = intent.getAction();

            // This also returns when no service is bound, since isPlayingCurrentPlaylist needs
            // one.
            if (!isPlayingCurrentPlaylist()) {
                // Event is associated with a different playlist.
                // Don't allow this to affect the UI
                return;
            }

            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(resultAction)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");

                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

                // The STATE extra holds the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // Stopped also looks up the seek bar again, since it may have been cleared
                        // in onStop, and clears the title unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing goes through updateSeekBar, which sets the duration and restarts
                        // the progress loop.
                        shouldUpdateSeekBar();
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Paused:
                        // Paused shows the play button and starts the time label blinking.
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }

                // Get the adapter that is assigned to the RecyclerView
                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                // Every state change rebinds the rows so their playing indicators follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(resultAction)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String posStr = TimeFormatter.format(position);
                    setCurrentTime(posStr);
                    return;
                }
                isVerboseLogging();
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(resultAction)) {
                isNowPlayingTextEnabled();
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, new text is replaced by an empty
                // title unless the current title is no_track.
                if (message != null && message.length() != 0) {
                    // While stopped, clear the title unless it shows the no-track text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }

                setTrackTitle(message);
            } else if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(resultAction)
                    && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(resultAction)) {
                String error = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultAction = intent.getAction();

            if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(resultAction)) {
                "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(resultAction);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Treat a missing telephony manager as having phone service
        return (telephoneManager == null) ||
                (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean result;

        // From Android 6.0 (API 23), writing system settings needs a per-app grant checked with
        // Settings.System.canWrite; earlier versions always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            // We do not need the WRITE_SETTINGS permission. Skip this.
            result = true;
        }

        return result;
    }

    private void applyToolbarColor(int defaultTint) {
        if (defaultTint == -1) {
            // Derive the tint from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultTintColor = defaultTint;
            }
        } else {
            defaultTintColor = defaultTint;
        }

        // Default highlight
        activeTintColor = defaultTintColor;
        // The active tint is the theme's secondary text color, with the default tint as its
        // fallback.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            activeTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTintColor);
        }

        // Set the color for the PLAY button
        ImageView av = (ImageView)findViewById(R.id.play);
        // Playback buttons, title and time labels use the default tint, while the shuffle and
        // repeat indicators start with the active tint and are recolored by their update methods.
        if(av != null) {
            av.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color for the PAUSE button
        av = (ImageView)findViewById(R.id.pause);
        if(av != null) {
            av.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color for the TRACK TITLE
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(defaultTintColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(defaultTintColor);
        }

        av = (ImageView)findViewById(R.id.prev);
        if(av != null) {
            av.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        av = (ImageView)findViewById(R.id.next);
        if(av != null) {
            av.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
        }

        av = (ImageView)findViewById(R.id.indicator_shuffle);
        if(av != null) {
            av.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        av = (ImageView)findViewById(R.id.indicator_repeat);
        if(av != null) {
            av.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(defaultTintColor);
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2) {
        // One listener serves both buttons and tells them apart by the which argument, and the
        // cancel listener covers back-press and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(listener2)
                .create()
                .show();
    }

    private void showToast(String playerToast) {
        if(playerToast != null && playerToast.length() > 0) {
            // The toast is created once with empty text and reused afterwards; null or empty
            // messages are ignored.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(playerToast);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always false, so every setAutoStart(isCachingEnabled()) call passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * The title comes first, then album, artist and year in brackets as far as they exist, then
     * the URI when it is shareable. For example, title "Intro", album "Live", artist "Band" and no
     * year give "Intro (Live, Band)". Without a title only the URI is used. The result goes through
     * the listening_to format, or is empty when there is nothing to describe.
     */
    private String buildNowPlayingText(AudioItem item) {
        String detail = "";

        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when non-null and non-empty, and the bracket is added only
                // if at least one part exists.
                boolean hasAlb = (album != null && album.length() > 0);
                boolean hasArt = (artist != null && artist.length() > 0);
                boolean hasYr = (year != null && year.length() > 0);
                if(hasAlb || hasArt || hasYr) {
                    trackTitle += " (";

                    if(hasAlb) {
                        trackTitle += album;

                        if(hasArt) {
                            trackTitle += ", " + artist;
                        }
                        if(hasYr) {
                            trackTitle += ", " + year;
                        }
                    } else if(hasArt) {
                        trackTitle += artist;

                        if(hasYr) {
                            trackTitle += ", " + year;
                        }
                    } else if(hasYr) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if(item.isRemote()) {
                    detail = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    detail = trackTitle;
                }
            } else {
                String fromUri = item.uri;
                if(fromUri != null && fromUri.length() > 0) {
                    detail = item.uri;
                }
            }
        }

        return detail.length() > 0 ? getString(R.string.listening_to, detail) : "";
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText even when no title view is found, so it is saved and
        // restored with the state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        // Both time labels are looked up once and cached; setCurrentTime's lookup also supplies
        // currentTimeView to the blink runnable.
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // No adapter yet, create one for the current playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio358329));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Restore the item list scroll position
            int firstItem = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // An explicit auto-play track starts only when the service is stopped, or paused
                // on another playlist, so playback already running on this playlist is not
                // restarted; the request is cleared either way.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Start playing if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here, so autoPlayPending is only
                // cleared on the paths below.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            // The mode goes to the service, to the playlist and to the indicator, and is persisted
            // as REPEAT_MODE; menu selections pass null text and get no toast.
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (newRepeatMode) {
                // OFF and ONE_TRACK differ in icon and tint; ALL_TRACKS uses the plain repeat icon
                // and ends with the default tint applied after the switch.
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeTintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultTintColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultTintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Preferences default to OFF, so the fallback chain below runs only when getPrefs
            // returns null.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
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

    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            // Only SHUFFLE reorders; switching to SEQUENTIAL just sets the mode field here.
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current;
        if (audioService != null) {
            current = audioService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.shuffleMode = newShuffleMode;
            // Shuffle the service's playlist unless it is the same object already shuffled above
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !current.isEqualTo(playlist) : true)) {
                current.shuffle();
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate
        // from the activity's own preferences used for the scroll position.
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeTintColor;
                    break;
                // SHUFFLE keeps the current icon and switches only the tint, to the default color.
                case SHUFFLE:
                    color = defaultTintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Preferences default to SEQUENTIAL, so the fallback chain below runs only when
            // getPrefs returns null.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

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

    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        // The pending fetch is cleared at once; the dialog work is posted to the main-thread
        // handler, since the result may arrive from a task callback.
        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WORKING);

                    // For a stream with metadata, a reported song title is added under the item
                    // title after two line separators; for example, item "Radio" and song "S" give
                    // "Radio", a blank line, then "S".
                    if(metadata != null && metadata != StreamStatus.empty()) {
                        String lineFeed = System.getProperty("line.separator");

                        // Append the current song reported by the stream, if any
                        trackTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineFeed + lineFeed + metadata.getSongTitle() : item.title;

                        boolean online = (metadata.online != 0);
                        // The status block lists online or offline state, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackShoutcast = getString(online ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineFeed + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineFeed +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections stay hidden in the
                    // dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoVisible = true;

                    showDialog(DIALOG_TRACKINFO);

                    // An empty result for a live URI that is new is recorded in lastBadHtml, so
                    // the next request for the same stream skips the fetch.
                    if((metadata == null || metadata == StreamStatus.empty()) && item.type.isLive()
                            && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_WORKING = 3;

    /**
     * Request codes for the three sound types; they are also used as permission request codes and
     * switched on in onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Context menu group ids; the group picks the action, while the item id carries the track
     * position.
     */
    private static final int GROUP_ITEM_SET_RINGTONE = 1;
    private static final int GROUP_ITEM_SET_NOTIFICATION = 2;
    private static final int GROUP_ITEM_SET_ALARM = 3;
    private static final int GROUP_ITEM_SHARE = 4;
    private static final int GROUP_ITEM_TRACK_INFO = 6;

    private static final int GROUP_ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ACTION_CACHE_ADD = 12;
    private static final int GROUP_ACTION_CACHE_CANCEL = 13;
    private static final int GROUP_ACTION_PLAY = 14;
    private static final int GROUP_ACTION_PLAY_SELECTED = 15;
    private static final int GROUP_ACTION_PAUSE = 16;
    private static final int GROUP_ACTION_STOP = 17;
    private static final int GROUP_ACTION_RESTART = 18;
    private static final int GROUP_ACTION_CACHE_REMOVE = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQCODE = 50;
}
