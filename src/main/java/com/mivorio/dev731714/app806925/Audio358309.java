/*
 * Shows a playlist of audio tracks with transport controls, and drives an audio playback service
 * and an audio cache service that it binds in onStart and unbinds in onStop. Playback commands go
 * to the playback service as started intents that carry a track index. The service reports state,
 * position, title and errors back through local broadcasts, which update the seek bar, the title
 * and the play/pause buttons, but only while the service is playing this screen's playlist. The
 * playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * expanded and saved through a playlist manager service that answers with its own broadcasts.
 * Context menu entries set a track as ringtone, notification or alarm sound after settings and
 * storage permission checks, share it, control its caching, or open track info through two managed
 * dialogs. Shuffle and repeat modes are kept in shared preferences and copied onto both the local
 * playlist and the service's playlist.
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
 * Audio player activity: shows the playlist with playback controls and lets the user set a track
 * as ringtone, notification or alarm sound, share it and view its track information.
 */
public class Audio358309 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// ------------------------------ FIELDS ------------------------------

    private static boolean featureEnabled = true;

    /**
     * Checks which activities are reachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Resource id passed to StringResolver.resolve to fill the generic "listening to" share text
     * when a track gives no description of its own; at -1 it is handed over unchanged.
     */
    int appIconId = -1;
    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" across recreation, and it is
     * compared with the no_track string so that a stopped state or an empty now-playing text does
     * not overwrite that message.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;                          // type of player to use
    private AudioService audioService;                                          // the audio service
    private AudioCacheService cacheService;                                     // the cache service
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheClient;
    private Toast toast = null;
    private int toolbarColor;                                                   // color of the toolbar
    /**
     * Tint for enabled controls and text; applyToolbarColors replaces this default with the swatch
     * or theme text color.
     */
    private int activeColor = 0xDFFFFFFF;                                       // color of active buttons
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; derived from activeColor
     * in applyToolbarColors.
     */
    private int inactiveColor = 0xDFFFFFFF;                                     // color of inactive buttons
    private boolean audioServiceBound = false;                                  // is the audio service bound?
    /**
     * Set before bindService is called, so that onStart and playTrackAt do not bind twice while a
     * connection is still pending. onStop unbinds when either this or audioServiceBound is set,
     * because a bind can be requested before onServiceConnected has run.
     */
    private boolean serviceBindRequested = false;                               // has a call to bindService() been made?
    private boolean cacheServiceBound;                                          // is the cache service bound?
    /**
     * While these three flags stay false, onCreateContextMenu adds no sound items and
     * onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneEnabled = false;                                    // show "Set as ringtone" menu item?
    private boolean notificationEnabled = false;                                // show "Set as notification sound" menu item?
    private boolean alarmEnabled = false;                                       // show "Set as alarm sound" menu item?
    private boolean shareEnabled = true;                                        // show "Share" menu item?
    private boolean showShareAction = true;                                     // show "Share" action in toolbar?
    /**
     * Request code of the sound action that waits for a permission: 1 ringtone, 2 notification, 3
     * alarm. -1 means nothing is waiting; every end of the permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the chosen track while permissions are asked, not a
     * RingtoneManager type; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Flipped on every blink tick; decides whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;                                       // is the blinking text visible?
    private LocalBroadcastManager localBroadcastManager;                        // local broadcast manager
    private AudioServiceReceiver audioServiceReceiver;                          // our audio service receiver
    private SetRingtoneReceiver setRingtoneReceiver;                            // our ringtone service receiver
    private PlaylistManagerReceiver playlistManagerReceiver;                    // our playlist manager receiver

    /**
     * Whether the playlist comes through the playlist manager. It is saved as
     * "PlaylistIsExpandable" and makes onStop save the playlist and onRestart reload or re-expand
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshPlaylistView that has both a playlist and a
     * service starts track 0, then clears the flag.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over playFirstPending and is used only once, by whichever of onServiceConnected
     * or refreshPlaylistView first has both playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; captured on save and restored by a post in
     * onPrepareDialog, reset to 0 for each new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo sets them, onSaveInstanceState stores
     * each under its own key, and onCreate restores them so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is loading. It is saved as "GettingTrackInfo" so a recreated
     * activity knows loading was under way, and it is cleared when the loader finishes, fails or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask pendingLoader;
    /**
     * Uri of the last stream whose metadata fetch reported an error; dialog 3 shows empty info for
     * that uri instead of fetching again. Volatile makes a write made on another thread visible to
     * the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; saved across recreation and cleared by
     * the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Created together with the activity on its thread, so runnables posted here run on the UI
     * thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the last options menu, or null when the menu has none; used to expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // the playlist object

    private Playlist playlist;

    /**
     * Views cached on first lookup. onStop sets seekBar and titleView back to null, so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // connection to the audio service

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder keeps a reference to its service; reading it gives direct method access
            // for as long as the binding lasts.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            // Enables and fills the seek bar now that a service exists, and starts the progress
            // updater when the service is playing.
            updateSeekBar();
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Decides which playlist object both sides share. A service that already plays a
            // non-empty playlist different from ours is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same playlist, its instance replaces
                    // ours, so current index and playback state shown here match what is heard.
                    if(playlist.isSameAs(servicePlaylist)) {
                        // the service is already playing our playlist, so use its instance
                        playlist = servicePlaylist;
                        // startIndex 0 and autoStart off keep handing over a playlist from
                        // starting playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, receives ours without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launching intent wins over playFirstPending; both
                // requests are consumed here so refreshPlaylistView does not repeat them.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if(playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences now that the service can also
            // supply a fallback mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    // connection to the cache service

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Cache service reached through the same binder type as the audio service.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // switchTo is called before prefetch, each with its fixed file name.
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358309_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; code that uses it checks only for null.
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    // blinks the current time while paused

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows the time when blinkVisible is true and hides it otherwise, then flips
        // the flag, so ticks alternate visible and hidden; stopBlinking forces it visible again.
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // progress updater

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and elapsed time once, then reschedules itself one second later
        // only while the service is playing. Pausing or stopping ends the chain; updateSeekBar
        // starts it again.
        @Override
        public final void run() {
            if(audioService != null) {
                if(Audio358309.this.seekBar != null) {

                    // get the current playing time from the audio service

                    int time = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted time.
                    if(time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }

                    // reenter only while player is playing

                    if(audioService.isPlaying()) {
                        Audio358309.this.seekBar.postDelayed(Audio358309.this.progressUpdater,
                            1000L);
                    }
                }
            }
        }
    };

// -------------------------- STATIC METHODS --------------------------

    // gets the name of the event (for analytics)

    private static String getEventName() {
        // Lower-cases the fixed prefix and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

// -------------------------- INNER CLASSES --------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

// ------------------------ CANONICAL METHODS ------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check types for any of our broadcast intents

            if("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager replies. Loaded and expanded results replace the shown playlist,
     * carry over the stored modes and hand it to the service; a load that found nothing triggers
     * an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

// ------------------------ CANONICAL METHODS ------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check types for any of our broadcast intents

            if("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // does the service have no playlist or the one we are showing?
                boolean serviceUsesPlaylist = true;
                // Computed before playlist is replaced, so the comparison uses the list shown so
                // far. It is false when there is no service or the service plays another list; a
                // service with no playlist counts as using ours.
                if(audioService == null
                   || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }

                // Read before the swap, so the loaded playlist takes the modes stored in
                // preferences rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands results over through a static current playlist; null leaves
                // the screen unchanged.
                Playlist newPlaylist = Audio358309_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service on its current track when it is already playing this
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    // Only when the service was showing our list or none does it get the new
                    // instance.
                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Seek bar and title now reflect the new list, and a paused active list
                    // resumes blinking.
                    updateSeekBar();

                    // if paused, start blinking
                    if(audioService != null && isCurrentPlaylistActive()
                       && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // does the service have no playlist or the one we are showing?
                boolean serviceUsesPlaylist = true;
                // Same check as for a loaded playlist, done before playlist changes.
                if(audioService == null
                   || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio358309_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike a load, an expansion is not saved here; the expand request in
                    // expandPlaylist asks the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when the manager returned no playlist, so the spinner never stays
                // on after an expansion ends.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names a PlaylistStatus constant; a name that is not one makes valueOf
                // throw IllegalArgumentException, and a missing extra skips the switch.
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Only an expand failure ends the refresh animation; save and load failures
                    // change nothing on screen.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

// ------------------------ CANONICAL METHODS ------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback service broadcasts onto the controls; it is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

// ------------------------ CANONICAL METHODS ------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service plays this screen's playlist, so another
            // playlist's playback never changes these controls.
            if(!isCurrentPlaylistActive()) {
                return;
            }

            // check types for any of our broadcast intents

            if("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(state)) {
                    // A track is loading: show its title, show the pause button, stop blinking and
                    // reset elapsed time to zero.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // After onStop cleared seekBar it is looked up again so the reset still
                        // reaches the view.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Title is cleared only when it is not already the no_track message, which
                        // stays visible.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar also reads the new duration and restarts the progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each can show whether it is the
                // playing track.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {

                if(seekBar != null) {
                    // Position comes from the extra, 0 when missing, and is formatted for the time
                    // label.
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped, unless no_track is already shown.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null
                       && audioService.getState() == AudioService.PlaybackState.Stopped
                       && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; without a message the title
                // stays.
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache record of each playlist track with the files on
     * storage and with the player, then redraws the list if any record changed. It uses the raw
     * AsyncTask type, so the result travels as an Object holding a Boolean, and activity must be
     * set before execute because doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {

// ------------------------------ FIELDS ------------------------------

        Audio358309 activity;

// ------------------------ CANONICAL METHODS ------------------------

        @Override
        protected final void onCancelled() {
            // do nothing
        }

// -------------------------- OTHER METHODS --------------------------

        // synchronizes the cache states of the playlist's tracks with the cache files and the player

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is synchronised unless there is a playlist and a cache service; changed then
            // stays false.
            if(currentPlaylist != null && activity.cacheService != null) {
                // storageAvailable gates every file existence check; resumeQueued decides whether
                // queued downloads are started again.
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean resumeQueued = NetworkUtils.isDownloadAllowed();
                // With a playback service, the current track of the active playlist also takes its
                // cache state from the player; without one, only file presence is checked.
                if(activity.audioService != null) {

                    // the currently playing track shows the status of the player

                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When our playlist is not the one playing, comparisons are made against an
                    // empty item, so no track counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) { continue; }
                        String filename = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only tracks the cache service already tracks are reconciled; others are
                        // skipped except for the current-track update below.
                        if(activity.cacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            // A pinned entry loses its flag when storage is unavailable or its
                            // file is gone.
                            if(cacheItem.pinned) {
                                if(!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    // cached file is missing
                                    activity.cacheService.setItemFlag(filename, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry whose file exists gets its flag set;
                                // otherwise it goes back to NONE so it can be downloaded again.
                                // Either way the list is marked changed.
                                if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(filename, true);
                                }
                                else {
                                    // cached file is missing, set back to none so we can re-download
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // restart queued downloads (only streaming ones - don't download assets)

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries restart only when downloads are allowed, and only for
                            // cacheable tracks that are not live streams.
                            if(resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if(item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING
                                     || state == CacheItem.CacheState.STREAMING)
                                    && (!isActive || !isCurrentItem)) {
                                // A PLAYING or STREAMING state left on any track other than the
                                // active current one is reset to STOPPED.
                                activity.cacheService.setItemState(filename,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of the active playlist shows the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped player leaves its
                        // state as it is.
                        if(isActive && isCurrentItem) {
                            if(activity.audioService.isPlaying()) {
                                activity.cacheService.setItemState(filename,
                                    activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(filename,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {

                    // synchronize cache without regard to what's playing - all tracks are treated
                    // equally

                    int n = activity.playlist.size();
                    changed = false;
                    // Without a playback service, only pinned and downloaded entries are checked;
                    // a pinned entry whose file exists is skipped before changed is set.
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) { continue; }
                        String filename = item.uri;

                        if(activity.cacheService.isTracked(filename)) {
                            CacheItem cacheItem = activity.cacheService.getItem(filename);
                            if(cacheItem.pinned) {
                                if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(filename, false);
                            }
                            else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(filename, true);
                                }
                                else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached for each tracked entry that was not skipped, so any such
                            // entry marks the list changed.
                            changed = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService s = activity.cacheService;
            }
            // Boxed so the raw AsyncTask can return it as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so unboxing here does not fail.
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if(a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

// --------------------- Interface ContextMenuListener ---------------------

    /**
     * @see com.mivorio.dev731714.app806925.PlaylistAdapter.ContextMenuListener#onCreateContextMenu(android.view.ContextMenu, int)
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id selects the action: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid
        // position leaves the menu empty.
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position holds an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, as hasPhoneService reports.
        if(ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id; the item id carries the playlist position, so every action knows
     * its track. Groups 11 to 19 cache, play, pause, stop, reset or delete a track by the same
     * position scheme. Any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // Items with the id -1 carry no position and go to the superclass.
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: { // ringtone
                if(ringtoneEnabled) {
                    // Sound settings need two grants in order: write-settings first, then storage.
                    // For example group 2 at position 5 with settings writable calls
                    // applyWithStoragePermission(2, 5), which, with storage granted, calls
                    // setTrackAsSound(5, TYPE_NOTIFICATION).
                    if(canWriteSettings()) {
                        applyWithStoragePermission(1, index);
                    }
                    else {
                        // Without write-settings the request and index are kept and the system
                        // settings screen is offered; onActivityResult resumes from there.
                        requestWriteSettingsThenApply(1, index);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        applyWithStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsThenApply(2, index);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        applyWithStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsThenApply(3, index);
                    }
                }
                break;
            }
            case 4: { // share
                if(shareEnabled) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            // A track that gives no text falls back to the generic "listening to"
                            // text built from appIconId.
                            String shareText = describeItem(audioItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StringResolver
                                                                                 .resolve(this, appIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            // A position with no item shows an error toast and nothing is shared.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: { // show track info

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLive();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to start the matching loader.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // cache and play
                if(this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(index);
                    // Cache-and-play applies only to cacheable tracks that are not live streams.
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // A fresh request code keeps this PendingIntent from being merged with an
                        // earlier one that differs only in extras.
                        int id = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String playlistTitle = audioItem.title;

                        // Play intent for AudioService that the cache fires once the download is
                        // done; it names the track index, player type 0, the playlist id and the
                        // manager prefix.
                        Intent i = new Intent(
                            "com.mivorio.dev731714.app806925.audio.action.PLAY", null, this,
                            AudioService.class);

                        i.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                        i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio358309_PlaylistManager.getPrefix());
                        if(playlistTitle != null && !playlistTitle.isEmpty()) {
                            i.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", playlistTitle);
                        }

                        // create an intent the cache can use to get a playlist and a pending intent
                        // the cache can use to start playback when the track has been downloaded

                        Intent loadIntent = Audio358309_PlaylistManager
                                                .createLoadIntent(this, "Audio358309_playlist.json");

                        // Wrapped with yet another request code so it stays distinct from the play
                        // PendingIntent.
                        i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent
                                                          .getService(this, id, i, 0);
                        if(pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay and the same PendingIntent starts the service.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // no service, use an intent instead

                                Intent intent = new Intent(
                                    "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // Without a PendingIntent nothing is downloaded and an error toast is
                            // shown.
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // start downloading
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Plain download without autoplay, directly when bound or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if(cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        }
                        else {
                            Intent cacheReceiverIntent = new Intent(
                                "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheReceiverIntent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.FROM_URI",
                                audioItem.uri);
                            cacheReceiverIntent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(cacheReceiverIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // stop downloading
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if(this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:   // play track
            case 15: {
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause track
                // Pause is sent only when the position is the current track of the playlist the
                // service plays.
                if(audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case 17: { // stop track
                // Stop uses the same condition as pause.
                if(audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case 18: { // reset statistics for a track

                // Needs a service and a playlist; otherwise nothing is reset.
                if(audioService != null && playlist != null) {
                    // is this the current track of the active playlist?

                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    // For the track that is playing, the position rewinds to 0 and its stored progress
                    // is reset. For other tracks only the stored progress is reset, and only when the
                    // cache service is bound.
                    boolean playSeekedTrack = isActive && playlist.isCurrentIndex(index);

                    if(playSeekedTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            String filename = playlist.getUri(index);
                            cacheService.setProgress2(filename, 0);
                        }
                    }
                    else {
                        if(cacheService != null) {
                            String filename = playlist.getUri(index);
                            cacheService.setProgress2(filename, 0);
                            // Here playSeekedTrack turns into a flag meaning "something was
                            // reset", so the list below is redrawn.
                            playSeekedTrack = true;
                        }
                    }

                    if(playSeekedTrack) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // remove from cache

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            // Deleted directly when bound, otherwise through a DELETE intent
                            // naming the track uri.
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent cacheReceiverIntent = new Intent(
                                "com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheReceiverIntent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.FROM_URI",
                                audioItem.uri);
                            startService(cacheReceiverIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the item as consumed, even when its checks let it do
        // nothing.
        return true;
    }

// --------------------- Interface ItemClickListener ---------------------

    /**
     * @see com.mivorio.dev731714.app806925.PlaylistAdapter.ItemClickListener#onItemClick(int)
     */
    @Override
    public final void onItemClick(int index) {
        final int i = index;
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if(i < 0) { return; }
        playTrackAt(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

// ------------------------ CANONICAL METHODS ------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsThenApply uses for the system write-settings
        // screen. The grant is read back from canWriteSettings, not from resultCode.
        if(requestCode == 50) {
            // Returned from system write-settings screen
            if(canWriteSettings()) {
                // On a grant the stored request continues with the storage permission step;
                // without one the stored request is dropped.
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the control buttons by view id; unknown ids do nothing.
        if(v == null) {
            return;
        }
        switch(v.getId()) {
            case R.id.play: {
                if(audioService != null) {
                    // The service gets this playlist before the play intent, so it plays this list
                    // at its current index, or at index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                                 audioService.getClass());

                    i.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                    i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if(audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                                 audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass());
                    startService(i);
                }
                break;
            }
            case R.id.prev: {

                // When the service plays this list the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn.
                if(isCurrentPlaylistActive()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this,
                                 audioService.getClass());
                    startService(i);
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Same split as previous: service command when active, local advance otherwise.
                if(isCurrentPlaylistActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                                 audioService.getClass());
                    startService(i);
                }
                else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        // grab the local broadcast manager - we'll use this to register
        // to receive broadcast intents from our services

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the toolbar

        setToolbarTitle(R.string.Audio358309_activity_title);

        // The stub is filled with the controls layout; an inflated id of -1, View.NO_ID, keeps the
        // layout's own root id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and routed to onClick; any that the layout lacks are
        // skipped.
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
        ImageButton vb = (ImageButton)findViewById(R.id.prev);
        if(vb != null) {
            vb.setOnClickListener(this);
        }
        vb = (ImageButton)findViewById(R.id.next);
        if(vb != null) {
            vb.setOnClickListener(this);
        }
        vb = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(vb != null) {
            vb.setOnClickListener(this);
        }
        vb = (ImageButton)findViewById(R.id.indicator_repeat);
        if(vb != null) {
            vb.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the items do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingTrackInfo = false;
        boolean showingTrackInfo = false;

        // Restores dialog, title and menu state. Keys match onSaveInstanceState exactly, including
        // "LastBad7Html".
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info load was running when the activity was
            // destroyed.
            pendingTrackInfo = pendingItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is shown again before any service is bound.
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if(intent != null) {
            // The launching intent may ask for a track to be played once playlist and service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                -1);
            intent.getBooleanExtra("fromNotification",
                false);
        }

        playFirstPending = false;

        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its file and a fixed one is built from resources. Otherwise only the refresh state is
        // set up, and the running manager work reports back by broadcast.
        if(!Audio358309_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist has not been loaded yet. Check whether it is expandable.
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio358309_track_types,
                R.array.Audio358309_track_files);

            if(this.playlistExpandable) {
                // playlist is expandable, so show the refresh button in the options menu
                // and load the saved playlist

                this.needRefreshAction = true;

                // if not showing track info dialog, load it if older than 24h
                if(!this.showingTrackInfo && !pendingTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the saved playlist is reloaded when
                    // it is older than a day.
                    loadPlaylistIfStale(24 * 60 * 60 * 1000);
                }
                else {
                    // we'll load it right away
                    loadPlaylistIfStale(0);
                }
            }
            else {
                // playlist is not expandable so just show it
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The key, the four resource arrays and the stored modes make up the fixed
                // playlist; the same key is used in expandPlaylist.
                builder.key = "Audio358309/playlist_806925_731714_358309";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                              R.array.Audio358309_track_files,
                              R.array.Audio358309_track_titles,
                              R.array.Audio358309_track_descriptions,
                              R.array.Audio358309_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // The built playlist is shown at once; there is no manager round trip.
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // playlist has been loaded from file. If this is the first time we've loaded the
            // activity, see if the original playlist is expandable and show the refresh button
            // appropriately.

            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio358309_track_types,
                    R.array.Audio358309_track_files);
            }

            // A running expansion keeps the refresh animation going, deferred until the menu
            // exists.
            if(Audio358309_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add ad

        AdManager.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                              .getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // 0xFFFFFFFF makes applyToolbarColors take theme text colors, since no swatch is known
        // yet.
        applyToolbarColors(0xFFFFFFFF);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the loading spinner; unknown ids go to the
        // superclass.
        switch(id) {
            case 2: { // track info
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = LayoutInflater.from(this)
                                         .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                           .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: { // getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the loader and removes the dialog, so the next
                // showDialog(3) builds a fresh one. Nothing happens when no loader is pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share action
        if(showShareAction) {
            // The share item is forced into the toolbar with its share icon.
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; an animation requested before
        // the menu existed starts now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same content layout as in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // remove references to tasks

        if(pendingLoader != null) {
            // Cancelling stops a loader that would otherwise report into this destroyed activity.
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;

        // remove reference to audio service

        audioService = null;

        // let base class do cleanup

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so after setting the mode they are also passed to the
        // superclass. Repeat items count as handled only when a playlist exists.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it afterwards.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";

                // With a loaded track the text is "listening to" plus the now-playing title,
                // followed by the uri when the item is remote. For example title T and remote uri
                // U give the listening_to text for T, a space and U.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                       && !title.equals(getString(
                           R.string.no_track))) {
                        shareText = getString(
                            R.string.listening_to,
                            title);
                    }
                    AudioItem item1
                        = audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // Any empty result falls back to the generic text built from appIconId, so the
                // share intent always has text.
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        StringResolver.resolve(this, appIconId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
        }
        // Unhandled items go to the superclass and its answer is returned.
        if(!handled) {
            if(super.onOptionsItemSelected(item)) { return true; }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are stored whenever the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 gets its texts filled in; dialog 3 starts the loader for pendingItem.
        switch(id) {
            case 2: { // track info
                // Filled only while showingTrackInfo is set and the view has been inflated.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(
                                             R.id.title_text);
                    if(titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                          ? trackInfoTitle
                                          : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(
                                             R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(
                                              R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text only when its text is non-empty, and is
                    // hidden entirely otherwise.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(
                                            R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(
                                             R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(
                                           R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(
                                            R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView
                                                .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView
                                                 .findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(
                                                  R.id.description_heading);
                    View descriptionLine = this.trackInfoView
                                               .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView
                                                   .findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, after the newly set
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView
                                                              .findViewById(R.id.scrollview);
                            if(scrollView != null) {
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
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // getting track info
                // Loaders differ by track type: stream metadata for live items, file tags from
                // assets, or a remote info task for other files.
                final AudioItem item = this.pendingItem;
                if(item != null) {
                    if(item.type.isLive()) {
                        // stream - get metadata from the server unless it failed before
                        if(this.differsFromLastBadHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask.ResultListener callback
                                = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(StreamStatus data) {
                                    // A null result shows nothing.
                                    if(data != null) {
                                        showTrackInfo(item, data);
                                    }
                                }

                                // The task follows an error with onResult(StreamStatus.empty()),
                                // which shows the empty info.
                                @Override
                                public void onError(String url, int code) {
                                    // Records the failing uri so the next request for it skips the
                                    // fetch.
                                    if(url != null) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask loader = new MetadataFetchTask(callback);
                            pendingLoader = loader;
                            loader.execute(new String[]{item.uri});
                        }
                        else {
                            this.showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        // not a stream, try loading metadata from file

                        this.pendingItem = item;
                        // The info shows the tags' artist, album and year, blank if unreadable.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo data) {
                                new Audio358309TrackInfoLoadedListener(Audio358309.this, item).onTrackInfo(data);
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(callback);
                            pendingLoader = loader;
                            try {
                                String assetName = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. For example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folderName = this.playlist != null ? this.playlist.folder : null;
                                String filename = folderName != null && !"".equals(folderName)
                                                  ? folderName + "/" + assetName
                                                  : assetName;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch(IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and empty info is shown through the handler.
                                e.printStackTrace();

                                pendingLoader = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other files go to a remote info task with the uri as its only
                            // argument.
                            RemoteInfoTask loader = new RemoteInfoTask(callback);
                            pendingLoader = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to load; removing dialog 3 is posted
                    // so it runs after this prepare call returns.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // set shuffle mode on the submenu

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item that matches the stored shuffle mode.
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set repeat mode on the submenu

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default id; ONE_TRACK and ALL_TRACKS select their own items.
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound kinds applyWithStoragePermission requested with;
        // on a grant the stored track index is applied with the matching RingtoneManager type.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, whether granted, denied or passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: re-expanded when the manager last
        // expanded it, or reloaded if a day old when it was last saved.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358309_PlaylistManager.readStatus(
                this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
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
        // Marks a configuration change in progress; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a load is running, so onCreate can tell whether
        // loading was interrupted.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio service
        if(!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                           AudioService.class);
            i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop always unbinds it, keeping the two
        // calls paired.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when null; onStop unregisters and nulls all
        // three, so each start registers them once.
        if(audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter
                = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter
                = new IntentFilter("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // Brings the seek bar up to date with a service that may still be bound from before.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable) {
            // Saved only when the manager is not already saving or expanding.
            if(!Audio358309_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even a bind that has not connected yet, then clears both flags so onStart binds
        // again.
        if(audioServiceBound || serviceBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        stopBlinking();
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again after a restart and updateSeekBar sets the
        // title again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int txt) {
        // White means no swatch: the controls keep their background, but text colors are still
        // applied.
        if(rgb != 0xFFFFFFFF) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(txt);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the type of analytics to use.
     *
     * @return string containing analytics type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the title to use for this activity in analytics.
     *
     * @return string containing activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358309_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of activities treated as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

// -------------------------- OTHER METHODS --------------------------

    private void applyToolbarColors(int textColor) {
        // 0xFFFFFFFF means no text color was given: the theme's primary text color is used when
        // the toolbar theme resolves, otherwise activeColor keeps its previous value.
        if(textColor != 0xFFFFFFFF) {
            this.activeColor = textColor;
        }
        else {
            // use theme color
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(id != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        // Inactive defaults to the active color and becomes the theme's secondary text color when
        // the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(id != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), this.activeColor);
        }

        // Play, pause, previous, next and the time and title texts take the active color.
        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if(titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }

        TextView currentTextView = (TextView)findViewById(R.id.time_current);
        if(currentTextView != null) {
            currentTextView.setTextColor(this.activeColor);
        }

        ImageView viewById = (ImageView)findViewById(R.id.prev);
        if(viewById != null) {
            viewById.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        viewById = (ImageView)findViewById(R.id.next);
        if(viewById != null) {
            viewById.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start tinted inactive; the indicator updates switch them to active
        // when their mode is on.
        viewById = (ImageView)findViewById(R.id.indicator_shuffle);
        if(viewById != null) {
            viewById.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        viewById = (ImageView)findViewById(R.id.indicator_repeat);
        if(viewById != null) {
            viewById.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 write-settings is a special grant checked with Settings.System.canWrite;
        // below that it needs no check.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        // Pre-M: no runtime WRITE_SETTINGS grant needed
        return true;
    }

    /**
     * Stores request and track index first, because the rationale dialog and the permission
     * callback both finish asynchronously and read them back. Without storage permission it asks,
     * using requestCode as the permission request code, and returns; with it the sound is applied
     * at once and the pending state is cleared.
     */
    private void applyWithStoragePermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if(ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {

            // When the platform advises a rationale, a confirm dialog explains first; OK requests
            // the permission and any other answer or cancel drops the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio358309.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio358309.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio358309.this.pendingRequestCode = -1;
                                        Audio358309.this.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio358309.this.pendingRequestCode = -1;
                                Audio358309.this.pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            return;
        }

        int ringtonePref;
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code applies
        // nothing.
        switch(requestCode) {
            case 1:
                ringtonePref = RingtoneManager.TYPE_RINGTONE;
                setTrackAsSound(ringtoneType, ringtonePref);
                break;
            case 2:
                ringtonePref = RingtoneManager.TYPE_NOTIFICATION;
                setTrackAsSound(ringtoneType, ringtonePref);
                break;
            case 3:
                ringtonePref = RingtoneManager.TYPE_ALARM;
                setTrackAsSound(ringtoneType, ringtonePref);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for a ringtone a phone radio. Each failed check shows its own toast; when all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int ringtonePref) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if(this.playlist != null) {
                audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if(audioItem != null) {
                    // make sure track is not a live stream
                    if(audioItem.type.isLive()) {
                        Toast.makeText(this, getString(
                                           R.string.unable_to_set_live_stream,
                                           getSoundTypeName(ringtonePref)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // ask service to apply the ringtone

                        if(hasPhoneService() || ringtonePref != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            i.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtonePref);
                            startService(i);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                               R.string.unable_to_set_no_external_storage,
                               getSoundTypeName(ringtonePref)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onOkay,
            DialogInterface.OnCancelListener onCancel) {
        // The same listener serves OK and Cancel; callers tell them apart by the which argument.
        DialogInterface.OnClickListener dialogClickListener = onOkay;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores request and track index, then offers the system write-settings screen for this
     * package. Its return comes to onActivityResult under code 50; declining or cancelling drops
     * the pending request.
     */
    private void requestWriteSettingsThenApply(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                Audio358309.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio358309.this.pendingRequestCode = -1;
                                Audio358309.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio358309.this.pendingRequestCode = -1;
                        Audio358309.this.pendingRingtoneType = -1;
                    }
                });
    }

    private boolean differsFromLastBadHtml(String s) {
        // A null uri counts as not differing, so no fetch is started for it.
        return s != null && !s.equals(this.lastBadHtml);
    }

    // does the cached file exist on the external storage?

    private boolean cacheFileExists(String fileName) {
        // Needs the cache service to build the full path; a null or empty name is treated as
        // missing.
        return cacheService != null && fileName != null && fileName.length() > 0
               && new File(cacheService.getFilePath(fileName)).exists();
    }

    private String getSoundTypeName(int ringtonePref) {
        int id;
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch(ringtonePref) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtonePref);
        }
        return getString(id);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // When no TelephonyManager is available the device is treated as having a phone.
        return tm == null
                   ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateSeekBar() {

        // update the seek bar and blinking

        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if(audioService != null && isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    // Duration becomes the seek bar maximum, so position and duration share the
                    // service's time unit.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is set only when titleView was cleared, which happens in onStop
                    // and playTrackAt.
                    if(this.titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String text = null;
                    // A position or duration of -1 shows 0:00 instead.
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    pos = audioService.getDuration();
                    if(pos != -1) {
                        text = TimeFormatter.format(pos);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Starts the once-a-second progress chain while playing.
                    if(audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // elapsed label follows the drag whenever a service exists.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    // does the current playlist refer to the playlist being played?

    private boolean isCurrentPlaylistActive() {
        // True only when a service and a playlist exist and the service's playlist isSameAs ours.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // hands the new playlist to the service, keeping the track that is currently playing

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service's list is the same playlist
        // (isSameAs) but not isEqualTo the activity's playlist, the track being played is located
        // in the new list and made current there, and the playback state is copied over. A service
        // playing a different playlist is left untouched.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // if track at this index is not the one playing, try
                    // to find it in the new playlist

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item there is the one playing;
                    // otherwise the playing item is searched in the new list, first by item and
                    // then by uri. For example, if the playing item sits at index 5 of the new
                    // list, index becomes 5.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                // not found, try by its uri
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // make this the current track
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getAudioPreferences();
        if(sp != null) {
            // The stored name wins over the playlist's own mode; the default is SEQUENTIAL, and a
            // stored name that is not a constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                           Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            // Reached only when no preferences were returned: then the playlist's mode, then the
            // service's, then SEQUENTIAL.
            mode = playlist != null ? playlist.shuffleMode
                   : audioService != null ? audioService.getShuffleMode()
                   : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, shuffling each when
     * switching to SHUFFLE, then redraws the indicator, stores the mode with a synchronous commit
     * and shows the optional message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // set it on the playlist we are working with

        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set it on the playlist the service is playing

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if(p != null) {
            p.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled again when it isEqualTo the local playlist,
                // which was shuffled just above.
                if(playlist != null ? !p.isEqualTo(playlist) : true) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences sp = getAudioPreferences();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getAudioPreferences();
        if(sp != null) {
            // Stored name wins, default OFF; an unknown stored name makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                           Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            // Fallback order when no preferences were returned: playlist, service, OFF.
            mode = playlist != null ? playlist.repeatMode
                   : audioService != null ? audioService.getRepeatMode()
                   : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The service takes the mode through its setter and the local playlist through its field; the
     * stored value drives getRepeatMode from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sp = getAudioPreferences();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton)findViewById(
                                 R.id.indicator_shuffle);
        if(button != null) {
            int color = -1;
            // SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and
            // tints it active.
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ri = (ImageView)findViewById(
                           R.id.indicator_repeat);
        if(ri != null) {
            int color = -1;
            // OFF shows the plain repeat icon tinted inactive; ONE_TRACK switches to the
            // repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with activeColor.
            switch(mode) {
                case OFF:
                    ri.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;

                case ONE_TRACK:
                    ri.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;

                case ALL_TRACKS:
                    ri.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;

                default:
                    ri.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ri.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first fully visible row is stored as the scroll position; -1, when no row is
            // fully visible, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            // Uses this activity's private preferences; refreshPlaylistView reads "listIndex" back
            // from the same place.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    // Playback state and current index are stored together with the scroll
                    // position when a playlist exists.
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file holds the shuffle and repeat modes, apart from the activity's
        // own preferences.
        final String name = "com.mivorio.dev731714.app806925.AudioActivity";
        SharedPreferences sp = getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then runs
     * a pending auto-play. Without a recycler view it does nothing.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio358309));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if(sp != null) {
            int index = sp.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused in this list is not restarted.
                if(audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(playFirstPending) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending, returns before playFirstPending is touched.
                return;
            }
            // Cleared only when a service and a playlist exist, so a request made before binding
            // survives until onServiceConnected.
            playFirstPending = false;
        }
    }

    /**
     * Moves the local cursor first. The service is told to play only when the adapter has an item
     * at that index and a service exists; the play intent carries the index.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem)a.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                           audioService.getClass());

            i.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            startService(i);

            // Cleared so updateSeekBar sets the title of the new track.
            titleView = null;

            // An unbound service is bound again with the play intent, and onServiceConnected then
            // updates the seek bar; a bound one is updated here.
            if(!audioServiceBound) {
                serviceBindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Clears the pending loader state at once, then builds the dialog texts and shows dialog 2 on
     * the UI thread through the handler, whatever thread called it.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        pendingLoader = null;
        pendingItem = null;
        Handler h = this.handler;
        if(h != null) {
            h.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public final void run() {
                    // The spinner is removed before the info dialog is shown.
                    removeDialog(3);
                    String crlf = System.getProperty(
                                      "line.separator");
                    // Empty results are recognised by identity with StreamStatus.empty(). They show
                    // only the playlist title and clear the stream status.
                    if(result == null || result == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A non-empty song title is added below the playlist title after two line
                        // separators, for example title A with song S gives A, a blank line, then
                        // S.
                        trackInfoTitle = result.getSongTitle()
                                             .length() > 0
                                         ? item.title + crlf + crlf + result.getSongTitle()
                                         : item.title;

                        // Stream status text: online or offline, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        trackInfoShoutcast
                            = getString(result.online != 0 ? R.string.metadata_status_online
                              : R.string.metadata_status_offline) + crlf + getString(
                                  R.string.metadata_current_listeners,
                                  result.currentListeners, result.uniqueListeners) + crlf + getString(
                                  R.string.metadata_peak_listeners,
                                  result.peakListeners) + crlf + getString(R.string.metadata_max_listeners,
                                  result.maxListeners) + crlf + getString(
                                  R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared here, so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it; empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the title view is missing, so it is saved and shown again later.
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Publishes a new playlist built from the playlist key and stored modes as the manager's
     * current playlist, then asks the manager to expand it from the four resource arrays and save
     * it to the playlist file. The refresh animation runs until an expanded or error broadcast
     * stops it.
     */
    private void expandPlaylist() {

        // ask the playlist manager service to re-expand our expandable playlist

        Intent intent = new Intent(
            "com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio358309_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio358309/playlist_806925_731714_358309";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358309_PlaylistManager.setCurrentPlaylist(
            expander.build());

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio358309_track_files);

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio358309_track_titles);

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio358309_track_descriptions);

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio358309_track_types);

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
            "Audio358309_playlist.json");

        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void loadPlaylistIfStale(long maxAgeInMillis) {
        // The manager loads the saved playlist file when it is no older than maxAgeInMillis and
        // reports the outcome by broadcast.
        Intent intent = new Intent(
            "com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.action.LOAD",
            null, this, Audio358309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
            "Audio358309_playlist.json");
        intent.putExtra(
            "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMillis);
        startService(intent);
    }

    /**
     * Builds the "listening to" text for a track, or "" when there is nothing to say. With a
     * title, album, artist and year follow in parentheses, separated by commas, followed by the
     * uri for remote items; without a title only the uri is used. For example title T, album A and
     * year Y give "T (A, Y)".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        String string = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return string;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when this screen's playlist is the active one; exactly one of play
        // and pause is visible.
        playing = playing ? isCurrentPlaylistActive() : false;

        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        // The blink timer toggles the elapsed time until stopBlinking.
        if(blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Needs the time view to exist; it is made visible again so the blink never ends on
        // hidden.
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, sets the flag that
     * onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            // start it once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent naming
     * the playlist file is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev731714.app806925.Audio358309.PlaylistManager.action.SAVE",
            null, this, Audio358309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
            "Audio358309_playlist.json");
        Audio358309_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
