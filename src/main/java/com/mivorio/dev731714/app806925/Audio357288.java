/*
 * Runs a playlist screen that drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads, and keeps the list, seek bar, title and control icons in step
 * with them. onCreate either builds the playlist straight from resource arrays or asks
 * Audio357288_PlaylistManager to load or expand it. The manager's result arrives later through
 * PlaylistManagerReceiver, which adopts it, redraws the list and hands it to the service. Play,
 * pause, skip, seek and context-menu actions go to the services as intents, and
 * AudioServiceReceiver reflects state broadcasts onto the controls only while the service holds
 * this screen's playlist. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these, so every start is paired with a stop.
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
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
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
 * The adapter calls back through the two PlaylistAdapter interfaces, each time with the row's
 * index into the playlist: onItemClick for a tap on a row and onCreateContextMenu for a long
 * press. Taps on the player control buttons arrive through onClick.
 */
public class Audio357288 extends MivorioActivity implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes 1, 2 and 3 serve twice: as the code passed to requestPermissions for storage
     * access, and as the value kept in pendingRingtoneType. onRequestPermissionsResult and
     * applyWithStoragePermission map them to the RingtoneManager ringtone, notification and alarm
     * types.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the waiting sound request.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_PROGRESS is shown first and is replaced by DIALOG_TRACK_INFO once a lookup succeeds.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * File name sent with every load, save and expand request to the playlist manager, and with
     * the load intent attached to a download-then-play request, so all of them refer to the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio357288_playlist.json";
    /**
     * Key set on every PlaylistExpander built here: the one built directly in onCreate and the one
     * handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio357288/playlist_806925_731714_357288";

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Nearly every use
     * checks it for null first, because clicks and broadcasts can arrive before the binding
     * connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Held for direct calls such as download, deleteItem and setProgress2. When it is null, the
     * context-menu cases start AudioCacheService with an equivalent intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop. Cancelling also ends its loop, because doInBackground
     * checks isCancelled before each item.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState while the dialog
     * is up, restored in onCreate and applied by a post in onPrepareDialog; showTrackInfoDialog
     * resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the text of the track-info dialog. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they survive recreation through the saved state bundle under
     * the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose information is being fetched; a non-null value marks a lookup in progress. It is
     * saved as a parcelable, so a recreated activity knows a lookup was under way. It is cleared
     * when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Source URL of the last live-stream lookup that failed; isNewBadHtml compares against it so
     * the same URL is not fetched again. Because the field is volatile, a write made from a fetch
     * callback is visible to other threads that read it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist must come from the playlist manager rather than from the static
     * resource arrays. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready;
     * onServiceConnected and updateTrackList consume it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null while the menu has not been built, or when the menu has no
     * refresh action; starting and stopping the refresh animation act on it only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available. It is also saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate when the playlist is
     * expandable and is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; the dialog's OK button or a cancel clears it. A
     * true value restored in onCreate makes the playlist reload use a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id handed to StringResolver for the fallback share text when no track text can be
     * built; the value -1 is passed through unchanged.
     */
    int defaultSourceId = -1;
    /**
     * The sound request waiting on a permission step: pendingRingtoneType holds one of the request
     * codes 1 to 3 and pendingTrackIndex the playlist index. Both are set together and reset to -1
     * together, and -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps on shuffle or repeat replace the shown
     * text rather than queue several toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the player controls: activeColor for enabled icons and text, inactiveColor
     * for shuffle and repeat when they are off. Both are overwritten by applyToolbarTheme, which
     * onCreate calls at its end.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindingPending is set as soon as bindService is called and stays set until onStop, so
     * onStart does not bind a second time while a connection is pending. onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags gate both the context-menu entries that onCreateContextMenu adds and whether
     * onContextItemSelected acts on them. The three sound types start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * State the blinker applies on its next tick: true makes the time visible and false hides it,
     * and each tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed on the main thread. Runnables posted to it from
     * fetch callbacks therefore run on the main thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once the service and the playlist are both ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it syncs the screen with the service, settles which
     * Playlist object both sides use, and serves any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // This assumes the service's binder is a ServiceBinder holding a reference to the
            // service, so the binding works only within this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before setupSeekBar, whose work depends on audioService being non-null and
            // holding this screen's playlist.
            serviceBound = true;
            setupSeekBar();
            // A service found paused at bind time gets the blinking time display at once, the same
            // as the Paused broadcast would give it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing is reconciled while the local playlist is still null, as it is while the
            // manager loads it; PlaylistManagerReceiver then does the reconciling through
            // adoptPlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the playlist the service is already playing
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on, the activity and the service share one Playlist object, so
                        // changes to its index, shuffle and repeat made on one side are seen by
                        // the other.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Handing a playlist over resets startIndex to 0 and passes false to
                        // setAutoStart. Playback itself starts only through the play intent that
                        // playTrack sends.
                        audioService.setAutoStart(false);
                        // The adapter is switched to the same object, so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, simply takes this screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over pendingAutoPlay. Both requests are
                // cleared here, so a later reconnect does not replay them. Example: AutoPlayTrack
                // 4 plays index 4 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Redraws the shuffle and repeat icons from the stored modes, whichever branch was
            // taken above.
            applyPlaybackModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Runs on every connection, and onStart binds afresh each time, so these two calls
            // repeat on every return to the screen.
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio357288_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheService keeps its last reference; only cacheStatus is dropped.
            cacheStatus = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // With timeVisible false, the first tick hides the time, the next shows it, and so
                // on. stopBlinking and onStop set the view back to VISIBLE, because stopping on a
                // hiding tick would otherwise leave it hidden.
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none. The bar then gets -1, which the
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service is playing, so
                    // pausing ends the loop and setupSeekBar restarts it. Because onStop sets
                    // seekBar to null, the first tick after a stop finds no bar, which also ends
                    // the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio357288_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the music_controls buttons by view id. Play, pause and stop go to the service as
     * intents. Prev and next go to the service only when it holds this screen's playlist;
     * otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, so pressing play
                // takes the service over even if it held another list.
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track to start is the playlist's current index, or 0 when there is no
                // playlist; the intent's component is the service's own class.
                serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the skip is done by the service and is
            // audible. Otherwise only the current track moves and the rows are redrawn, with no
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            // Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL. The toast text is passed so the tap gets visible feedback.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the controls and the list and restores saved state. It then gets the playlist in one
     * of three ways: from the manager's stored file when the playlist is expandable, from the
     * resource arrays when it is not, or by waiting for a load the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio357288_activity_title);

        // The controls are inflated from a ViewStub; NO_ID keeps whatever id the music_controls
        // layout gives its root instead of assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);
            View realView = stub.inflate();
            if (realView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their listener.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because several handlers use the list without
        // null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the activity comes back with the track-info dialog showing or a lookup
        // pending; such a return reloads the playlist with a max age of 0 instead of one day.
        boolean isReturningFromOtherActivity = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isReturningFromOtherActivity = showingTrackInfo;

            // Each key read here must match the one written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item marks an interrupted lookup, which also counts as returning.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isReturningFromOtherActivity = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once, before the service has connected and can
            // supply it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; otherwise the track is played once the service connects
            // or the playlist arrives.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No first-track auto-play is requested on create, so only the explicit AutoPlayTrack
        // index can start playback here.
        pendingAutoPlay = false;

        // When the manager is not already loading, the resource arrays decide whether the playlist
        // needs expanding.
        if (!Audio357288_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio357288_track_types, R.array.Audio357288_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked case: a fresh start with no dialog gives a max age of 86400000 ms, which
                // is one day; a recreation with the dialog up or a lookup pending gives 0. The
                // loaded list arrives later as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
                // broadcast.
                loadPlaylistService(!showingTrackInfo && !isReturningFromOtherActivity ?
                                86400000L : 0L);
            } else {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes, so no round trip through the
                // manager is needed.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio357288_track_files,
                        R.array.Audio357288_track_titles, R.array.Audio357288_track_descriptions,
                        R.array.Audio357288_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Attaches the adapter and restores the saved scroll position. The service may not
                // be bound yet, and in that case auto-play waits for onServiceConnected.
                updateTrackList();
            }
        } else {
            // The manager is already loading. Only a fresh create recomputes the flags, since a
            // recreation has them from the bundle; the playlist itself arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio357288_track_types, R.array.Audio357288_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation is shown now, or held back until
            // the menu exists.
            if (Audio357288_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF (opaque white) is the value applyToolbarTheme reads as "take the color from
        // the toolbar theme".
        applyToolbarTheme(0xFFFFFFFF);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ll);
    }

    /**
     * Cancels a running lookup with interruption allowed, then drops the pending item and the
     * service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is shown as an always-visible action with its icon when shareVisible is set, and is
     * removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        // The refresh item is kept only when needRefreshAction is set. A start request recorded
        // while the menu did not exist is carried out here, now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With refreshItem null, later start and stop calls only update
            // startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload produces the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items handled here and passes any other item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices act only when a playlist exists; with none, the item goes to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
        } else if (id == R.id.goto_current_track) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        } else if (id == R.id.share) {
            String text = "";
            // Now-playing text equal to the no_track string counts as no text, so only the item's
            // URL, if it has one, is used.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildListeningText(playlist.getCurrentItem());
            }

            // An empty result, for example a service track that has no usable title and is not
            // remote, falls back to the default source name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StringResolver.resolve(this, defaultSourceId));
            }
            Intent ix = new Intent(Intent.ACTION_SEND);
            ix.setType("text/plain");
            ix.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(ix);
            handled = true;
        }

        if (!handled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            Menu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean shuffleModeOff = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

                MenuItem subItem =
                    shuffleSubMenu.findItem(shuffleModeOff ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            Menu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting choice, and only ONE_TRACK and ALL_TRACKS replace it.
                int groupId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        groupId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        groupId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = repeatSubMenu.findItem(groupId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll position current for updateTrackList,
        // which restores it after the next load.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * The platform calls this each time a managed dialog is shown, including after recreation. It
     * fills the track-info dialog, and for the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Nothing is filled unless the dialog is meant to be showing and onCreateDialog has
        // inflated trackInfoView.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv;
            View h;
            View l;

            // A null or empty title shows the track_has_no_title string instead.
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title = null;
                if (trackTitle != null && trackTitle.length() > 0) {
                    title = trackTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }

            // Each optional section below (artist, album, year, the trackShoutcast text and the
            // description) follows one rule: the heading, the divider line and the text become
            // VISIBLE only for non-empty text and GONE otherwise, so absent fields leave no gap.
            h = trackInfoView.findViewById(R.id.artist_heading);
            l = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (h != null) {
                    h.setVisibility(View.VISIBLE);
                }
                if (l != null) {
                    l.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (h != null) {
                    h.setVisibility(View.GONE);
                }
                if (l != null) {
                    l.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            h = trackInfoView.findViewById(R.id.album_heading);
            l = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (h != null) {
                    h.setVisibility(View.VISIBLE);
                }
                if (l != null) {
                    l.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (h != null) {
                    h.setVisibility(View.GONE);
                }
                if (l != null) { 
                    l.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            h = trackInfoView.findViewById(R.id.year_heading);
            l = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (h != null) {
                    h.setVisibility(View.VISIBLE);
                }
                if (l != null) {
                    l.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (h != null) {
                    h.setVisibility(View.GONE);
                }
                if (l != null) {
                    l.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            h = trackInfoView.findViewById(R.id.shoutcast_heading);
            l = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (h != null) {
                    h.setVisibility(View.VISIBLE);
                }
                if (l != null) {
                    l.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (h != null) {
                    h.setVisibility(View.GONE);
                }
                if (l != null) {
                    l.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            h = trackInfoView.findViewById(R.id.description_heading);
            l = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (h != null) {
                    h.setVisibility(View.VISIBLE);
                }
                if (l != null) {
                    l.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post, after the new text has been
                    // laid out. Before layout the content has no height, so the scroll would stay
                    // at the top.
                    final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (h != null) {
                    h.setVisibility(View.GONE);
                }
                if (l != null) {
                    l.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The pending item is copied to a final local, so the callbacks below keep the item
            // even after pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items go through MetadataFetchTask, keyed by URL; other items have their
                // tags read by AssetInfoTask or RemoteInfoTask.
                if (item.type.isLive()) {
                    // For a live source whose URL equals lastBadHtml, no fetch is made, and an
                    // empty result is shown at once. Any other URL starts a MetadataFetchTask fetch.
                    if (!isNewBadHtml(item.uri)) {
                        StreamStatus blank = StreamStatus.empty();
                        showTrackInfoDialog(item, blank);
                        return;
                    } else {
                        pendingItem = item;

                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamStatus result) {
                                // In the live path, the empty result that follows onError is
                                // ignored. The known-bad URL above shows an empty result, and
                                // fillTrackInfo treats it like no result.
                                if (result != null && result != StreamStatus.empty()) {
                                    showTrackInfoDialog(item, result);
                                }
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Records the failing URL first, so isNewBadHtml skips the fetch
                                // on the next request for the same stream.
                                lastBadHtml = item.uri;
                                infoTask = null;
                                // The dialog and toast work is posted to handler, so it runs on
                                // the main thread whichever thread reports the error.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingItem = null;
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audio357288.this,
                                                getString(R.string.could_not_get_track_info),
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Stored in infoTask so that cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags that could be read show the item's own title and description;
                            // unreadable ones give the toast below.
                            if (info != null) {
                                new Audio357288TrackInfoLoadedListener(Audio357288.this, item).onTrackInfo(info);
                                return;
                            }
                            // From here on the lookup has failed: infoTask is dropped at once,
                            // while pendingItem and the dialog are cleared on the main thread.
                            infoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingItem = null;
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Audio357288.this,
                                            getString(R.string.could_not_get_track_info),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened from the app's assets, with the playlist folder as a
                    // prefix. Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                    // or empty folder leaves "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String s = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + s;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when no asset has that path, which leads to the not-found
                            // toast below. The descriptor is handed to the AsyncTask.
                            AssetFileDescriptor afd = getAssets().openFd(s);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The failed lookup is cleared at once, and on the main thread the
                            // dialog is closed with a toast that names the item's uri.
                            infoTask = null;
                            pendingItem = null;

                            final AudioItem item2 = item;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message2 =
                                            getString(R.string.unable_to_get_track_info_file_not_found,
                                                item2.uri);
                                        dialog.dismiss();
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Audio357288.this, message2, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is not an asset is read by RemoteInfoTask from its URL.
                        RemoteInfoTask streamTask = new RemoteInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is just closed on the next turn of
                // the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes every key that onCreate reads back. The pending item is written only when set, so an
     * absent key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Runs when a stopped activity returns. For an expandable playlist it refreshes the ad and
     * acts on the manager's last status: EXPANDED starts a new expansion and SAVED reloads the
     * file with a one-day max age. Any other status leaves things unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio357288_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a changed PodcastPreferences value is picked up without
        // recreating the activity.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding is requested only once per start; bindingPending covers the gap until
        // onServiceConnected.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is made on every start without a flag, matching the unbind that onStop
        // always performs.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field to null, so every start registers exactly one of each. They are
        // registered through LocalBroadcastManager, so only broadcasts sent within this app reach
        // them.
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With audioService still null, this only disables the bar; onServiceConnected calls
        // setupSeekBar again once the service is connected.
        setupSeekBar();
    }

    /**
     * Undoes what onStart set up, in this order: saves the playlist, cancels the cache sync,
     * unbinds both services, unregisters the receivers and stops the visual timers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, except while the manager reports that it
        // is saving or expanding.
        if (playlistExpandable && !Audio357288_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called only when a bind was made, because it throws
        // IllegalArgumentException for a connection that is not bound.
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Paired with the bind that onStart always makes for the cache service.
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
        // The blinker is stopped and the time is left visible, so the screen does not return with
        // the label hidden.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping these views makes later calls look them up again. Setting seekBar to null also
        // ends the once-a-second progress loop.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady, so a waiting refresh animation does not start
        // at the next menu build.
        stopRefreshAnimation();
    }

    /**
     * A swatch of 0xFFFFFFFF leaves the controls' background unchanged. The text color is applied
     * either way, and the same white value there means "use the theme's color".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The menu item's id is the playlist index given to menu.add, and the group id picks the
     * action; for example, group 4 with id 7 shares track 7. Most cases return at once; only the
     * play groups and a started download-then-play break out to the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent ix = null;
        int id = item.getItemId();
        // An id equal to AdapterView.INVALID_POSITION carries no track, so the item goes to the
        // base class.
        if (id == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        AudioItem track;
        switch (item.getGroupId()) {
            // Stop and pause act only when the service holds this playlist and the index is valid.
            // The chosen index is not sent, so they act on whatever the service is playing.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;

            // Both play groups call playTrack with the chosen index, which sets the current index
            // and sends the play intent.
            case 15:
            case 14:
                playTrack(id);
                break;

            // Restarts from the beginning. When the service holds this playlist, the service seeks
            // to 0 and the cached progress for the chosen URI is zeroed. When it holds another
            // list, only the cached progress is zeroed. In both cases the rows are redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean shouldClearFlag = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }

                        shouldClearFlag = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        shouldClearFlag = true;
                    }

                    if (shouldClearFlag) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // The three sound types share one flow. If the app may already write system settings,
            // it goes on to the storage permission step. Otherwise it first asks for
            // write-settings access and keeps the type and index for onActivityResult.
            case 2:
                if (!notificationAllowed) {
                    return true;
                }

                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
                }
                return true;

            case 3:
                if (!alarmAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSION_REQUEST_CODE_ALARM, id);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, id);
                }
                return true;

            case 1:
                if (!ringtoneAllowed) {
                    return true;
                }

                if (canWriteSettings()) {
                    applyWithStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
                }
                return true;

            // Shares the chosen track's listening text; an empty text falls back to the default
            // source name, as the options-menu share does.
            case 4:
                if (!shareAllowed) {
                    return true;
                }

                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        String text = buildListeningText(track);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                StringResolver.resolve(this, defaultSourceId));
                        }
                        ix = new Intent(Intent.ACTION_SEND);
                        ix.setType("text/plain");
                        ix.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (ix != null) {
                    startActivity(ix);
                }
                return true;

            // Track info starts by setting pendingItem and showing the progress dialog;
            // onPrepareDialog then starts the lookup for that item.
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLive();
                        pendingItem = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;

            // Cancels a running download for the chosen track's URI; this happens only while the
            // cache service is bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;

            // Download-then-play, for cacheable items that are not live. The play intent carries
            // the index, the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist file. It is wrapped in a PendingIntent that
            // is handed to the cache service as the autoplay intent.
            case 11:
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one, because PendingIntents whose intents differ
                        // only in extras and that share a request code are treated as the same.
                        int requestCode = IdGenerator.next();

                        Playlist thePlaylist = playlist;

                        String title = track.title;
                        String name = "com.mivorio.dev731714.app806925.audio.action.PLAY";
                        Intent serviceIntent =
                            new Intent(name, null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                            id);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE",
                            0);

                        if (thePlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                thePlaylist.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio357288_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE",
                                title);
                        }

                        // The load PendingIntent gets its own fresh request code for the same
                        // reason.
                        Intent loadIntent = Audio357288_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                            pendingLoadIntent);

                        PendingIntent piPlay = PendingIntent.getService(this, requestCode,
                            serviceIntent, 0);
                        if (piPlay != null) {
                            // A bound cache service takes the call directly. Otherwise the same
                            // request goes out as a DOWNLOAD intent with the URI, AUTOPLAY set to
                            // true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, piPlay);
                            } else {
                                Intent downloadIntent =
                                    new Intent(
                                            "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                    track.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                    piPlay);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // Reached only when no play PendingIntent could be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Plain download of a cacheable item that is not live, made directly or by an intent
            // with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(track.uri);
                        } else {
                            Intent intent =
                                new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            // Removes the track's cached copy by URI, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            ix =
                                new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            ix.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
                            startService(ix);
                        }
                        return true;
                    }
                }
                return true;

            // Groups not handled above go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Adds entries only for a valid index. Each entry uses a group that onContextItemSelected
     * switches on, with the index as its item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Track info (group 6) is offered only when the item exists; otherwise the header
                // falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; the notification and alarm entries do
            // not.
            if (ringtoneAllowed && hasTelephony()) {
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
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored; any other index goes to playTrack, which looks the item up
        // through the adapter.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". A remote item
     * then gets " " and its URL appended. An item without a title uses its URL alone. An empty
     * result is returned as it is, without listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // With no album, artist or year the title stays bare. Example: artist "B" and year
                // "2001" without an album give "Song (B, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    String temp = title + " (";
                    if (haveAlbum) {
                        temp += album;
                        // When all three are present the result is "Song (A, B, 1999)": album
                        // first, then artist, then year, joined by commas.
                        if (haveArtist) {
                            temp += ", " + artist;
                        }
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveArtist) {
                        temp += artist;
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveYear) {
                        temp += year;
                    }
                    temp += ")";
                    title = temp;
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // A null or empty URL leaves the text empty, so the method returns an empty
                // string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is inflated each time the dialog is created; onPrepareDialog and
                // onSaveInstanceState find its child views through it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a recreation after
                                // the dialog is closed does not treat it as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and forgets its item.
                // When no lookup is running, the dialog is only cancelled.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the system write-settings screen. If access now holds and a request is
        // waiting, it moves on to the storage permission step; if access does not hold, the
        // waiting request is dropped.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The value stays -1 when the request was denied or the grant list is empty, and then no
        // sound is set.
        int ringtoneType = -1;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;

            case PERMISSION_REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // setRingtone runs before the pending values are reset below, so pendingTrackIndex still
        // holds the chosen track. Example: request code 3 granted gives TYPE_ALARM for that index.
        if (ringtoneType != -1) {
            setRingtone(pendingTrackIndex, ringtoneType);
        }

        // Cleared whether or not permission was granted.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Assumes telephony when no TelephonyManager is available and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Before API 23 the app may always write system settings; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Only the three RingtoneManager types have names. Any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Keeps the type and index, then asks for confirmation. OK opens the system screen that
     * manages this package's write-settings access, and its result comes back to onActivityResult
     * under code 50. Cancel, any other button, or dismissing the dialog drops the waiting request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(i, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences, using 0 when no row
     * is fully visible. When a playlist exists it also stores the playlist's playback state name
     * and current index. commit writes synchronously, so the values are stored before the method
     * returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int point = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (point == -1) {
                point = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", point);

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
     * A named preferences file, separate from the getPreferences file that holds the scroll state;
     * it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name must match a ShuffleMode constant, because valueOf throws otherwise.
     * The playlist and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // An unset key reads as SEQUENTIAL.
            String stored = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stored);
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
     * Applies the mode to the local playlist and to the service's playlist, redraws the icon,
     * stores the mode, and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or its order differs
            // from the local one. When both names refer to one object, as after
            // onServiceConnected, the shuffle above has already reordered it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Only the control buttons pass toast text; the menu passes null.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * This follows the same rules as getShuffleMode. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // An unset key reads as OFF.
            String stored = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stored);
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
     * Repeat goes to the service through its setter and to the local playlist's field; unlike
     * shuffle, it needs no reordering.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void applyPlaybackModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Attaches or refreshes the adapter, restores the saved scroll position and, once the service
     * is bound, serves any auto-play request.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as both click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio357288));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the row stored by savePlaylistState, or 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts the track only while the service is stopped, or while it is
            // paused on another playlist. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so a first-track request is served at most
            // once.
            pendingAutoPlay = false;
        }
    }

    /**
     * The parameter shadows the field. PlaylistManagerReceiver passes the field itself, so there
     * both names refer to the same object.
     */
    private void adoptPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.checkState();

            // When the service holds a different list that isSameAs the new one, the new list
            // takes over the service's current track. The service's own index is kept if its item
            // matches the playing item; otherwise the item is looked up with indexOf, then by URI.
            // Example: the service is on index 3 but the item sits at 5 in the new list, so the
            // new list gets index 5.
            if (!audioPlaylist.isEqualTo((Object) this.playlist)) {
                if (!audioPlaylist.isSameAs(playlist)) {
                    return;
                }

                int currentIndex = audioPlaylist.getCurrentIndex();

                boolean found = false;
                if (currentIndex != -1 && AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                    audioService.getCurrentItem())) {
                    found = true;
                }

                if (!found) {
                    AudioItem item = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (item != null) {
                        currentIndex = playlist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(item.uri);
                        }
                    }
                }

                // An index of -1, from a lookup that found nothing, leaves the new list's current
                // index unchanged.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes the service's playback state, so the rows show whether it is
            // playing or paused.
            playlist.playbackState = audioService.getState();
        }

        // The service always ends up holding the new playlist, with startIndex reset to 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent. It is set before startService, so it is in place when the SAVE action is delivered.
     */
    private void savePlaylist() {
        String fname = PLAYLIST_FILENAME;
        Intent intent =
                new Intent("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.action.SAVE", null, this,
                Audio357288_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", fname);
        Audio357288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and for a ringtone that the device has telephony.
     * SetRingtoneService then gets the item, the folder and the type. Each failed check shows its
     * own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio357288.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM",
                                    track);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event".
     */
    final private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * 0xFFFFFFFF means no color was given: the theme's primary text color becomes activeColor, or
     * activeColor is kept when the theme has no toolbar_theme attribute. inactiveColor starts
     * equal to activeColor and becomes the theme's secondary text color when a theme is found.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tx = (TextView) findViewById(R.id.track_title);
        if (tx != null) {
            tx.setTextColor(activeColor);
        }

        tx = (TextView) findViewById(R.id.time_current);
        if (tx != null) {
            tx.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out in inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tx = (TextView) findViewById(R.id.time_total);
        if (tx != null) {
            tx.setTextColor(activeColor);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's playlist, whether or not
     * anything is playing. It guards the receivers, the skips and seeking.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while the service is playing this
        // screen's list, and play in every other case.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when no view exists, so the text is saved across recreation
        // and shown again in onCreate.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after that it stops the blinker and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, because onStop drops it. The bar is enabled, sized to the
     * track's duration and given a seek listener only when the service holds this playlist;
     * otherwise it is disabled.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when trackTitleView is null: before the first
                    // lookup, after onStop, and after playTrack clears it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop while playing; the Playing broadcast
                    // also calls this method.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags act: they seek the
                // service when it holds this playlist and update the time label in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the repeat icon in activeColor. The tint set after the
     * switch is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it activeColor; SEQUENTIAL sets the shuffle image
     * and tints it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = activeColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    break;

                case SEQUENTIAL:
                    color = inactiveColor;
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the cache service
     * reports it, exists on disk.
     */
    private boolean isCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 &&
            new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays and save the result to
     * PLAYLIST_FILENAME. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops
     * the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.action.EXPAND",
                                                null, getApplicationContext(),
                                                Audio357288_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set to a fresh expander result, built without resource
        // arrays but carrying the key, source, modes and owner class; the array ids travel in the
        // intent instead.
        Audio357288_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
             R.array.Audio357288_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
             R.array.Audio357288_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
             R.array.Audio357288_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
             R.array.Audio357288_track_types);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
             PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
             true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, start the animation once the menu is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ignores empty messages. The single toast is created once with empty text, and its text is
     * replaced for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The same listener serves OK and Cancel and tells them apart by the button constant; the
     * cancel listener handles dismissal without a button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the sound flow, after write-settings access. If storage permission is
     * granted, it sets the sound at once and clears the pending values. Without permission it
     * requests it, first showing an explanation dialog when the platform says one is due, and
     * leaves the pending values for onRequestPermissionsResult.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                         Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                              PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is used as the request code; it still equals
                                // requestCode unless the pending values were cleared in the
                                // meantime.
                                ActivityCompat.requestPermissions(Audio357288.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio357288.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Maps the request code to a sound type: 1 is ringtone, 2 is notification and 3 is
            // alarm; any other code does nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CODE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True for a non-null URL other than the last failed one. Example: with lastBadHtml u1, u1
     * gives false and u2 gives true. A null URL gives false, so it gets the empty result without a
     * fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfoDialog(final AudioItem item, final StreamStatus result) {
        // The fields are cleared at once, and removing the progress dialog, filling the text and
        // showing the info dialog run in a post on the main thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    fillTrackInfo(item, result);

                    // Each new result opens the info dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus result) {
        String shoutcast;
        // result is compared by reference with StreamStatus.empty(). Only the returned empty
        // instance counts as no result.
        if (result != null && result != StreamStatus.empty()) {
            // Lines are joined with the platform line separator. Example: item title "Radio" and
            // song title "Tune" give Radio, two separators, then Tune; an empty song title leaves
            // just "Radio".
            String lineDelim = System.getProperty("line.separator");

            String description = result.getSongTitle();
            if (description.length() > 0) {
                trackTitle = item.title + lineDelim + lineDelim + description;
            } else {
                trackTitle = item.title;
            }

            // Any nonzero online value counts as online.
            int id = result.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(id);

            String s = getString(R.string.metadata_current_listeners,
                 result.currentListeners, result.uniqueListeners);

            // The stream text is five lines: online status, current and unique listeners, peak
            // listeners, max listeners and bitrate, each formatted by its string resource.
            shoutcast = status + lineDelim +
                s + lineDelim +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineDelim +
                getString(R.string.metadata_max_listeners, result.maxListeners) + lineDelim +
                getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections; the
        // description always comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Asks the manager to load the stored playlist, passing maxAge in milliseconds. The answer
     * comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast, and
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        String filename = PLAYLIST_FILENAME;
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.action.LOAD",
                                             null, this, Audio357288_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                        filename);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(serviceIntent);
    }

    /**
     * Sets the local current index first, then fetches the item through the adapter. When no item
     * is returned or there is no service, only the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            // The service gets this playlist before the play intent is sent, so the index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Clearing the title view makes setupSeekBar fetch the now-playing text again.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same play intent connects it, and
            // onServiceConnected then sets up the bar; otherwise the bar is set up now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * neither action changes the screen.
     */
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
     * Receives the playlist manager's results. The playlist never travels in the broadcast; it is
     * read through the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service is left alone when it is null or already holds a different list, so
                // a list that is playing elsewhere is not replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The stored shuffle and repeat modes override whatever modes came with the file.
                Playlist loaded = Audio357288_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist copies the service's current index and playback state into the
                    // loaded list when the two are the same list.
                    adoptPlaylist(playlist);
                    updateTrackList();
                    applyPlaybackModes();
                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable stored playlist exists, so it is rebuilt from the resource arrays instead.
            if ("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED but without a save, because the expand request already
            // asked the manager to save. The refresh animation is stopped even when no playlist
            // was returned.
            if ("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio357288_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updateTrackList();
                    applyPlaybackModes();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is acted on. Its STATUS extra must name a PlaylistStatus constant, since
            // valueOf throws otherwise. ERROR_EXPANDING stops the refresh animation; the other
            // statuses change nothing.
            if (!"com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so a
            // list played from another screen does not drive these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no AudioService.PlaybackState.
                // The sender must always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed bar, and stops
                    // any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar, shows play, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing calls setupSeekBar, which sets the duration and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, so the playing row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and the label to the SEEK_POSITION extra, or to 0 when it is absent;
            // nothing moves while the bar has not been looked up.
            if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or absent text shows no_track. Text that arrives while the service is stopped
            // is blanked, unless the title already shows no_track.
            if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // Only ERROR changes the screen, by putting its message in the title; TRACK_CHANGED
            // gets no action here.
            if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries of every playlist item in line with the files
     * on disk and with playback. The activity field must be set before execute, because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio357288 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // autoClean comes from NetworkUtils.isCacheEnabled and autoDownload from
                // isDownloadAllowed; both are read once per pass.
                boolean autoClean = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list the service does not hold, the current item is AudioItem.empty(),
                    // and isCurrentTrack is only used below together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early when cancelled; cancellation is checked before each item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                // Tracked entries are reconciled first. A pinned entry gets its
                                // flag cleared unless autoClean is on and its file exists. An
                                // unpinned DOWNLOADED entry gets its flag set when autoClean is on
                                // and the file exists, and is reset to NONE otherwise.
                                if (ci.pinned) {
                                    if (!(autoClean && activity.isCachedFile(ci.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoClean && activity.isCachedFile(ci.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above. A QUEUED entry is downloaded when autoDownload allows it
                                // and the item is cacheable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current track is set to STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        activity.cacheService.downloadItem(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player's state; when the player is neither playing nor paused,
                            // the entry is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the flag and DOWNLOADED reconciliation runs;
                    // queued and playing states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.pinned) {
                                    if (autoClean && activity.isCachedFile(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoClean && activity.isCachedFile(ci.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // changed tells onPostExecute whether any entry was modified.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a pass that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
