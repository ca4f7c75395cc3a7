/*
 * Shows one bundled playlist as a list and drives a separately bound audio service through
 * start-service intents. It mirrors the service's state in the transport buttons, the seek bar,
 * the track title and a track-info dialog. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * every field that depends on a service is only meaningful between those two calls. The playlist
 * itself is loaded, expanded or saved by a playlist-manager service; its results come back through
 * PlaylistManagerReceiver, which swaps the playlist field, reconciles it with the service's
 * playlist and refreshes the adapter. Shuffle and repeat modes are persisted in a private
 * preferences file and pushed to both the local and the service playlist. Setting a track as a
 * ringtone runs through a write-settings step, a storage-permission step and then a separate
 * service, and the pending request is carried between steps in two fields.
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
 * Acts as the click listener for the transport and indicator buttons and as PlaylistAdapter's
 * item-click and context-menu listener, which is why refreshAdapter passes this three times when
 * it creates the adapter. Most state lives in plain fields because Android recreates the activity
 * on rotation; onSaveInstanceState and onCreate carry the parts that must survive.
 */
public class Audio358359 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Fields

    private static boolean enabled = true;

    // Parent checker
    private static ParentChecker featureChecker = new ParentChecker();

    // Fields to cache view references
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Also the view the blink timer toggles while playback is paused. Like the other cached views
     * it is looked up lazily in its setter, and a null view turns the setter into a no-op instead
     * of an error.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set back to null in playTrack and onStop. updateSeekBar only copies the service's
     * now-playing text into the title while this is null, so clearing it is how the next update is
     * made to fetch a fresh title.
     */
    private TextView trackTitleView;

    // Values to remember across orientation change
    private String statusText;

    // Service
    private AudioService audioService;
    /**
     * serviceBound becomes true only once onServiceConnected runs, while serviceStarted becomes
     * true as soon as bindService is called. Checking both stops onStart and playTrack from
     * binding a second time while a connection is still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Called after a bindService from onStart or playTrack delivers the binder. From here on
     * audioService is usable, so this is where pending work that needs the service (seek bar
     * refresh, playlist hand-over, auto-play) is finally carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get a reference to the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the controls now that position and duration are available; a service that is
            // already paused restarts the blinking time label, which onStop had stopped.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconcile the two playlists. A service with no playlist, or an empty one, receives
            // this one. If the service already holds an equal playlist by isSameAs, the local
            // field and the adapter switch to the service's object, so both sides share one
            // instance and index changes made by the service show in the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist yet, give it this one
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 together with auto-start off means that handing over the
                    // playlist does not start playback by itself; playback only begins through an
                    // explicit play intent.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // If the two playlists are the same, reuse the one from the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent takes priority over autoPlayFirst, and
                // both are cleared after use so a later reconnection does not replay them.
                // Example: AutoPlayTrack 3 in the intent plays index 3 here, then autoPlayTrack
                // becomes -1 and autoPlayFirst false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The icons are drawn from the modes stored in preferences, read through
            // getShuffleMode and getRepeatMode, not from the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; serviceStarted stays true, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Passed to StringResolver.resolve to build the fallback share text when a track yields no
     * now-playing text, both in the context-menu share and the options-menu share.
     */
    int artworkId = -1;
    /**
     * Content and scroll offset of the track-info dialog (id 2). The info callbacks fill them,
     * onPrepareDialog displays them, and onSaveInstanceState and onCreate carry them across
     * rotation so a reopened dialog shows the same text at the same offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the task fetching it.
     * Both are cleared when a result arrives, when the progress dialog is cancelled, and in
     * onDestroy, so a non-null pendingItem means a fetch is still expected to finish.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is meant to be visible. The OK button and cancel both reset it,
     * and onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose status fetch came back empty. differsFromLastBadHtml
     * compares against it so the same stream is not queried again; it is saved and restored with
     * the rest of the info state.
     */
    volatile String lastBadHtml;

    /**
     * toolbarColor paints the control bar; accentColor colors play, pause, prev, next, the time
     * and title text and the active shuffle or repeat indicator; tintColor, derived from
     * accentColor in applyThemeColors, colors the inactive indicators.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    // Broadcast receiver for receiving playback status from the service
    private AudioServiceReceiver audioServiceReceiver;

    // Manages the playlist
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources can be expanded by the playlist manager. It gates saving the
     * playlist file in onStop and reloading or re-expanding in onRestart; when false the playlist
     * is built in onCreate and never goes through the manager.
     */
    private boolean playlistExpandable;

    // Options menu item, cached so it can be updated from anywhere
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady defers the refresh animation until the refresh menu item exists.
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays in the menu
     * at all. Both are saved across rotation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    // Remember the type of player
    private PlayerType playerType = PlayerType.STREAM;

    // Remembering the activity state across orientation change
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Track to play automatically, taken from the launching intent
    private int autoPlayTrack = -1;

    // Save action values in case the permission is not given at first
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType this holds a ringtone request across dialogs, the system
     * settings screen and the permission prompt. Both are -1 when nothing is waiting, and every
     * outcome (OK path completed, Cancel, dismissal, permission result, settings still denied)
     * sets them back to -1.
     */
    private int pendingTrackIndex = -1;

    // Manager for local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receivers for the set ringtone service and the playlist manager
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Task to sync up audio cache with playlist
    private CacheSyncTask cacheTask;

    // Toast used for informational notices
    private Toast toast = null;

    /**
     * Decide which context-menu entries appear and whether a selected entry acts. With these
     * initial values only the track-info and share entries are added; the ringtone, notification
     * and alarm entries stay out unless their flags become true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Created on the main thread with the activity, so the runnables the info callbacks post
     * through it swap dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, giving a blinking
     * display. It is started when playback pauses and stopped, with the label forced back to
     * visible, on Preparing, Stopped and Playing broadcasts and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable () {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    //endregion

    //region Initialization

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls, restores rotation state and obtains the playlist, either by asking the
     * manager to load it or by building it directly from resources. Binding to the services is
     * left to onStart, so audioService is still null when this returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a broadcast manager for local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio358359_activity_title);

        // Set up the media controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is replaced by the control bar layout. With NO_ID as the
        // inflated id, the inflated root keeps whatever id the music_controls layout gives it
        // instead of taking the stub's id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            // Inflate the controls
            View controls = viewStub.inflate();

            // If nothing was inflated, hide the stub
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up and wired only if the layout contains it, so a layout without
        // some of these controls still works; the play and pause references are kept for
        // updatePlayPauseButtons.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore fields after a rotation
        boolean trackInfoPending;
        // Restore rotation state. A parcelled pendingItem means an info fetch was under way when
        // the activity was destroyed, so it counts as pending track info; combined with
        // showingTrackInfo, this later decides the max age passed to loadPlaylist.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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
                // The title text comes back before any service connects, so the control bar does
                // not go blank during a rotation.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Pull out intent extras
        Intent intent = getIntent();
        // Extras are read only on a fresh start, not after rotation, so the AutoPlayTrack request
        // is acted on at most once per launch.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Make sure the playlists exist
        if (!Audio358359_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, decide where the playlist comes from: expandable resources
            // go through the manager's load service, anything else is built right here from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358359_track_types,
                    R.array.Audio358359_track_files);
            if (playlistExpandable) {
                // Load the saved playlist file. The max age is one day, 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, unless track info is showing or pending, in which case 0 is
                // passed; the manager decides what an age of 0 means.
                needRefreshAction = true;

                loadPlaylist((!showingTrackInfo && !trackInfoPending) ?
                        (1000L * 60 * 60 * 24) : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path must match the one in expandPlaylist, so both branches describe the
                // same playlist to isSameAs.
                expander.key = "Audio358359/playlist_806925_731714_358359";
                // withResources reads files, titles, descriptions and types from the four arrays;
                // source, modes and owner class are then set on the expander it returns before
                // build is called.
                Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                        R.array.Audio358359_track_files, R.array.Audio358359_track_titles,
                        R.array.Audio358359_track_descriptions, R.array.Audio358359_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                // Attach or update the adapter at once, since no manager broadcast will deliver
                // this playlist.
                refreshAdapter();
            }

        // If expanding, show the expand button as pressed
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // a rotation both flags come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio358359_track_types,
                        R.array.Audio358359_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation. If the menu has not been built
            // yet, startRefreshAnimation records the request in progressWhenReady and
            // onCreateOptionsMenu starts it.
            if (Audio358359_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Used to control the volume of the music stream rather than the ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the ad in the content layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember screen orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default theme colors
        applyThemeColors(-1);
    }

    /**
     * From Android 6.0 (API 23) writing system settings, which setting a ringtone needs, is a
     * per-app toggle the user grants in system settings; before that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Final step of the ringtone flow. The request code is the requestType (1, 2 or 3) given to
     * requestPermissions, and the track comes from pendingTrackIndex. An empty result array means
     * the prompt was dismissed, so nothing is set. The pending fields are cleared for every
     * request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, distinct from the permission request
     * codes 1 to 3 so onActivityResult can tell it apart.
     */
    private static final int REQ_SYSTEM_SETTINGS = 50;

    /**
     * Return from the write-settings screen. If the toggle is now on, the flow continues with the
     * storage permission for the same type and track; if it is still off, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when system settings cannot be written: explain why, then open the system toggle
     * for this package. The answer comes back through onActivityResult with REQ_SYSTEM_SETTINGS,
     * which reads the pending fields stored here.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {

        // Remember values so the action can be performed when the user returns from the
        // system settings
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Show an explanation dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Open the system settings page so user can allow the app to set ringtones
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the toggle page for this application directly; it
                        // has to name this application's package for the page to apply to it.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(intent, REQ_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Build dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Request codes for the storage permission, also used as context menu groups
    private static final int RINGTONE = 1;
    /**
     * These values equal CONTEXT_MENU_GROUP_SET_RINGTONE, CONTEXT_MENU_GROUP_SET_NOTIFICATION and
     * CONTEXT_MENU_GROUP_SET_ALARM (1, 2 and 3), and they are passed as request codes to
     * requestPermissions.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Second step: make sure WRITE_EXTERNAL_STORAGE is held. Without it, either a rationale dialog
     * is shown first or the permission is requested directly; with it, the sound is set at once.
     * The pending fields let onRequestPermissionsResult finish the same request for the same
     * track.
     */
    private void requestRingtonePermission(final int requestType, final int trackIndex) {

        // Remember values so the action can be performed once the permission is granted
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation dialog
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingRequestType still equals requestType here, since only the
                            // Cancel paths reset it, so it serves as the request code that
                            // onRequestPermissionsResult switches on.
                            case DialogInterface.BUTTON_POSITIVE:

                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio358359.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Build dialog
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);

            }
        } else {
            // Permission already held: map the request type to the matching RingtoneManager type
            // and hand off right away. A type other than 1, 2 or 3 matches no case and does
            // nothing.
            switch(requestType) {
                case RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shared by both explanation dialogs. OK and Cancel report to the same listener, which
     * switches on the button id; dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Hand the selected track to the set ringtone service
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in order, each failure showing a long toast and returning: external storage
        // mounted, a playlist present, a valid index with an item, not a live stream, and, for
        // ringtones only, a device phone type other than none. Only after all of them is
        // SetRingtoneService started with the item, the playlist folder and the type.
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
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isNotGsmDevice is false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE; on such a device a ringtone is refused, while notification
                    // and alarm sounds still go through.
                    if (!isNotGsmDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * A primary of -1 means no toolbar color was supplied, so the control bar keeps its
     * background. The accent, which may also be -1, goes to applyThemeColors, where -1 selects the
     * theme's default text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;

            // Set the color of the audio control bar
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the new accent color
        applyThemeColors(accent);
    }

    /**
     * Resolves accentColor and tintColor, then paints play, pause, prev, next and the time and
     * title text with the accent, and the shuffle and repeat indicators with the tint. With accent
     * -1 and no toolbar theme attribute, accentColor keeps the value it already had.
     */
    private void applyThemeColors(int accent) {
        // If there is no accent color, use the default
        if (accent == -1) {

            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        // tintColor starts as the accent and becomes the secondary text color computed from it
        // only when the toolbar theme attribute resolves; otherwise the indicators use the accent
        // too.
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Set theme-related colors for the media control buttons & track title
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set ad again after reload
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the services and registers the receivers; onStop undoes each of these, so they exist
     * at most once per visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Remember the type of player we are using
        playerType = PodcastPreferences.getPlayerType(this);

        // Check to see if the service is still running & bind to it
        if (!serviceBound && !serviceStarted) {
            // serviceStarted is set before bindService so that another onStart or playTrack call
            // before the connection arrives does not bind a second time.
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it without checking a flag.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register the service broadcast receiver for broadcasts
        if (audioServiceReceiver == null) {

            // Set up an intent filter
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            // The filter lists state, now-playing text, position, track-change and error
            // broadcasts, the five actions AudioServiceReceiver compares against.
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to handle the result for set ringtone operations
        if (setRingtoneReceiver == null) {

            // Set up an intent filter for broadcasts from the set ringtone service
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register a broadcast receiver to handle results for playlist manager operations
        if (playlistManagerReceiver == null) {

            // Set up an intent filter for broadcasts from the playlist manager
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Fills the seek bar from whatever is known now. On a first start the service is not yet
        // connected, so the bar is disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Enables and fills the seek bar only when the service is playing this activity's playlist;
     * otherwise it is disabled. Max is set to the service's duration, a position or duration of -1
     * shows as 0:00, and the one-second progress loop starts only if the service is playing.
     */
    private void updateSeekBar() {

        // Get a reference to the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Find out what's playing
            if (audioService != null && isPlayingPlaylist()) {

                // Set up the seek bar
                seekBar.setEnabled(true);

                // If the current track is playing or paused
                if (audioService.hasTrack()) {

                    // Refresh the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled here only when no title view is cached, which is the
                    // case after playTrack or onStop has cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current value
                    int currentPosition = audioService.getPosition();
                    String currentTimeText;

                    // If the position is valid
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    // Set current time
                    setCurrentTime(currentTimeText);

                    // Get total time
                    int track = audioService.getDuration();
                    String totalTimeText;

                    // If the duration is valid
                    if (track != -1) {
                        totalTimeText = TimeFormatter.format(track);
                    } else {
                        totalTimeText = "0:00";
                    }

                    // Set total time
                    setTotalTime(totalTimeText);

                    // If we're playing, start monitoring
                    if (audioService.isPlaying()) {
                        // Start polling once a second; progressRunnable reposts itself for as long
                        // as the service reports that it is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    // Otherwise, reset the seek bar
                } else {
                    seekBar.setProgress(0);
                }

                // Set the new seek bar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Process seek bar user events
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // If the user moved the seek bar, change the position of the player
                        if (fromUser && audioService != null) {

                            // Just change the time
                            if (isPlayingPlaylist()) {
                                // The seek is applied only while this playlist is the one in the
                                // service; the time label follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility is refreshed on every pass that reaches a playing
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // If this playlist isn't playing, disable the seek bar
            seekBar.setEnabled(false);
        }
    }

    /**
     * True only when the service exists and its playlist matches this one by isSameAs. It guards
     * most service commands and every broadcast that AudioServiceReceiver handles, so another
     * list's playback does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Polls the service position every 1000 ms while it plays and stops by simply not reposting
     * once playback ends or the seek bar reference is cleared. A -1 position is written to the bar
     * as it is while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Get the latest position from the service
            if (audioService != null) {

                // If we have a seek bar
                if (seekBar != null) {

                    // Get the current position
                    int currentPosition = audioService.getPosition();
                    String currentTimeText;

                    // If the position is valid
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = "0:00";
                    }

                    // Set current time
                    setCurrentTime(currentTimeText);

                    // If the service is playing, check again later
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Set current time if the view exists
    private void setCurrentTime(String time) {
        // The view is looked up once and cached; if the layout has no such view, the text is
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    // Set total time if the view exists
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    // Set track title.
    private void setTrackTitle(String title) {
        // statusText is stored even if the view is missing, so onSaveInstanceState keeps it and
        // onCreate can show it again after rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Play and pause are never both visible. Pause shows only when isPlaying is true and this
     * playlist is the service's; for example, when the service plays another list, a true
     * isPlaying still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Show the pause button if the player is playing
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPause ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showPause ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Teardown matching onStart. The playlist file is saved first, while the playlist field is
     * still set, unless the manager is already saving or expanding and would compete with this
     * write.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable and file operations are complete,
        // save the playlist
        if (playlistExpandable && !Audio358359_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Clean up pending cache sync task
        if (cacheTask != null) {
            // Cancelling with true interrupts the background sync; the loops in doInBackground
            // also stop early once isCancelled returns true.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service so it can shut down
        if (serviceBound || serviceStarted) {
            // Unbinding resets both flags so the next onStart binds the audio service again; the
            // cache service is unbound and marked unbound as well.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are set to null so onStart's null checks register fresh ones the next time
            // the activity becomes visible.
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

        // Stop the blinking time while the screen is hidden
        if (blinkTimer != null) {
            // Stop blinking and leave the time label visible, so it is not left hidden when the
            // activity returns.
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Clear view references
        trackTitleView = null;
        // Dropping the seek bar reference makes a still-queued progressRunnable find null and stop
        // reposting; updateSeekBar looks the bar up again.
        seekBar = null;

        // Always stop the refresh animation when stopping
        stopRefreshAnimation();
    }

    /**
     * Saves the list scroll position, playback state and current index each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the state of the list
        savePlaylistState();

        // Remember activity state for orientation change
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running track-info task so its result does not try to show dialogs on a destroyed
     * activity, and forgets the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On coming back from stopped, picks up what the playlist manager last finished: after an
     * expansion the playlist is expanded again, after a save it is reloaded with a one-day max
     * age, 60 * 60 * 24 * 1000 = 86,400,000 ms. Other statuses leave the current playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on what the playlist manager last did
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358359_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000L);
            }
        }
    }

    /**
     * Asks the manager service to read the JSON playlist file; maxAge is in milliseconds. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        // Try loading the file
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.LOAD",
                null, this, Audio358359_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358359_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through a static setter, not the intent, so it has to be
     * set before startService. The result comes back as PLAYLIST_SAVED or as an ERROR broadcast
     * with ERROR_SAVING.
     */
    private void savePlaylistFile() {

        // Try saving the file
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.SAVE",
                null, this, Audio358359_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358359_playlist.json");
        Audio358359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every value onCreate reads back. The info scroll offset is read from the live dialog
     * only while it is showing; otherwise no offset is written and onCreate restores 0.
     * pendingItem is written only when a fetch is pending, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the activity state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is keeping state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //endregion

    //region Playing audio

    // Handle clicks for transport buttons
    @Override
    public void onClick(View view) {

        // Make sure we have a view
        if (view == null)
            return;

        // Handle button clicks from each control
        int id = view.getId();
        // Play hands this playlist to the bound service every time and starts it at the playlist's
        // current index, or 0 with no playlist. The service class is taken from the bound
        // instance, so a tap before the service connects does nothing.
        if (id == R.id.play) {

            // Start playing the current track
            if (audioService != null) {
                // The service gets this playlist on every play. startIndex 0 means the start
                // position comes from the track index, not a saved offset.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            // Just pause playing
            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            // Stop playback
            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // Prev and next go to the service when it is playing this list; otherwise only the
            // local selection moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // Move back a track and notify the adapter
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // Advance to the next track and notify the adapter
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL, and each switch shows its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
            // new mode with a toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Common method for switching shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        // Update the playlist
        if (playlist != null) {
            // Applies the mode to the local playlist first, then to the service's, updates the
            // icon, persists it and shows the toast. Switching to SHUFFLE reshuffles; switching to
            // SEQUENTIAL only sets the field, leaving any ordering to Playlist.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Shuffle the service playlist unless it already has the same order as this one
                boolean same = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                // When hasSameOrder reports that the service list already matches this one's
                // order, for instance because the local shuffle above reordered a shared object,
                // it is not shuffled again, so the list and the service keep one order.
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(shuffleMode);

        // Save state to the settings preferences
        SharedPreferences sharedPreferences = getSettingsPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SETTING_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously before returning, so the next getShuffleMode call
                // reads the new name.
                editor.commit();
            }
        }

        // Notify the user
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Keys in the private settings file. The values are enum constant names, written with name()
     * and read back with valueOf.
     */
    private static final String SETTING_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SETTING_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Settings file used by getShuffleMode, getRepeatMode and their setters; mode 0 is
     * MODE_PRIVATE.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
    }

    /**
     * One Toast instance is reused, so rapid taps on the indicators replace the text instead of
     * queuing several notices.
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
     * Preferences win: the stored name, with SEQUENTIAL as the default, goes through valueOf,
     * which throws IllegalArgumentException for a name not in the enum. The playlist, service and
     * SEQUENTIAL fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Default to sequential
        Playlist.ShuffleMode shuffleMode = null;

        // Get the mode from the shared preferences
        SharedPreferences sharedPreferences = getSettingsPrefs();
        if (sharedPreferences != null) {
            String mode = sharedPreferences.getString(SETTING_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        // If none from the preferences, get it from the current playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
                // If not there either, ask the service
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
                // If absolutely nothing, default to sequential.
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Updates the service first, then the local playlist, the icon, the preferences and the toast.
     * A null toast, as passed from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        // Update the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIcon(repeatMode);

        // Save state to the settings preferences
        SharedPreferences sharedPreferences = getSettingsPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SETTING_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Notify the user
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Default to none
        Playlist.RepeatMode repeatMode = null;

        // Get the mode from the shared preferences
        SharedPreferences sharedPreferences = getSettingsPrefs();
        if (sharedPreferences != null) {
            String mode = sharedPreferences.getString(SETTING_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        // If none from the preferences, get it from the current playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
                // If not there either, ask the service
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
                // If absolutely nothing, default to none.
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered with LocalBroadcastManager in onStart, so onReceive runs on the main thread
         * and can update views directly.
         */
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for another playlist are dropped before any action is examined, so this
            // screen never mirrors a different list's playback.
            String action = intent.getAction();

            // If this playlist is not the one playing, just ignore incoming broadcasts
            if (!isPlayingPlaylist())
                return;

            // STATE_CHANGED carries the state as an enum name. Each state sets the play and pause
            // buttons, the blink timer and the time label, and afterwards the list is redrawn so
            // rows can show the new state.
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

                // Update the controls for the new state
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing already shows pause, resets the position to 0:00 and takes the
                    // title from the service.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets position and buttons and clears the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole seek bar, which also restarts the one-second
                    // progress loop.
                    case Playing:

                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Get the current list & notify that the data has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Update the seek bar during playback
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {

                // Only an existing seek bar is updated; a missing position extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            // Set the title of the new track
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, other text
                // gives an empty title unless the no-track text is already shown. Example:
                // stopped, statusText "Song", incoming "Song" gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string
                        .no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {

            // Show any errors that crop up
            } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {

                // Error messages replace the track title, so they appear in the control bar.
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receives broadcasts from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives broadcasts from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives broadcasts from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results. Both playlist branches take the new playlist from the manager's
         * static holder, apply the persisted modes, reconcile it with the service, and refresh the
         * list and icons.
         */
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous local one: the new list goes to the service if the service has
                // none or was already playing this list.
                boolean syncPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the current playlist and UI untouched.
                Playlist thisPlaylist = Audio358359_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist can already hand the new list to the service; the
                    // syncPlaylist step below repeats the hand-over when it applies.
                    syncWithServicePlaylist(playlist);

                    // Refresh the list
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Write the file back out
                    savePlaylistFile();

                    // Hand the playlist to the service
                    if (syncPlaylist) {
                        // startIndex 0 keeps the service from resuming at a remembered offset when
                        // it receives the reloaded list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update play button status
                    updateSeekBar();
                    // Controls follow the new list; a service paused on this list makes the time
                    // label blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            // If the playlist could not be loaded, expand it instead
            } else if ("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the playlist is rebuilt from resources; the expand
                // request also asks the manager to save the result.
                expandPlaylist();

            // Pick up the playlist after the expansion has completed
            } else if ("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except nothing is saved here, because the expand
                // request already asked the manager to save after expanding.
                boolean syncPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist thisPlaylist = Audio358359_PlaylistManager.getCurrentPlaylist();
                // The refresh animation below is stopped whether or not a playlist arrived.
                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Refresh the adapter to attach the new list
                    refreshAdapter();

                    // Refresh shuffle and repeat button icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hand the playlist to the service
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();

            } else if ("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            // Handle any errors that crop up
            } else if ("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus, and valueOf throws for a name outside
                // the enum. Only an expansion error changes the UI, by stopping the refresh
                // animation.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Carry the current track and player state over from the service playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // The service only takes newPlaylist when it has no playlist, or when its playlist equals
        // the current field or is the same playlist by isSameAs. If the service is playing a
        // different playlist, this returns early and the service keeps that playlist.
        if (audioService != null && newPlaylist != null) {
            // Both callers assign the playlist field to newPlaylist before calling, so the
            // isEqualTo test compares the service's list with the new list itself.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on. Its own index counts when that item is
                    // still the service's current item; otherwise the new list is searched for the
                    // current item, first as an item and then by URI. Example: the service list is
                    // on index 4, the service plays item X found at index 2 of the new list, so
                    // index 2 is set.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A result of -1, or any index outside the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state whenever the service has a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise gives the existing one the new playlist, then
     * restores the saved scroll position and handles a pending auto-play. Returns early when the
     * recycler view is not set.
     */
    private void refreshAdapter() {

        // See if the recycler is available yet
        if (recyclerView == null)
            return;

        // Create a new adapter that points to the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio358359));

        // Otherwise hand the playlist to the existing adapter
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the list position we left at
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            // listIndex is written by savePlaylistState. getPreferences(0) and
            // getPreferences(MODE_PRIVATE) open the same activity file, because MODE_PRIVATE is 0.
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Play the autoplay track, if there is one, or the first track if requested
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // it never takes over a playing list or this list's own paused track. autoPlayTrack is
            // cleared whether or not it played.
            if (autoPlayTrack >= 0) {

                // Only start if the service is stopped, or paused on another list
                boolean isThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThis)) {
                    playTrack(autoPlayTrack);
                }

                // Clear the value so it is set up for next time
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThis)) {
                    playTrack(0);
                }
            }

            // autoPlayFirst is cleared once both a playlist and a service are present, whichever
            // branch ran.
            autoPlayFirst = false;
        }
    }

    /**
     * OFF shows the plain repeat icon in tint, ONE_TRACK the repeat-one icon in accent, and
     * ALL_TRACKS the plain icon in accent. In ALL_TRACKS the filter set first is replaced by the
     * accent filter on the next line.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tint; SHUFFLE only changes the color filter to accent
     * and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * goes to playTrack.
     */
    @Override
    public void onItemClick(int position) {

        // Check to make sure we have a valid position
        if (position < 0) {
            return;
        }

        // Play the item at this position
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Build the "listening to" text for an item, with artist, album, year and URL when known
    private String buildNowPlayingText(AudioItem item) {
        // Composes the title with whatever details exist. Examples: title "T" with artist "A",
        // album "B" and year "Y" gives "T (A, B, Y)"; album "B" alone gives "T (B)"; year "Y"
        // alone gives "T (Y)"; no details gives just "T".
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
                // Remote items append the URI after a space. An item with no title but a URI
                // yields only the URI, and one with neither yields empty text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string; empty text stays empty so
        // callers can substitute a default.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Each entry uses the track position as its item id and a CONTEXT_MENU_GROUP_* constant as its
     * group, which onContextItemSelected decodes. Nothing is added for an invalid position, and
     * the track-info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Make sure there is a playlist and a valid position
        if (playlist != null && playlist.isValidIndex(position)) {

            // Set up the title as the item title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set up menu items depending on what is allowed
            if (ringtoneAllowed && isNotGsmDevice()) {
                // The ringtone entry needs both its flag and a phone type other than none.
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE, such as GSM, CDMA or SIP; false only on devices that report no phone type.
     */
    private boolean isNotGsmDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Group ids for the context menu; the item id carries the track position. The values 1 to 3
     * equal the request codes RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    /**
     * Groups handled by the second switch in onContextItemSelected for cache and playback actions.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_3 = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_2 = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Item id -1 means no track and goes to the base class. The first switch handles info, sound
     * and share groups and always returns. The second handles cache and playback groups; only the
     * play groups and a started download-and-play reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Ignore items without a track position
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // Process the selected item
        Intent intent = null;
        switch(item.getGroupId()) {
            // Track info opens the progress dialog (id 3); onPrepareDialog then starts the fetch
            // for pendingItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Each sound group starts at the write-settings step when settings cannot be written,
            // otherwise at the storage-permission step.
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(RINGTONE, item.getItemId());
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, item.getItemId());
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, item.getItemId());
                    }
                }
                return true;
            // The share text comes from buildNowPlayingText and falls back to the listening_to
            // string built around the resolved artworkId text.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {

                        // Get the item to share
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {

                            // Get the now playing message for this item
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StringResolver
                                        .resolve(this, artworkId));
                            }

                            // Share the text
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
        }

        // Handle context menu events for audio cache and playback operations
        switch (item.getGroupId()) {
            // Builds a PLAY intent for this track, wraps it in a PendingIntent and gives it to the
            // cache service to start once the download finishes. Live streams and items that are
            // not cacheable are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {

                        // Create a request code for the pending intent
                        int requestCode = IdGenerator.next();

                        // Create the service intent and add extras
                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                                item.getItemId());
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358359_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio358359_PlaylistManager.createLoadIntent(
                                this, "Audio358359_playlist.json");
                        // Each PendingIntent gets its own request code. PendingIntents whose
                        // intents differ only in extras and share a request code resolve to the
                        // same token, so separate codes keep the load intent and the play intent
                        // apart.
                        int loadIntentCode = IdGenerator.next();
                        PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this, loadIntentCode, loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {

                            // With a bound cache service the call is direct; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        break;
                    }
                }
                return true;
            // Caches the file without playing it, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Removal needs the bound cache service and cancels that item's download.
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // The play groups start the track and then fall through to the analytics calls after
            // the switch.
            case CONTEXT_MENU_GROUP_PLAY_3:
            case CONTEXT_MENU_GROUP_PLAY_2:
                playTrack(item.getItemId());
                break;
            // Pause acts only on the current track of the list the service is playing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Stop follows the same rule as pause.
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(item.getItemId())) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Restart seeks to 0 when the item is the current track of the service's list and
            // resets its stored progress. For any other item only the stored progress is reset,
            // which needs the cache service.
            case CONTEXT_MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(item.getItemId())) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(item.getItemId()), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(item.getItemId()), 0);
                        restarted = true;
                    }

                    // Update the list to show the new progress
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    // Start playing the selected track in the list
    private void playTrack(int i) {

        // Set the position as the current
        if (playlist != null) {
            // Marks i as current, then reads the item from the adapter rather than the playlist.
            // Without an adapter, an item or a service it only moves the selection.
            playlist.setCurrentIndex(i);
        }

        // Get the data from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;

        // Start the track in the service
        if (item != null && audioService != null) {

            // Hand the current playlist to the service
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-start off make the chosen track start from the beginning
            // rather than at a remembered position.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Only the track index goes in the intent; the playlist was set directly on the bound
            // service.
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", i);
            startService(intent);

            // Forget the cached track title view
            trackTitleView = null;

            // If the service is not bound, bind it
            if (!serviceBound) {
                // When the service is not yet bound, binds with the same play intent and lets
                // onServiceConnected update the controls; when bound, refreshes the seek bar now.
                serviceStarted = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {

                // Force an update of the seek bar
                updateSeekBar();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358359_activity_title);
    }

    //endregion

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Keeps or drops the share and refresh items. refreshMenuItem is cached so
        // startRefreshAnimation can use it later, and an animation that was requested before the
        // menu existed starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // See if the share button is enabled
        if (shareMenuShown) {

            // Retain the share item if enabled
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            // The share item is placed on the action bar with its icon.
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

            // Otherwise, remove it
        } else {
            menu.removeItem(R.id.share);
        }

        // If the playlist is expandable, keep a copy of the refresh item.
        // Otherwise delete it from the menu
        if (needRefreshAction) {

            // If the progress should be shown, start the animation.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries for the current modes before each display. Any shuffle mode other
     * than SEQUENTIAL checks the on entry; the repeat entry defaults to off for modes without a
     * case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode in its submenu
        SubMenu shuffleModeMenu = null;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        SubMenu repeatModeMenu = null;
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. The shuffle entries set handled to false so the base
     * class also sees them, and the repeat entries do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle actionbar menu item selections
        boolean handled = true;
        switch(item.getItemId()) {

            // Refresh selected
            case R.id.refresh:

                // Save the list state and expand the playlist again
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The share text prefers the service's current track (its title unless it is the
            // no-track text, plus the URI for remote items), then the playlist's current item,
            // then the default text.
            case R.id.share:

                // Default message in case nothing is playing or selected
                String text = "";

                // Try to get the current track from the audio service
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Add the URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {

                    // If nothing is playing, use the selected track
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(audioItem);
                        }
                    }
                }

                // If no information is found for the selected track, use the default message
                if (text.length() == 0) {
                    text = StringResolver.resolve(this, artworkId);
                    text = getString(R.string.listening_to, text);
                }

                // Launch the share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // If the command was carried out, don't let the system handle it
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    //endregion

    //region Playlist state

    private static final String SETTING_STATE = "playerState";
    /**
     * Keys in the activity's own preferences for the playback state name and current index, stored
     * next to listIndex.
     */
    private static final String SETTING_TRACK = "currentTrack";

    // Save the state of the list
    private void savePlaylistState() {

        // Get the current list position
        if (layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0 so refreshAdapter scrolls to the
            // top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Save the current position and player state
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save the playlist state
                    if (playlist != null) {
                        // Saved with the list position in one commit.
                        editor.putString(SETTING_STATE, playlist.playbackState.name());
                        editor.putInt(SETTING_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Have the playlist manager expand the playlist
    private void expandPlaylist() {

        // Builds an empty playlist with the same key, source, modes and owner as onCreate's,
        // leaves it in the manager's static holder, and asks the manager to fill it from the four
        // resource arrays and save it. PLAYLIST_EXPANDED or an ERROR broadcast answers later.
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358359.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio358359_PlaylistManager.class);

        // Set up the playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358359/playlist_806925_731714_358359";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358359_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358359_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358359_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358359_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358359_track_types);

        // After expanding, save the lot
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358359_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops it.
        startRefreshAnimation();
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * animation.
     */
    private void startRefreshAnimation() {

        // If the refresh item isn't available yet, start when the menu is created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    //endregion

    //region Track info

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog, whose view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown
        // while info is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so it is rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, rule and text only when its field is non-empty and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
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

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout has measured the
                        // description text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Chooses a fetch by kind of item: live streams get status metadata, assets are read
            // from the APK, and everything else is fetched remotely.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose last status came back empty is not queried again; its dialog
                    // opens with empty status at once.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onError(String message, int code) {
                            }

                            @Override
                            public void onResult(StreamStatus info) {
                                showStreamTrackInfo(item, info);
                            }
                        });
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The progress dialog is removed before the info dialog is shown. Without
                        // tags, album, artist and year are blank.
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        pendingTask = null;
                        pendingItem = null;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened under the playlist folder when one is set: folder "music" and
                // URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws for a missing or compressed asset; the catch then shows
                        // the dialog with only the title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known about the item without metadata
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null URI other than the last one whose status came back empty.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Fill the track info fields from a stream's status
    private void setStreamTrackInfo(AudioItem item, StreamStatus info) {
        // With real status, the title gets the song after two line separators ("Radio" and "News"
        // give "Radio", a blank line, then "News") and the status block lists online state,
        // current and unique listeners, peak, maximum and bitrate on five lines.
        String shoutcast;
        // The info is compared by reference with StreamStatus.empty(), so only info that is not that
        // object fills the status block.
        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callback; clears the pending task and posts the dialog swap to the
     * main thread. An empty result records the URI so the next request for the same stream skips
     * the fetch.
     */
    void showStreamTrackInfo(final AudioItem item, final StreamStatus info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (info == StreamStatus.empty() && differsFromLastBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    //endregion

    //region Tasks & commands

    // Connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // switchTo selects the shared cache file and prefetch loads this screen's file; both run
        // on every connection.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get a reference to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Make sure we are configured to use the correct cache files
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358359_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    private TrackInfoTask pendingCacheTask;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Reconciles cache records with the playlist in the background: it clears stale downloaded
     * flags, queues downloads, stops stale playing states and marks the current item.
     * onPostExecute redraws the list when anything changed. It reaches the activity through its
     * activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio358359 activity;

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task leaves the list as it is.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue()) {

                // If any items were updated, notify the adapter
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            // Needs both a playlist and the cache service; otherwise the result is false and
            // nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Determine whether downloaded assets are enabled
                boolean downloadedAssets = NetworkUtils.isCacheEnabled();

                // Determine whether queued items are enabled
                boolean queuedItems = NetworkUtils.isDownloadAllowed();

                // Determine if this playlist is the one in the service
                boolean playing = false;
                // With an audio service, the loop also handles queued items and playing states;
                // without one, only the downloaded checks run.
                if (activity.audioService != null) {

                    playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when another list is playing, and
                    // playingOrPaused is only used together with playing.
                    AudioItem currentItem = playing
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        // If this item exists, test the cache for that URI
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // Get the item URI
                            String uri = item.uri;

                            // Clear old state from cache items
                            boolean playingOrPaused = item.isSameAs(currentItem);
                            // URIs the cache does not track are skipped.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If the item is marked as downloaded, check that the file still exists
                                if (cacheItem.pinned) {

                                    // Update state
                                    if (!downloadedAssets || ((activity.audioCacheService == null) ||
                                            cacheItem.fileName == null ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(activity.audioCacheService.getFilePath(
                                                    uri)).exists())) {
                                        // A pinned item loses its flag when downloaded assets are
                                        // disabled or its file is unnamed or gone. Example:
                                        // fileName "" has length 0, so the flag is cleared and
                                        // changed becomes true.
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                // Otherwise, if the state says downloaded, check the file
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Update state
                                    if (!downloadedAssets || ((activity.audioCacheService == null) ||
                                            cacheItem.fileName == null ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(activity.audioCacheService.getFilePath(
                                                    uri)).exists())) {
                                        // A DOWNLOADED item with no valid file drops to NONE; one
                                        // with a file gets its flag set. Either way changed
                                        // becomes true.
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE);

                                        // Otherwise, set the download flag
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }

                                    changed = true;
                                }

                                // Queue if enabled.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items download only when downloads are allowed and the
                                // item is cacheable and not live.
                                if (queuedItems && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Download cacheable items that aren't live streams
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }

                                    // Otherwise, stop items no longer playing
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // service's current one becomes STOPPED.
                                    if (!playing || !playingOrPaused) {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set the state for the currently playing or paused item
                            if (playing && playingOrPaused) {
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without an audio service only the pinned and DOWNLOADED checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        // If this item exists, test the cache for that URI
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            // Get the item URI
                            String uri = item.uri;

                            // Clear old state from cache items
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // If the item is marked as downloaded, check that the file still exists
                                if (cacheItem.pinned) {

                                    // Update state
                                    if (!downloadedAssets || ((activity.audioCacheService == null) ||
                                            cacheItem.fileName == null ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(activity.audioCacheService.getFilePath(
                                                    uri)).exists())) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }

                                    // Otherwise, if the state says downloaded, check the file
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Update state
                                    if (!downloadedAssets || ((activity.audioCacheService == null) ||
                                            cacheItem.fileName == null ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(activity.audioCacheService.getFilePath(
                                                    uri)).exists())) {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE);

                                        // Otherwise, set the download flag
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }

            // Boxed for the untyped AsyncTask; onPostExecute casts and unboxes it.
            return new Boolean(changed);
        }
    }

    //endregion

}
