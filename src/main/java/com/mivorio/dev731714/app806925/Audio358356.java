/*
 * An Android screen that lists a fixed audio playlist and drives two separate services: a player
 * service and a download cache service. It binds to both in onStart and releases them in onStop.
 * The playlist is built straight from string-array resources. When its track types need expanding,
 * a playlist manager service loads or expands it and hands the result back through a static shared
 * slot plus a local broadcast. Button taps, row clicks and context-menu picks become intents to
 * the player, and player broadcasts come back as title, seek bar, time and play/pause updates, but
 * only while the player holds a playlist matching this screen's. Shuffle and repeat modes live in
 * a named preferences file and are copied to both the screen's list and the player's.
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
import android.os.Parcelable;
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
 * One instance receives every user action on this screen: the click listener covers the control
 * buttons, and the adapter callbacks cover row clicks and the row context menu. Everything the
 * screen shows about playback depends on the player connection made in onStart, so most handlers
 * check that audioService is set before acting.
 */
public class Audio358356 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files actually
     * present on disk and, when the player is bound, with what the player is doing. It returns
     * whether any record was changed, so the list is redrawn only when needed. Every step reads
     * the activity field, so that field has to be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358356 activity;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            // Set by any record update in either walk below and returned as the task's Boolean
            // result.
            boolean itemChanged = false;
            // When either the playlist or the cache service is missing, no record is read or
            // written and the result stays false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            } else {
                // Both switches are read once per pass. A false allowCaching makes every flagged
                // or downloaded file count as absent, so those records are reset even when their
                // files exist.
                boolean allowCaching = NetworkUtils.isCacheEnabled();
                boolean allowDownloading = NetworkUtils.isDownloadAllowed();
                // With the player bound, the file checks run and play states are also synced with
                // the player's current item. Without it, the simpler walk in the else branch runs.
                if (activity.audioService != null) {
                    // The player is loaded, so we have to check the playlist.
                    boolean playerMatchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds a different playlist, each row is compared with
                    // AudioItem.empty(). The player-state step further down also requires
                    // playerMatchesPlaylist, so it never runs in that case.
                    AudioItem playerItem = (playerMatchesPlaylist)
                                          ? activity.audioService.getCurrentItem()
                                          : AudioItem.empty();
                    // The size is read once. isCancelled is checked before every item, so a cancel
                    // from onStop ends the walk after the current item.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        // Check each item and restore the cache statuses that are out of date.
                        AudioItem item = activity.playlist.getItem(index);
                        // Null items are skipped and do not count as a change.
                        if (item != null) {
                            String itemURL = item.uri;
                            boolean match = (item.isSameAs(playerItem));
                            // Only URLs the cache service already tracks have a record to check.
                            // Untracked rows skip straight to the player-state step.
                            if (activity.cacheService.isTracked(itemURL)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemURL);
                                if (cacheItem.pinned) {
                                    // This item is pinned. Check if it is cached. If not, unpin it.
                                    boolean pinned = allowCaching && activity.isCachedFile(cacheItem.fileName);
                                    if (!pinned) {
                                        activity.cacheService.setItemFlag(itemURL, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    // An unflagged record in the DOWNLOADED state is settled here.
                                    // If its file exists and caching is allowed, its flag is set
                                    // to true; otherwise its state is reset to NONE. Both outcomes
                                    // count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = allowCaching && activity.isCachedFile(cacheItem.fileName);
                                        if (cached) {
                                            activity.cacheService.setItemFlag(itemURL, true);
                                        } else {
                                            activity.cacheService.setItemState(itemURL, CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }
                                // Read from the record fetched above, after the flag and state
                                // updates in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are restarted only while downloading is allowed.
                                // Live streams and items that are not cacheable are not restarted.
                                if (allowDownloading && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Resume queued downloads.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(playerMatchesPlaylist && match)) {
                                    // A record still marked PLAYING or STREAMING for an item the
                                    // player is not on becomes STOPPED. Example: the player moved
                                    // from track 2 to track 3, so track 2's PLAYING record is set
                                    // to STOPPED here, and track 3 is marked in the next step.
                                    activity.cacheService.setItemState(itemURL, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // If the player has this item, show its state in the cache.
                            if (playerMatchesPlaylist && match) {
                                // The row the player is on is marked with the player's live state:
                                // STREAMING or PLAYING while it plays, PAUSED while paused.
                                AudioCacheService cache;
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.cacheService;
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.cacheService;
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: continue skips the marking, so
                                    // the record keeps whatever state the steps above left it
                                    // with.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.cacheService;
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                // Every marking counts as a change, even when the record already
                                // had that state. The list is therefore redrawn after each pass
                                // while the player is on this playlist.
                                cache.setItemState(itemURL, itemState);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Just reset any pinned/downloaded tracks that are NOT actually in the cache.
                    int trackCount2 = activity.playlist.size();
                    // Same walk without a player. Only the flag and DOWNLOADED file checks run;
                    // play states are left untouched.
                    for (int index2 = 0; index2 < trackCount2 && !isCancelled(); index2++) {
                        AudioItem item = activity.playlist.getItem(index2);
                        // Rows with no item or no cache record are skipped.
                        if (item == null || !activity.cacheService.isTracked(item.uri)) {
                            continue;
                        }
                        String itemURL2 = item.uri;
                        CacheItem cacheItem2 = activity.cacheService.getItem(itemURL2);
                        // A flagged record whose file exists needs nothing. Otherwise its flag is
                        // cleared and the change counted.
                        if (cacheItem2.pinned) {
                            boolean downloaded2 = allowCaching && activity.isCachedFile(cacheItem2.fileName);
                            if (downloaded2) {
                                continue;
                            }
                            activity.cacheService.setItemFlag(itemURL2, false);
                        } else if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        } else {
                            // Unflagged DOWNLOADED record: set its flag when the file exists, else
                            // reset its state to NONE.
                            boolean cached2 = allowCaching && activity.isCachedFile(cacheItem2.fileName);
                            if (cached2) {
                                activity.cacheService.setItemFlag(itemURL2, true);
                            } else {
                                activity.cacheService.setItemState(itemURL2, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after one of the updates above, because every path that
                        // changes nothing ends in continue.
                        itemChanged = true;
                    }
                }
            }
            // Boxed to fit AsyncTask's raw Object result type; onPostExecute unboxes it.
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean itemChanged = ((Boolean) obj).booleanValue();
            // The adapter is redrawn only for a pass that changed something and was not cancelled.
            // A null list or adapter is skipped.
            if (!isCancelled() && itemChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancelling leaves the records as already updated; nothing done before the cancel is
         * undone.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Turns the player service's local broadcasts into screen updates. It is registered in onStart
     * and unregistered in onStop, so it only runs while the screen is started. Every broadcast is
     * ignored while the player holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to broadcasts if the current playlist matches the playlist of the player.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state arrives as an enum constant name. valueOf maps it back and throws for a
            // name that is not a PlaybackState.
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the new title and the pause button, restart the blinking
                    // time label and zero the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset the seek bar time position to zero.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the seek bar reference may have been dropped in onStop, so it is
                    // looked up again before being zeroed.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Reset the seek bar time position to zero.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it holds something other than the
                        // no-track text. A screen already showing that text keeps it.
                        String initialTitle = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(initialTitle)) {
                            // Clear the title.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Re-reads duration and position from the player and restarts the
                        // one-second progress updates, since setupPlaybackControls posts
                        // progressUpdater for a playing track.
                        setupPlaybackControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused: show the play button and stop the blinking, leaving the time
                        // text as it is.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so each row is rebound against the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions use the same scale as the seek bar's maximum, set from the player's
                // duration. They are ignored until the seek bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. A real text that
                // arrives while the player is stopped becomes empty, but only if the title
                // currently shows something other than no-track.
                if (nowText == null || nowText.length() == 0) {
                    nowText = getString(R.string.no_track);
                } else if (null != audioService) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        String initialTitle = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(initialTitle)) {
                            nowText = "";
                        }
                    }
                }
                setTrackTitle(nowText);
            } else if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; TRACK_CHANGED and any other action leave the
                // screen unchanged. A non-null error message replaces the track title.
                String error = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. For a loaded or expanded list it takes the playlist
     * from the manager's static shared slot, applies the screen's stored shuffle and repeat modes,
     * shows it, and gives it to the player. For a missing saved list it starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the player is
                // bound and either has no playlist or holds one matching the old list, and only
                // then is the player handed the new list below.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes come from preferences, so the loaded list takes the user's current choices
                // rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio358356_PlaylistManager.getSharedPlaylist();
                // A null shared playlist leaves the screen and the player as they are.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist already gives the list to a bound player, keeping the player's
                    // current track selected. The setPlaylist call below repeats that only when
                    // samePlaylist held.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A freshly loaded list is saved back at once. The expanded branch does not
                    // save, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupPlaybackControls();
                    // When the player is paused on this list, the blinking time label is stopped,
                    // matching the Paused handling in the player receiver.
                    if (null != audioService && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for loading, again taken before the field is replaced.
                boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio358356_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation started by expandPlaylist ends here whether or not a
                // playlist was delivered.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; PLAYLIST_SAVED needs no action on screen. The status
                // extra holds an enum name, and only an expanding failure changes anything, by
                // stopping the refresh animation.
                String statusValue = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * String resource id used for the share text fallback when no track text can be built. It
     * stays -1 unless set elsewhere and is passed to StringResolver.resolve unchanged.
     */
    int stringId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position of a request waiting on a
     * permission or the settings screen; -1 means none. The type also serves as the permission
     * request code.
     */
    private int pendingType = -1; private int pendingIndex = -1;
    /**
     * Vertical scroll of the track info dialog. It is saved across restarts and applied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState carries them across restarts.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear,
            trackShoutcast, trackDescription; // Track info details.
    /**
     * Item whose info is being fetched while progress dialog 3 is shown. It is saved so a
     * recreated screen can resume the fetch, and cleared once the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is kept so cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. A later request for the
     * same URI shows the dialog without fetching.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types need expanding by the playlist manager. The list is then loaded,
     * saved and refreshed through that service, and restored from the saved state after a restart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayFirst asks for track 0 to be played once the player and the list are ready.
     * retainingConfig is true from a configuration-retain call until the next onPause.
     */
    private boolean autoPlayFirst, retainingConfig;
    /**
     * progressPending holds a refresh animation request until the menu exists. needsRefresh keeps
     * the refresh item in the options menu.
     */
    private boolean progressPending, needsRefresh;
    /**
     * True while the track info dialog is open. Its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // Current playlist, if loaded, otherwise null.
    // View references which must be loaded on demand.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Seek bar reference, looked up again by setupPlaybackControls on every call and dropped in
     * onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Title label, cached on first lookup. playTrack and onStop clear it so the next lookup
     * refreshes it.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Refresh menu item, or null when the menu has not been created or has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private Toast toast = null;
    /**
     * Both start at the same value until applyToolbarColor sets them. The active color tints the
     * main controls and set modes; the inactive color tints unset shuffle and repeat indicators.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    private int controlsColor;
    private String statusText;
    /**
     * bindingInProgress stops a second bind while the first has not connected yet. Both flags are
     * cleared in onStop.
     */
    private boolean serviceBound = false, bindingInProgress = false;
    /**
     * Gates for the sound entries of the row context menu; all three start false.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false; private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the row share entry; shareMenuEnabled gates the toolbar share item.
     */
    private boolean shareEnabled = true, shareMenuEnabled = true;
    /**
     * Phase of the blinking time label for the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread the activity was built on, which
     * is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 when nothing should
     * auto-play. It is cleared after the first attempt to play it.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Connection to the cache service. The binder exposes the service through serviceRef, and
     * cacheBound tracks whether the binding is live.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358356_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and the connection are cleared here; onStop unbinds on the next stop.
            cacheBound = false;
            cacheConnection = null;
        }
    };
    /**
     * Connection to the player service. On connect it aligns the player's playlist with this
     * screen's, runs any pending auto-play, and brings the shuffle and repeat indicators up to
     * date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are set up first, so the seek bar and buttons reflect the player before the
            // playlist is compared.
            setupPlaybackControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            // Double-check the playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The screen adopts the player's own instance, so index changes made by either
                    // side are seen by both. The adapter is switched to the same instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // Update the list.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track from the launching intent takes priority over autoPlayFirst. Playing
                // either one clears autoPlayFirst, and the intent track is also reset to -1.
                boolean didPlay = false;
                if (autoPlayTrack >= 0) {
                    didPlay = true;
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    didPlay = true;
                    playTrack(0);
                }
                if (didPlay) {
                    autoPlayFirst = false;
                }
            }
            // Update the shuffle/repeat buttons.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleButton(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatButton(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference. serviceBound false makes playTrack bind again the
            // next time it sends a track.
            serviceBound = false;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible, with blinkVisible
     * holding the phase. It is started for the Preparing, Stopped and Playing states and stopped
     * for Paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time from the player. It then reposts itself on the
     * seek bar after 1000 ms while the player is still playing, so the updates stop by themselves
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService && null != seekBar) {
                int seekPosition = audioService.getPosition();
                // -1 means the player reports no position. The label then shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Run again every second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio358356_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". A shareable item adds " " plus its URL. Without a title the URL alone is used. An empty
     * value is returned as it is, without listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String value = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                value = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title Song with album B and year 1999 but no artist gives Song (B,
                // 1999). With only year 1999 it gives Song (1999), and with none of the three it
                // gives Song alone.
                if (hasArtist || hasAlbum || hasYear) {
                    value += " (";
                    if (hasArtist) {
                        value += artist;
                        if (hasAlbum) {
                            value += ", " + album;
                        }
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasAlbum) {
                        value += album;
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                }
                // A remote item adds a space and its URL. value is never empty at this point,
                // because the title was non-empty.
                if (item.isRemote()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += item.uri;
                }
            } else {
                // Without a title, use the URL.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    value = item.uri;
                }
            }
        }
        return value.length() > 0 ? getString(R.string.listening_to, value) : "";
    }

    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        // Fills the track info fields and shows the track info dialog.
        this.trackInfoTask = null;
        this.pendingItem = null;
        // Posted to the handler, so the dialog work runs on the main thread after the current
        // message, whichever thread reported the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Get rid of the progress dialog.
                    Audio358356.this.removeDialog(3);
                    String text;
                    // A null or empty status shows only the item's title. trackShoutcast becomes
                    // empty, so onPrepareDialog hides that section.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        Audio358356.this.trackTitle = item.title;
                        text = "";
                    } else {
                        // Format all the details to show in the track info.
                        String newline = System.getProperty("line.separator");
                        Audio358356.this.trackTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Add the station name.
                            Audio358356.this.trackTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        }
                        // Five lines joined by the system line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        text =
                                getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio358356.this.trackShoutcast = text;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for a stream.
                    Audio358356.this.trackArtist = "";
                    Audio358356.this.trackAlbum = "";
                    Audio358356.this.trackYear = "";
                    Audio358356.this.trackDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    Audio358356.this.trackInfoScrollY = 0;
                    Audio358356.this.showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which fills the views from the fields
                    // set above.
                    Audio358356.this.showDialog(2);
                    Audio358356.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings uses when it opens the system write-settings
        // screen.
        if (requestCode == 50) {
            // Result of the write settings request.
            boolean canWrite = canWriteSettings();
            if (!canWrite) {
                pendingIndex = -1;
                pendingType = -1;
            } else if (-1 != pendingType && -1 != pendingIndex) {
                // Try again.
                requestSoundPermission(pendingType, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; an unknown id does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the player and starts its selected
                    // track, or track 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // With the player on this list, prev is sent to the player. Otherwise only the
                // list's selection moves and the rows are redrawn, or a toast appears when there
                // is no list.
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh the list right away.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: the player advances when it holds this list; otherwise the
                // list advances with the MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh the list right away.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each tap toggles between SEQUENTIAL and SHUFFLE and toasts the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // the new mode each time.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the player, ringtone and playlist services are registered through
        // this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358356_activity_title);
        int playButtonId = R.id.play;
        int pauseButtonId = R.id.pause;
        // The controls bar comes from a stub. setInflatedId(-1) leaves the inflated root with its
        // own id, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the playback control buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(playButtonId);
        }
        // Each control is wired only when found, so a layout without one of them still opens.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(pauseButtonId);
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
        // Fixed-size list with a vertical linear layout. layoutManager is kept so savePrefs and
        // refreshList can save and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState stored; the keys here have to match the ones written
        // there exactly.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress also counts as restoring track info, which sets the maximum
            // playlist age to 0 below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also sets statusText again, through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so recreating the screen does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is not already loading or expanding, the playlist is prepared here.
        // Otherwise the manager's broadcast will deliver it to PlaylistManagerReceiver.
        if (!Audio358356_PlaylistManager.isLoadingOrExpanding(this)) {
            // Need to load/expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358356_track_types, R.array.Audio358356_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // While track info is shown or being restored, 0 is passed as the maximum age
                // instead of one day.
                boolean skipRefresh = (showingTrackInfo || restoringTrackInfo);
                // Maximum age of the cached playlist: one day.
                long refreshSeconds = skipRefresh ? 0 : 24 * 60 * 60 * 1000;
                // The one-day value is 24 × 60 × 60 × 1000 = 86,400,000. loadPlaylist passes it to
                // the manager in the MAX_AGE_MILLISECS extra.
                loadPlaylist(refreshSeconds);
            } else {
                // A playlist that needs no expanding is built at once from the track resource
                // arrays, using the stored modes and this class as owner, and then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358356/playlist_806925_731714_358356";
                expander =
                        expander.withResources(this, R.array.Audio358356_track_files, R.array.Audio358356_track_titles, R.array.Audio358356_track_descriptions, R.array.Audio358356_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after a restart they came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio358356_track_types, R.array.Audio358356_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion already under way shows the refresh animation, deferred until the menu
            // exists.
            if (Audio358356_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        applyToolbarColor(-1); // Calling with -1 takes the color from the toolbar theme.
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
        // fetched. Both are built once here and filled or started in onPrepareDialog each time
        // they are shown.
        switch (id) {
            case 2: {
                // This dialog shows the track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the pending
                // item and removes the dialog. When no fetch is running, nothing is changed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio358356.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Without share support the item is removed. Otherwise it is always shown as a toolbar
        // action with the share icon.
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item stays only while needsRefresh is set. A refresh requested before the
        // menu existed starts its animation now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // A null refreshItem makes startRefreshAnimation only record the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed ad load, the ad is loaded into the content ad layout again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled before the screen goes away. The player reference is
        // dropped without unbinding, which onStop has already done.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built before the playlist exists or for an invalid position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids encode the action and item ids carry the row position;
            // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
            // notification, 3 alarm and 4 share.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // A null item gets a generic header and no track info entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and isNotPhone returning true.
        if (ringtoneEnabled && isNotPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu. An id of -1 goes straight to
        // super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent sendIntent = null;
        // Any case that breaks ends with return true at the bottom, so the selection counts as
        // handled even when nothing was done. Only unknown groups reach super.
        switch (item.getGroupId()) {
            case 1: {
                // Ringtone.
                if (ringtoneEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (!canWrite) {
                        requestWriteSettings(1, index);
                    } else {
                        requestSoundPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                // Notification sound.
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (!canWrite) {
                        requestWriteSettings(2, index);
                    } else {
                        requestSoundPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                // Alarm sound.
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (!canWrite) {
                        requestWriteSettings(3, index);
                    } else {
                        requestSoundPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            case 6: {
                // Track info.
                if (playlist != null) {
                    // The item is stored for onPrepareDialog, which starts the fetch when
                    // showDialog(3) prepares the progress dialog.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 4: {
                // Share.
                if (shareEnabled) {
                    String message = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            message = buildNowPlayingText(audioItem);
                            // An item with neither title nor URL gives an empty text. That is
                            // replaced by the listening text built from the stringId string.
                            if (message != null && message.length() == 0) {
                                message = getString(R.string.listening_to, StringResolver.resolve(this, stringId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    return true;
                }
                break;
            }
            case 11: { // Download to cache, then play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // A fresh request code per PendingIntent keeps concurrent downloads from
                        // matching, and so overwriting, one another's pending intent.
                        int notifyId = IdGenerator.next();
                        // When the download is complete, the AudioService is asked to play the track.
                        Playlist plist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358356_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", trackTitle);
                        }
                        // Add a pending intent for loading the playlist.
                        Intent loadIntent = Audio358356_PlaylistManager.createLoadIntent(this, "Audio358356_playlist.json");
                        // The load intent gets its own PendingIntent under another fresh id and
                        // travels inside the play intent as an extra.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, notifyId, playIntent, 0);
                        // A null pending intent ends the action with an error toast and nothing is
                        // downloaded.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the DOWNLOAD action
                        // starts the service with the URI, the autoplay flag and the play intent.
                        if (cacheService != null) {
                            // Download and then play from the cache.
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent audioIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                            audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(audioIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download to cache only.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded. Others fall to the break and
                    // still return true.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent audioIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(audioIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                // Play.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause.
                if (audioService != null) {
                    // Pause acts only when the player holds this playlist and the position is
                    // valid. The row index itself is not sent to the player.
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        boolean playable = playlist.isValidIndex(index);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 17: {
                // Stop.
                if (audioService != null) {
                    // Stop follows the same rules as pause.
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        boolean playable = playlist.isValidIndex(index);
                        if (playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 18: {
                // Reset the position.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Example: on the player's list with a valid row, the player seeks to 0 and
                    // the row's cache progress becomes 0. On another list only the cache progress
                    // is reset, and only when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Remove from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Like downloading, deleting falls back to a DELETE intent when the cache
                        // service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent audioIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            startService(audioIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and any unknown id, so
        // super.onOptionsItemSelected decides the result for those.
        boolean handled = false;
        String message = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a loaded playlist, and no toast appears
                // because the message is null.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Going to the current track only shows a toast on this screen.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it once the expanded list arrives.
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                message = "";
                // With a track in the player, its now-playing text is shared unless it equals the
                // no-track text. The URL of a remote item is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // This item is shareable, so add its URL to the message.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a player track, the list's selected item is described by
                    // buildNowPlayingText.
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                // Any empty result falls back to the listening text for the stringId string, so a
                // share always has some text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StringResolver.resolve(this, stringId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop counts as handled even without a player.
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return handled;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the list's state and selected track are written every time the
        // screen pauses.
        savePrefs();
        retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track fields only while showingTrackInfo is set.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill the placeholders in the Track Info screen.

                // Title (mandatory)
                TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (titleText != null) {
                    // An empty title shows the no-title text instead.
                    String value = getString(R.string.track_has_no_title);
                    if (trackTitle != null && trackTitle.length() > 0) {
                        value = trackTitle;
                    }
                    titleText.setText(value);
                }

                // Show artist (not mandatory so we hide it if there wasn't any).
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, line and text views are shown or hidden together, so an empty field
                // leaves no empty section. The album, year, status and description sections follow
                // the same pattern.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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

                // Show album information (not mandatory so we hide it if there wasn't any).
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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

                // Show year information (not mandatory so we hide it if there wasn't any).
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                // Show Shoutcast metadata (not mandatory so we hide it if there wasn't any).
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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

                // Show the description (not mandatory so we hide it if there wasn't any).
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description section restores the saved scroll position, after
                        // layout, through a posted call.
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(
                                    new Runnable() {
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
            }
        } else if (id == 3) {
            // Start fetching the track info while the progress dialog is shown.
            if (pendingItem != null) {
                // Live streams get listener statistics from a metadata fetch. Other items get
                // their tags from a packaged asset or a remote file.
                if (pendingItem.type.isLive()) {
                    boolean newHtml = isNewBadHtml(pendingItem.uri);
                    // Example: if the last fetch for this URI failed, lastBadHtml equals it,
                    // isNewBadHtml returns false, and the dialog shows the title alone without a
                    // new fetch.
                    if (!newHtml) {
                        showTrackInfo(pendingItem, StreamStatus.empty());
                        return;
                    }
                    final AudioItem item = pendingItem;
                    // A failed fetch records the URI, so the next request for the same stream
                    // skips fetching.
                    MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                        @Override
                        public void onResult(StreamStatus trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }

                        @Override
                        public void onError(String message, int code) {
                            lastBadHtml = item.uri;
                        }
                    };
                    // Kept in trackInfoTask so cancelling the progress dialog can stop it.
                    MetadataFetchTask streamInfo = new MetadataFetchTask(listener);
                    trackInfoTask = streamInfo;
                    streamInfo.execute(pendingItem.uri);
                } else {
                    // See if we can extract the metadata.
                    final AudioItem item = pendingItem;
                    // The dialog shows the item itself with the tags' artist, album and year.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new TrackInfoReadyListener(Audio358356.this, item).onTrackInfo(info);
                        }
                    };
                    // Packaged assets are opened through the asset manager; anything else is read
                    // from its URI by a remote task.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfo = new AssetInfoTask(listener);
                        trackInfoTask = assetInfo;
                        try {
                            AudioItem audioItem = pendingItem;
                            String urlName = audioItem.uri;
                            // A playlist folder prefixes the asset path. Example: folder music
                            // with uri a.mp3 opens music/a.mp3; a null or empty folder opens
                            // a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                urlName = folder + "/" + urlName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(urlName);
                            assetInfo.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfo = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfo;
                        remoteInfo.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The progress dialog is removed
                // on the next handler message rather than while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio358356.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sMode = getShuffleMode();
                int menuItemId = (sMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rMode = getRepeatMode();
                // OFF, or any mode not listed, checks the off entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (rMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(menuItemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed when the screen returns. An expanded state expands
        // again; a saved one is loaded with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio358356_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 86,400,000 fits in an int and widens to the long parameter of loadPlaylist.
                int refreshSeconds = 24 * 60 * 60 * 1000;
                loadPlaylist(refreshSeconds);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound types passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. Other codes go to super.
        switch (requestCode) {
            case 1: {
                // Write external storage for ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Write external storage for notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Write external storage for alarm.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome.
        pendingType = -1;
        pendingIndex = -1;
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
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch in progress saves its item. onCreate then resumes it through dialog 3.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing. Otherwise no value
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollV = trackInfoView.findViewById(R.id.scrollview);
            if (scrollV != null) {
                trackInfoScrollY = scrollV.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop always unbinds it.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Set up the receivers.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Controls are set up again here even though the player may not be connected yet;
        // onServiceConnected repeats this once it is.
        setupPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio358356_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingInProgress covers a bind that has not connected yet, so it is still unbound.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drop the view references.
        titleView = null;
        seekBar = null;
        // Collapses any refresh animation and clears a pending request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        // -1 means no theme color, and the controls keep their background.
        if (themeColor != -1) {
            controlsColor = themeColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        // The text color goes to applyToolbarColor, where -1 again means taking it from the
        // toolbar theme.
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the player is connected, the screen has a playlist, and isSameAs matches the
     * two. Every player-dependent screen update checks this.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist checkPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(checkPlaylist);
        }
        return false;
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the player, keeping the player's current track selected.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the player's list equals the screen's current list, the index is left as it
                // is. When it is neither equal to that list nor the same as the new one, the
                // method returns and the player keeps its list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is trusted only when its item is the one playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. Example: the player at index 4 playing a track now at
                    // position 2 gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void applyToolbarColor(int textColor) {
        // -1 takes the primary text color from the toolbar theme. A theme that cannot be resolved
        // leaves activeColor unchanged.
        if (textColor == -1) {
            // Take the color from the toolbar theme.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = textColor;
        }
        // The inactive color starts as the active one and becomes the theme's secondary text
        // color, derived from it, when the theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Play, pause, prev, next and the title and time labels use the active color. Shuffle and
        // repeat start in the inactive color until their update methods recolor them by mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }
        TextView currentLabel = (TextView) findViewById(R.id.time_current);
        if (currentLabel != null) {
            currentLabel.setTextColor(activeColor);
        }
        ImageView backImage = (ImageView) findViewById(R.id.prev);
        if (backImage != null) {
            backImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardImage = (ImageView) findViewById(R.id.next);
        if (forwardImage != null) {
            forwardImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 writing settings needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = (Settings.System.canWrite(this));
        }
        return canWriteSettings;
    }

    private void expandPlaylist() {
        // Pass all the track info to the playlist manager.
        Intent managerIntent = new Intent("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358356_PlaylistManager.class);
        // The expander carries only the key, source, modes and owner, with no resource arrays. The
        // arrays reach the manager as resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358356/playlist_806925_731714_358356";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        // The built list is placed in the manager's shared slot before the service is started.
        Audio358356_PlaylistManager.setSharedPlaylist(currentPlaylist);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358356_track_files);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358356_track_titles);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358356_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358356_track_types);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358356_playlist.json");
        // The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handling does not
        // save again.
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Update the refresh button with the animation.
        startRefreshAnimation();
    }

    @SuppressWarnings("deprecation")
    private void refreshList() {
        // Nothing happens before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, which may be null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358356));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to previous list position - use getPreferences to get activity-level prefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePrefs; without it, 0 scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                // Plays only when the player is stopped, or is paused on another playlist.
                // A paused session of this same list is never replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Play the track that was asked in the intent.
                    playTrack(autoPlayTrack);
                }
                // The intent's track is dropped even when the player state blocked it, so it is
                // tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Play the first track in the playlist.
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, whether or not a track was played.
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file shared by every instance of this screen and holding the shuffle and
     * repeat modes. getPreferences is used separately for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences available, the stored name or OFF is used, so the playlist and player
     * fallbacks run only when getPrefs returns null. valueOf throws for a stored name that is not
     * a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatValue);
        }
        // Without a stored preference, use the playlist's mode, then the player's, then the default.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleValue);
        }
        // Without a stored preference, use the playlist's mode, then the player's, then the default.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved list file. PlaylistManagerReceiver handles the answer: a
     * loaded list is shown, and a missing one starts an expansion.
     */
    private void loadPlaylist(long maxAgeSeconds) {
        Intent managerIntent = new Intent("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.action.LOAD", null, this, Audio358356_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358356_playlist.json");
        // The value is passed unchanged as the maximum age in milliseconds; callers pass 0 or
        // 86,400,000.
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSeconds);
        startService(managerIntent);
    }

    /**
     * The current list, possibly null, goes through the manager's shared slot, and the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.action.SAVE", null, this, Audio358356_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358356_playlist.json");
        Playlist currentPlaylist = playlist;
        Audio358356_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(managerIntent);
    }

    private void savePrefs() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            // Save the current list position using getPreferences to get activity-level prefs.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the result is -1, which is stored as 0.
            if (firstItem == -1) {
                firstItem = 0;
            }
            @SuppressWarnings("deprecation")
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The list's state name and selected index are stored next to the
                        // position. commit writes synchronously before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this reference.
     */
    private void setCurrentTime(String displayTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(displayTime);
        }
    }

    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTime(String displayTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(displayTime);
        }
    }

    /**
     * Asks the cache service for the path of a cache record's file name and checks that the file
     * exists. It returns false when the cache service is unbound or the name is null or empty.
     * CacheSyncTask calls it from its background pass.
     */
    final boolean isCachedFile(String sourceURL) {
        if (cacheService != null && sourceURL != null && sourceURL.length() > 0) {
            String fileName = cacheService.getFilePath(sourceURL);
            File file = new File(fileName);
            return (file.exists());
        } else {
            return false;
        }
    }

    /**
     * True for any non-null URI other than the one whose fetch last failed. Example: after a
     * failed fetch of X, X gives false and Y gives true; null gives false.
     */
    private boolean isNewBadHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * gives true.
     */
    private boolean isNotPhone() {
        boolean notPhoneDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            notPhoneDevice = false;
        }
        return notPhoneDevice;
    }

    /**
     * Selects the row in the list, then asks the player to play it. Nothing is sent when the
     * adapter has no item at the index or the player is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, which holds the playlist set by refreshList or by
        // the service connection.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                startService(audioIntent);
                // Cleared so the next setupPlaybackControls call looks the label up again and sets
                // the title from the player.
                titleView = null;
                // After the binding was lost, the play intent also serves as the bind intent.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    setupPlaybackControls();
                }
            }
        }
    }

    private void requestSoundPermission(int type, int index) {
        final String WRITE_EXTERNAL = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Stored first, so the permission result and the rationale dialog can find the request.
        pendingType = type;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown when the system reports an earlier denial. OK asks again
            // with pendingType as the request code; the cancel button and dismissal clear the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio358356.this, new String[] { WRITE_EXTERNAL }, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // The user denied previously, so explain before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, so request the permission.
                ActivityCompat.requestPermissions(this, new String[] { WRITE_EXTERNAL }, type);
            }
        } else {
            // Permission was already granted.
            switch (type) {
                // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other
                // type sets nothing.
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the pending request info now that we handled the permission.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package.
     * onActivityResult with code 50 retries the sound request when access was granted.
     */
    private void requestWriteSettings(int type, int index) {
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch write settings permission screen and wait for result.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        // Stored before the dialog, so the retry after the settings screen knows which sound to
        // set.
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Applies a repeat mode to the player and the screen's list, updates the indicator, and stores
     * the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playlistMode;
        }
        updateRepeatButton(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Only the button path toasts; the menu callers pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Turning shuffle on reshuffles the screen's list each time; turning it off only
            // changes the mode.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The player's list is reshuffled only when its order differs from the freshly
                // shuffled screen list, so when both already share an order it is not shuffled a
                // second time. The mode is stored under PLAYLIST_MODE.
                boolean sameTracks = (playlist != null && playerPlaylist.hasSameOrder(playlist));
                if (!sameTracks) {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a non-live item
     * and ringtone support, toasting at the first failure. Otherwise it hands the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setSound(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Ringtones are refused when isNotPhone returns false; notification and alarm
                    // sounds are not.
                    if (!isNotPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent audioIntent = new Intent(this, SetRingtoneService.class);
                    audioIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                    audioIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    audioIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(audioIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * statusText keeps the text for saving across restarts and for the no-track comparisons in the
     * player receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Finds the seek bar again on each call, since onStop drops it. The bar is enabled and linked
     * to the player only while the player holds this playlist; otherwise it is disabled and the
     * buttons are left as they are.
     */
    private void setupPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Example: a duration of 180000 sets the bar's maximum to 180000, and a
                    // position of 65000 puts the thumb just over a third of the way along.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the label has not been looked up yet, as after
                    // playTrack or onStop cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition(); // in milliseconds
                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String trackDuration;
                    if (duration != -1) {
                        trackDuration = TimeFormatter.format(duration);
                    } else {
                        trackDuration = "0:00";
                    }
                    setTotalTime(trackDuration);
                    // The one-second progress loop starts only for a playing track.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Link the seek bar to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; progress set from code
                        // does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Always update the screen readout.
                            String newTime = TimeFormatter.format(progress);
                            setCurrentTime(newTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play and pause buttons follow the player's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Dismissing the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // One Toast is created and then reused with new text, instead of creating one per message.
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present, the action view expands at once. Otherwise progressPending
        // asks onCreateOptionsMenu to start it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // The menu item does not exist yet, so start the animation once it is created.
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a deferred request, so a later menu creation does not start the animation.
        progressPending = false;
    }

    // Show the play or the pause button.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // When there is no player, or it holds another playlist, the play button is always shown.
        if (null == audioService || !isPlayingCurrentPlaylist()) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color applied after the switch.
     */
    private void updateRepeatButton(Playlist.RepeatMode sMode) {
        ImageView indicator = ((ImageView) findViewById(R.id.indicator_repeat));
        int color;
        if (indicator != null) {
            switch (sMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode sMode) {
        ImageButton indicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        int color;
        if (indicator != null) {
            switch (sMode) {
                // SHUFFLE keeps the current icon and only tints it with the active color.
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error results. It compares the action and
     * changes nothing on the screen for either one.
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

}
