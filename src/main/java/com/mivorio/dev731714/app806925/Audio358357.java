/*
 * Shows a playlist of audio tracks in a list, with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar. Playback runs through a bound AudioService, and per-track download
 * state runs through a bound AudioCacheService. The playlist is either built straight from
 * string-array resources or loaded, expanded and saved by Audio358357_PlaylistManager, which
 * answers through local broadcasts that replace the shown playlist and hand it to the player
 * service. onStart binds both services and registers three local receivers, and onStop undoes each
 * of these, so service callbacks and broadcasts reach the views only while the screen is started.
 * Shuffle and repeat choices are stored in a private preferences file and pushed to both the local
 * playlist and the service's playlist.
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
 * Activity that is also the click listener for the transport buttons and the row-click and
 * context-menu listener for its PlaylistAdapter, so every UI callback lands on this one object and
 * reads the shared fields audioService, audioCacheService and playlist, any of which may still be
 * null before the services connect or the playlist arrives.
 */
public class Audio358357
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed showDialog/onCreateDialog dialogs; DIALOG_WAITING_FOR_TRACK_INFO is
     * shown first, its onPrepareDialog starts the fetch, and the fetched result then opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Group ids for context-menu entries; each entry carries one of these as its group and the
     * track's playlist position as its item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR_PROGRESS = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player service's local broadcasts into the controls: seek bar, current and total
     * time, play/pause buttons, title text and the blinking time label that marks a paused track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingCurrent compares our playlist with the service's, so broadcasts about
            // another screen's playlist leave these controls untouched.
            if (!isPlayingCurrent()) {
                // We don't care what the other player is doing as far as our UI goes
                return;
            }

            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // The extra must hold the name of a PlaybackState constant; Enum.valueOf throws
                // for an unknown name and for a null extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Playing:
                    {
                        // updateSeekBar re-enables the bar, reads duration and position and posts
                        // progressUpdater, which keeps refreshing once per second while the
                        // service plays; the time label is forced visible because the blinker may
                        // have stopped in its hidden phase.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;

                    case Paused:
                    {
                        // A paused track is signalled by blinking the current-time label rather
                        // than by changing the seek bar.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    } break;

                    case Stopped:
                    {
                        // onStop nulls seekBar, so the view is looked up again before it is reset
                        // to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title unless it already shows the no_track text. Example: a
                        // title "Song A" becomes "", while the no_track text is left in place.
                        if (statusText != null && !statusText.equals(Audio358357.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;

                    case Preparing:
                    {
                        // Preparing shows the service's now-playing text and resets the position
                        // to 0:00 before any time is known; the buttons are set as if playing, so
                        // pause appears while the track loads.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;

                    default:
                        break;
                }

                // Each row shows per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                // The same value feeds both the bar and the label; nothing happens while seekBar
                // is null, as between onStop and the next updateSeekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; "Station X" arriving while the service is
                // stopped and the title reads "Song" is replaced by "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio358357.this.getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(Audio358357.this.getString(R.string.no_track)))
                {
                    // We are currently stopped, we don't want the network metadata thrown up.  Clear the display instead
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a null message leaves the title
                // as it was.
                String msg = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with the player's current state, then asks the list to redraw if any
     * record changed. File existence checks run in doInBackground so disk access stays off the UI
     * thread. The activity field must point at this screen before execute is called, since every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio358357 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set whenever a cache record is written, so onPostExecute knows whether a redraw is
            // needed.
            boolean updateView = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // downloadAllowed, read from NetworkUtils.isCacheEnabled, gates whether pinned and
                // downloaded records may stay; cacheAllowed, read from
                // NetworkUtils.isDownloadAllowed, gates starting queued downloads further down.
                boolean downloadAllowed = NetworkUtils.isCacheEnabled();
                boolean cacheAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Check to see if we are playing the current playlist
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get info for any track in the currently playing playlist
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Get size of the current playlist
                    int size = activity.playlist.size();
                    // Loop through the playlist
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        // Get info for this track
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped; the loop also ends early once cancel is
                        // called, as onStop does, because isCancelled is tested before each track.
                        if (item == null) {
                            continue;
                        }
                        // Get the track's uri
                        String uri = item.uri;
                        // Is this a currently playing track?
                        boolean temp = item.isSameAs(currentItem);

                        // Only tracks the cache service already tracks have a record to check; for
                        // the others only the playback update below applies.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // The pin flag stays only when caching is enabled, a non-empty file
                            // name is recorded and that file exists. Example: a pinned record
                            // whose fileName is "" has its flag cleared and the row is redrawn.
                            if (cacheItem.pinned) {
                                // A pinned file is only kept while it still exists
                                if (!(downloadAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists())) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // This state is valid only if the file exists
                                if (downloadAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                    // Downloaded is correct
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // File no longer exists
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                // updateView is set on both paths, because either setItemFlag or
                                // setItemState has just written the record.
                                updateView = true;
                            }

                            // A queued record starts its download only when downloads are allowed
                            // and the track is cacheable and not a live stream; otherwise it stays
                            // queued.
                            if (cacheAllowed &&
                                    (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            }
                            else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) &&
                                    (!playing || !temp)) {
                                // A record left in PLAYING or STREAMING for a track that is not
                                // the service's current one in this playlist moves to STOPPED, so
                                // its row stops showing it as active.
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                updateView = true;
                            }
                        }

                        // From here on only the track the service is currently on, within this
                        // same playlist, is updated.
                        if (!playing || !temp) {
                            continue;
                        }

                        CacheItem.CacheState state;
                        // Streaming is checked inside the playing case, so a streamed track
                        // becomes STREAMING and any other playing track PLAYING; a paused player
                        // gives PAUSED.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            // Neither playing nor paused, for example stopped or preparing: the
                            // record is left as it is.
                            continue;
                        }

                        // Written whether or not isTracked returned true above, and the list is
                        // marked for redraw.
                        activity.audioCacheService.setItemState(uri, state);
                        updateView = true;
                    }
                } else {
                    // Service is not currently available
                    int size = activity.playlist.size();
                    // Without a bound player only the file checks are made; playback states are
                    // left alone because there is no current track to compare with.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // The same pin rule as in the branch above, written in negated form:
                            // any failing condition clears the flag.
                            if (cacheItem.pinned) {
                                if (!downloadAllowed ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                    // A pinned file is only kept while it still exists
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updateView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // This state is valid only if the file exists
                                if (downloadAllowed &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists()) {
                                    // Downloaded is correct
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // File no longer exists
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updateView = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can read it back from the generic Object result.
            return new Boolean(updateView);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread, so notifying the adapter here is allowed; nothing is redrawn
            // when no record changed.
            Boolean update = (Boolean)result;
            if (!isCancelled() && update.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Handles the replies Audio358357_PlaylistManager broadcasts for the load, expand and save
     * requests that loadPlaylist, expandPlaylist and savePlaylist start, plus its error status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before `playlist` is replaced below, because isSameAs
                // compares the service against the playlist we had until now. A service with no
                // playlist at all also counts as "ours", so it receives the loaded list.
                final boolean isCurrentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the user's settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist loaded by the service
                Playlist loaded = Audio358357_PlaylistManager.getLoadedPlaylist();

                // The manager passes the list through its static getLoadedPlaylist rather than
                // inside the intent; a null result leaves the current playlist and UI unchanged.
                if (loaded != null) {
                    // The repeat and shuffle modes read before the swap are copied onto the new
                    // list, so a reload does not reset the user's choices.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already refers to the loaded list here, so addPlaylist compares the
                    // service's list with it and may move its current index onto the service's
                    // track before handing it over.
                    addPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed back to the manager with the SAVE action through
                    // savePlaylist.
                    savePlaylist();
                    // The service gets the new list only when it had no playlist or was on our
                    // previous one; a service playing another screen's playlist keeps its own.
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on our list, the current time starts blinking
                    // again.
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist, expand it
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, computed before playlist is replaced; unlike
                // that branch no save is started here, since expandPlaylist already sets
                // SAVE_AFTER_EXPANDING in its request.
                final boolean isCurrentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null  || audioService.getPlaylist().isSameAs(playlist));

                // Save the user's settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist loaded by the service
                Playlist loaded = Audio358357_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    addPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The playlist must have expanded OK
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, stopping the refresh animation that expandPlaylist started.
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Resource id handed to StringResolver.resolve for the fallback share text when no track can
     * be described.
     */
    int defaultTitleResId = -1;

    // Audio
    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;

    /**
     * Hold the ringtone request code (1 ringtone, 2 notification, 3 alarm) and the track position
     * while the user is away on the write-settings screen or a permission prompt; -1 in either
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private Toast toast = null;

    /**
     * ARGB colors for the control icons until applyColors replaces them; applyColors paints
     * shuffle and repeat with the active color and the other controls with the default color.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Status-bar color from onToolbarSwatchReady, also used as the background of the music
     * controls.
     */
    private int toolbarColor;

    // Save track info for when our dialog gets re-created
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched; it is saved as the "GettingTrackInfo" parcelable, and
     * onCreate treats a restored value as track info in progress.
     */
    AudioItem pendingItem;

    /**
     * The running metadata or track-info task; it is cancelled when the waiting dialog is
     * cancelled and in onDestroy, and is null when no task runs.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose metadata fetch failed, so the next request for it shows
     * empty info at once instead of fetching again; volatile makes a write on one thread visible
     * to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when it is set, and onCreate passes a max age of 0 to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound once the
     * connection arrives; together they keep onStart from binding twice and tell onStop whether
     * unbindService is due.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Connection to the player service; once it connects, the callback syncs the seek bar, the
     * pause blink, the playlist and any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder carries a reference holder, and get() yields the service object itself,
            // which is why its methods are called directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // Restarts the paused-state blink that onStop turned off.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks gets our playlist. setAutoStart(false) makes binding
                // alone never start audio.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Adopting the service's instance means the rows show its current index and
                    // state, and later changes made through either reference are seen by both; a
                    // service on an unrelated playlist is left alone.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // If we were started with the service, but we don't have a player, this will start playback
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra and takes
                    // precedence over autoPlayPending; both are consumed here so a later reconnect
                    // does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean autoPlayPending;

    private boolean cacheBound;

    /**
     * Connection to the cache service, which onStart binds on every start and onStop unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On each connect the cache service is given this screen's two fixed data file names.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358357_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // playlistLoader is dropped together with the cache connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // MediaPlayer / Streaming
    private Playlist playlist;

    /**
     * Both are set once in onCreate; playTrack, the receivers and onClick read recyclerView
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheConnection playlistLoader;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected;
     * the ringtone entry also needs hasPhone when the menu is built.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuEnabled = true;

    /**
     * playlistExpandable means the list is loaded or expanded through the manager rather than
     * built from resources; refreshAnimating records a request to spin the refresh item made
     * before the menu exists; needRefreshAction decides whether the menu keeps the refresh item at
     * all.
     */
    private boolean playlistExpandable;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when posted from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling tick: each run copies the service position into the bar and label, then
     * posts itself again after 1000 ms only while the service is playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means no position; the bar is given -1, which SeekBar clamps to 0, and
                    // the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips currentTimeView between visible and invisible; code that stops the blinker
     * sets the view visible again, because stopping can leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track position from the launch intent, to be started once the service is bound; -1 means
     * none.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared with the
     * no_track string to decide whether to clear the title.
     */
    private String statusText;

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, then either
     * builds the playlist from resources at once or asks the manager to load or expand it, unless
     * a manager request is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358357_activity_title);

        // Inflating audio controls if available
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of replacing it with
            // an inflated id set on the stub.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubInflated = viewStub.inflate();

            if (viewStubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Audio Controls
        if (playButton == null) {
            // Controls are looked up once and cached; the null checks let layouts that lack some
            // of the controls still work.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean restoringTrackInfo;
        // A restored pendingItem also counts as track info in progress, so the playlist is then
        // loaded with a max age of 0 rather than a day.
        if (savedInstanceState != null) {
            // These items need to be kept in sync with onSaveInstanceState
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            // "StartProgressWhenActionReady" holds refreshAnimating, so a refresh spinning before
            // recreation resumes once onCreateOptionsMenu runs.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }


        Intent intent = getIntent();
        // Only the first creation reads the launch extras; after recreation savedInstanceState is
        // non-null and the auto-play request is not repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Start with a clean slate
        this.autoPlayPending = false;

        // Restore the playlist if it has been expanded already and hasn't yet been discarded
        if (!Audio358357_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist can be expanded or if it needs to be loaded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio358357_track_types,
                    R.array.Audio358357_track_files);
            // An expandable list is loaded from "Audio358357_playlist.json" with a max age of
            // 60*60*24*1000 = 86,400,000 ms, one day, or 0 while track info is shown or restored;
            // a PLAYLIST_NOT_LOADED reply makes the receiver expand it instead. A fixed list is
            // built below from the four resource arrays with the current shuffle and repeat modes.
            if (playlistExpandable) {
                // Show the User that we PlaylistManager is refreshing the playlist
                needRefreshAction = true;

                // Load a previously saved playlist, or expand the playlist if none was found
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 60 * 60 * 24 * 1000 : 0);
            } else {
                // The playlist doesn't need to be expanded or loaded, it always has the same
                //  number of tracks in the same order
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key string expandPlaylist uses.
                expander.key = "Audio358357/playlist_806925_731714_358357";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio358357_track_files,
                        R.array.Audio358357_track_titles,
                        R.array.Audio358357_track_descriptions,
                        R.array.Audio358357_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously, so the adapter is created with it right away and no manager
                // broadcast follows.
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist has been expanded or is in the process of being expanded

            if (savedInstanceState == null) {
                // Only on first creation; after recreation these flags came from the saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358357_track_types,
                        R.array.Audio358357_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If expansion is still running, the spinner is requested again; it shows once the
            // menu exists.
            if (Audio358357_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream to use music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad layout; onDelayedAdLoad loads into the same layout again.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the screen's orientation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Make sure the buttons are properly colored
        applyColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the system asks for non-configuration state during a configuration change;
        // onPause resets it to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio358357_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * With -1, the toolbar theme's primary text color becomes the default color if the theme
     * attribute resolves, and otherwise the default stays unchanged; any other value becomes the
     * default directly. The active color is then derived from the toolbar theme's secondary text
     * color and the default.
     */
    private void applyColors(int backgroundColor)
    {
        if (backgroundColor == -1) {
            // Check to see if our theme provides values we can use
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                backgroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultIconColor = backgroundColor;
            }
        }
        else {
            defaultIconColor = backgroundColor;
        }

        // Check to see if we can blend in
        activeIconColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle and repeat take the active color here; updateShuffleIndicator and
            // updateRepeatIndicator later recolor them to match the current mode.
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchColor)
    {
        // -1 means no status-bar color was found, so the controls keep their background; the
        // swatch color is applied to the icons either way, and a -1 swatch makes applyColors fall
        // back to theme colors.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            // Change background of the music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If access is now granted, the saved request resumes through
        // requestRingtonePermission, which goes on to ask for storage access or sets the sound.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                // We no longer need to track remember what permission we need
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    // Method to retrieve the shuffle mode saved by the user or from the playlist,
    // or use the service's value as a fallback
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Check to see if user set a preferred shuffle mode
        Playlist.ShuffleMode newMode = null;
        // The stored "PLAYLIST_MODE" name, or SEQUENTIAL when none is stored, is returned whenever
        // the preferences object exists; the playlist and service values are consulted only if it
        // is null. A stored name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            newMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            }
            else {
                // No playlist?  Try the service.
                if (audioService != null) {
                    newMode = audioService.getShuffleMode();
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return newMode;
    }

    // Method to retrieve the repeat mode saved by the user or from the playlist,
    // or use the service's value as a fallback
    private Playlist.RepeatMode getRepeatMode()
    {
        // Check to see if user set a preferred repeat mode
        Playlist.RepeatMode newMode = null;
        // Same order for repeat, stored under "REPEAT_MODE" and defaulting to OFF.
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            newMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.repeatMode;
            }
            else {
                // No playlist?  Try the service.
                if (audioService != null) {
                    newMode = audioService.getRepeatMode();
                }
                else {
                    newMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return newMode;
    }

    // Helper to indicate this is a good time to save our state
    private void savePlaybackState()
    {
        // Stores the first fully visible row, the playlist's playback state and its current index
        // in the activity's own getPreferences file, which is different from the file
        // getPreferences6 opens; refreshPlaylistAdapter reads "listIndex" back to scroll.
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible, for example
            // an empty list or a row taller than the screen; it is stored as 0.
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save where we left off in the list
                    editor.putInt("listIndex", firstPosition);

                    // Save where we left off in the player
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before this returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = defaultIconColor;
            // SEQUENTIAL draws the shuffle icon in the active color and SHUFFLE keeps the current
            // drawable in the default color; any other value gets the shuffle icon in the active
            // color.
            switch (shuffle) {
                case SEQUENTIAL:
                    // Put the shuffle button back to the default color
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = defaultIconColor;
            switch (repeat) {
                // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon;
                // OFF ends in the active color and ONE_TRACK in the default color.
                case OFF:
                    // Put the repeat button back to the default color
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * If the refresh item is not yet available, because the menu is not built or needRefreshAction
     * is false, the request is kept in refreshAnimating and replayed by onCreateOptionsMenu;
     * otherwise the action view expands at once and the pending flag is cleared.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem == null) {
            refreshAnimating = true;
        }
        else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * The pending flag is cleared whether or not the item exists, so a stop that arrives before
     * the menu is built cancels a queued start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track the service is on
    private void addPlaylist(Playlist loaded)
    {
        // Does nothing until the service is bound. With a service playlist present, the hand-over
        // is skipped when that list is neither equal to the playlist field nor isSameAs the loaded
        // list. Otherwise the service's current track is located in the new list and becomes its
        // current index when found.
        if (audioService != null && loaded != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // When the service list equals the playlist field, which in the receivers is
                // already the loaded list, the index step is skipped and only the playback state
                // is copied.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's own index is kept only if its entry still matches the
                    // service's current item. Example: index 3 whose entry differs from the
                    // current item, which sits at 5 in the loaded list, gives 5 through indexOf,
                    // or through indexOfUri when the item objects differ.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so its rows show playing or
                // paused correctly.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then receives the loaded one
            // unchanged.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat choices under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPreferences6()
    {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
    }

    private void expandPlaylist()
    {
        // Prepare the intent to do the actual expanding
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358357_PlaylistManager.class);

        // The manager's loaded-playlist slot is seeded with a list built from key, source, modes
        // and owner without withResources; the four resource arrays travel to the service by id in
        // the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358357/playlist_806925_731714_358357";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358357_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358357_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358357_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358357_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358357_track_types);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358357_playlist.json");
        // Asks the manager to save the expanded list to the same file loadPlaylist reads.
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops the refresh animation started
        // here.
        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter a = recyclerView.getAdapter();
        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap its playlist, so row clicks and context menus keep coming here.
        if (a == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio358357));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row savePlaybackState stored, or to the top when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll the list to where we left off
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto-play runs here only when the service is bound; otherwise onServiceConnected handles
        // it. && binds tighter than ||, so playback starts when the service is stopped, or paused
        // on a different playlist. Example: a service paused on this same playlist is not
        // restarted, yet autoPlayTrack is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

                // If the service is stopped or is paused with a different playlist, start our new one
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

                // If the service is stopped or is paused with a different playlist, start our new one
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * True only with a bound service and a playlist that isSameAs the service's; it gates seeking,
     * prev/next and the receiver's UI updates.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * When both buttons are found exactly one is visible: pause while our playlist is playing,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is only shown while our own playlist is playing
        boolean showPause = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to okListener, whose which argument tells them apart; cancelListener
        // covers dismissal by back press or a touch outside.
        new AlertDialog.Builder(Audio358357.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending ringtone request, then asks the user to open the system write-settings
     * screen for this package; onActivityResult with code 50 then resumes or clears the request.
     * Declining or cancelling clears it at once.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                startActivityForResult(intent, 50);
                            } break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            } break;

                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            } break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Expects write-settings access to be granted already. Without storage permission it asks for
     * it, first explaining why when the system says a rationale is due, using the code 1, 2 or 3
     * as the permission request code so onRequestPermissionsResult can pick the sound type. With
     * permission granted it sets the sound now and clears the pending request.
     */
    private void requestRingtonePermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // permissionRequestCode equals the requestCode argument,
                                        // stored at the top of this method.
                                        ActivityCompat.
                                                requestPermissions(Audio358357.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                    } break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    } break;

                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    } break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // 1 ringtone, 2 notification, 3 alarm, the same codes onContextItemSelected passes;
            // any other code sets nothing.
            switch (requestCode) {
                case 1: {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2: {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3: {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                } break;
            }

            // We no longer need to track remember what permission we need
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that there is no runtime grant to
     * check, so the result is true.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a tablet
     * without telephony; a null manager counts as having a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Re-reads the seek bar view on each call. With no service or with another playlist playing,
     * the bar is disabled and otherwise left as it is. Otherwise its range becomes the track
     * duration, position and time labels are filled, the one-second updater is posted if playing,
     * and a drag listener is attached.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // If we have a seekbar, set it up properly
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, so the first update after
                    // either one fetches the title from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String strTime;
                    int position = audioService.getPosition();
                    // -1 from the service means no position or duration yet; both show as 0 and
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        strTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        strTime = "0:00";
                    }
                    setCurrentTime(strTime);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        strTime = TimeFormatter.format(duration);
                    } else {
                        strTime = "0:00";
                    }
                    setTotalTime(strTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // fromUser is false for the setProgress calls made by the updater and the
                        // receiver, so only real drags seek; seeking is also limited to our own
                        // playlist, while the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio358357.this.isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that position and the service
     * is bound, hands the playlist to the service and starts its play action for that index. With
     * no service or no item only the cursor moves.
     */
    private void playTrack(int index)
    {
        // Set the playlist's current index to the new index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Relies on the adapter set by refreshPlaylistAdapter; with no adapter there is no item
        // and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) :
                null;

        // If the user selected an actual track to play
        if (item != null && audioService != null) {
            // Set the playlist to the service so it can play that index
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Create an intent to both start the service if it isn't running and start playing the desired item
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The service reads the index under TRACK_INDEX; startService keeps it running
            // independently of this screen's binding.
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);

            // Start the service
            startService(intent);

            titleView = null;
            // When not yet connected, the bind makes onServiceConnected update the bar later; when
            // connected, the bar is updated now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The view is cached on first lookup; onStop does not clear this one.
     */
    private void setTotalTime(String newTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String newTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding, which leads to a save of its own.
        if (playlistExpandable && !Audio358357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache reconciliation pass; its loop checks isCancelled per track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested covers a bind whose connection has not arrived yet; unbindService
        // throws IllegalArgumentException for a connection that was never bound, hence the flag
        // check.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Matches the cache bindService that every onStart makes.
        unbindService(cacheConnection);
        cacheBound = false;

        // Receivers are removed so broadcasts cannot touch the views while stopped; onStart
        // creates fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking starts again from onServiceConnected when the service is bound in onStart.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        // Any running or queued spinner is dropped; a new expandPlaylist starts it again.
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with its START action and player type 0 unless a bind is already in
        // place or pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag check, matching the
        // unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when onStop has cleared it, so none is
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the seek bar
        updateSeekBar();
    }

    private void savePlaylist()
    {
        // Prepare the intent to do the actual saving
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.action.SAVE", null,
                this, Audio358357_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358357_playlist.json");
        // The list itself travels through setLoadedPlaylist, set before the SAVE request is
        // started; the intent carries only the file name.
        Audio358357_PlaylistManager.setLoadedPlaylist(playlist);

        startService(serviceIntent);
    }

    private void loadPlaylist(long maxAge)
    {
        // Prepare the intent to do the actual loading
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.Audio358357.PlaylistManager.action.LOAD", null,
                this, Audio358357_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358357_playlist.json");
        // maxAge is in milliseconds; onCreate and onRestart pass 86,400,000 (one day), and
        // onCreate passes 0 while track info is shown.
        serviceIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }


    /**
     * The track-info layout is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. The progress dialog is indeterminate, and
     * cancelling it stops the running fetch and removes the dialog instance rather than only
     * hiding it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clear the showing flag when the dialog is closed
                            Audio358357.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear the showing flag when the dialog is closed
                            Audio358357.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            } break;

            case DIALOG_WAITING_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task, cancelling just dismisses the dialog and pendingItem is
                        // kept.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
            } break;

            default: {
                // Ids other than the two above go to the base class.
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // Track rows use the item id to carry the playlist position. An id of -1 did not come from
        // onCreateContextMenu.
        if (itemId == -1) {
            // Non-track items go to the base class, which decides whether they were handled.
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist == null) {
                    break;
                }

                // Save the selected item for later use in our dialog
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem == null) {
                    break;
                }
                selectedItem.type.isLive();

                // Fetching starts in onPrepareDialog for DIALOG_WAITING_FOR_TRACK_INFO, which
                // reads pendingItem.
                pendingItem = selectedItem;

                // Create a dialog indicating the activity is in the process of getting Track Info
                showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
            } break;

            // Write-settings access is requested first when not yet granted;
            // requestRingtonePermission then handles storage permission and sets the sound. Codes
            // 1, 2 and 3 select ringtone, notification and alarm.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            } break;

            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            } break;

            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            } break;

            case CONTEXT_MENU_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    int err;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            String desc = describeTrack(item1);
                            // describeTrack returns "" for an item with neither title nor uri; the
                            // listening_to text with the default title is then shared instead.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        StringResolver.resolve(this, defaultTitleResId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        }
                        // Else could not find the AudioItem
                        else {
                            err = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // No playlist
                        err = R.string.error_no_playlist;
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            } break;

            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Create a unique id for the completed notification
                        final int originalNotificationId = IdGenerator.next();
                        final Playlist originalPlaylist = playlist;
                        final String originalTitle = audioItem.title;

                        // Download then play: this PLAY intent for the player carries the track
                        // index, player type 0, playlist id, manager action prefix, title and a
                        // reload intent, and is wrapped in a PendingIntent handed to the cache
                        // service.
                        Intent serviceIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (originalPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", originalPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358357_PlaylistManager.getActionPrefix());
                        if (originalTitle != null && !originalTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", originalTitle);
                        }

                        // The reload intent points at the same playlist file, wrapped in its own
                        // PendingIntent with a fresh request code.
                        Intent reload = Audio358357_PlaylistManager.createLoadIntent(this, "Audio358357_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reload, 0));

                        // Separate request codes from IdGenerator.next keep PendingIntents for
                        // different downloads apart, since PendingIntents whose intents are equal
                        // and whose request codes match are shared.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                originalNotificationId,
                                serviceIntent,
                                0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service directly; otherwise the cache service
                            // is started with a DOWNLOAD intent that has AUTOPLAY true and the
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            // Resolve analytics event details
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            // Download without playback: AUTOPLAY is false and no play intent is attached.
            case CONTEXT_MENU_DOWNLOAD_ONLY: {
                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {

                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;

            case CONTEXT_MENU_DELETE_DOWNLOAD: {
                // Deletes through the bound service, or starts the cache service with a DELETE
                // intent for the uri.
                if (playlist != null) {

                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }

                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            case CONTEXT_MENU_CLEAR_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist = false;
                    // For the service's current track in our playlist the player itself seeks to 0
                    // and the cache's stored progress for the uri is reset as well; for any other
                    // row only the cache's stored progress is reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Ask it to reset its progress
                        audioService.seekTo(0);

                        // Reset the audio cache's progress in case we aren't the one currently playing
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }

                        updatePlaylist = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only on the row that is the service's current track in our
                // playlist, and go through startService with the service's own action strings.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } break;

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW: {
                // Both menu entries start the chosen track the same way.
                playTrack(itemId);

                // Resolve analytics event details
                getEventName();
                getActivityTitleForAnalytics();
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The result is wrapped in the listening_to string. Title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". A remote item appends " " and its uri. With no title, the uri
     * alone is used. With neither, an empty string is returned.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            desc = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                desc += " (";
                // Separators appear only between present parts: album and year without artist give
                // "Song (B, 1999)", and year alone gives "Song (1999)".
                if (hasArtist) {
                    desc += artist;
                    if (hasAlbum) {
                        desc += ", " + album;
                    }
                    if (hasYear) {
                        desc += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    desc += album;
                    if (hasYear) {
                        desc += ", " + year;
                    }
                }
                else if (hasYear) {
                    desc += year;
                }
                desc += ")";
            }
            // Example: a remote item described as "Song (A)" becomes "Song (A) " followed by its
            // uri.
            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            desc = item.uri;
        }
        // Non-empty text is wrapped in listening_to; "" tells callers to use their own fallback.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }


    /**
     * Localised name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        StringBuilder soundType = new StringBuilder();
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType.append(getString(R.string.ringtone));
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType.append(getString(R.string.notification_sound));
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType.append(getString(R.string.alarm_sound));
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundType.toString();
    }

    /**
     * Checks storage, playlist, a valid index, live stream and phone capability in that order,
     * showing a toast with the reason at the first check that fails; when all pass,
     * SetRingtoneService gets the item, the playlist folder and the sound type, and the receiver
     * registered in onStart listens for its RINGTONE_SET and ERROR actions.
     */
    private void setRingtone(int atIndex, int ringtoneType)
    {
        Toast toast;

        // "mounted" is the value of Environment.MEDIA_MOUNTED: external storage present with read
        // and write access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            // If we have a playlist
            if (playlist != null) {
                // And it has the requested item
                AudioItem item = playlist.isValidIndex(atIndex) ?
                        playlist.getItem(atIndex) :
                        null;
                // An invalid index yields null here and takes the error branch below.
                if (item != null) {
                    // If the requested item is a live stream
                    if (item.type.isLive()) {
                        // Let the user know we can't set it because it is live
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Let the user know we can't set it for ringtone because we don't
                        //  have a typical Android phone
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // Create an intent to cause the service to do the work for us
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }

                    return;
                }
                // Else the item was null
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // Else we don't have a playlist
            else {
                String msg = getString(R.string.error_no_playlist);
                toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.show();
            }

        }
        // Notify the user that they can't do this without external storage
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Be sure to cancel any running task
        if (currentTask != null) {
            // A task still running is cancelled so it does not post results to this destroyed
            // screen.
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        // The service reference is dropped after onStop has already unbound it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Only make the button an action if we actually have one
        if (shareMenuEnabled) {
            MenuItem button = menu.findItem(R.id.share);
            if (button != null) {
                button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (button != null) {
                    button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    button.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only when needed; a start requested before the menu existed is replayed
        // now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads into the same content ad layout that onCreate used.
        AdManager.loadAd(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that set complete are reported handled here; all others, the shuffle items
        // included, are also passed to the base class.
        boolean complete = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item goes on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    complete = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    complete = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    complete = true;
                }
            } break;

            case R.id.refresh: {
                // The scroll position is saved before re-expanding, so refreshPlaylistAdapter
                // scrolls back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                // Resolve analytics event details
                getEventName();
                getActivityTitleForAnalytics();
                complete = true;
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(Audio358357.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                complete = true;
            } break;

            case R.id.stop: {
                // Uses the service's stop action; with no service the item is still reported
                // handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                complete = true;
            } break;

            case R.id.share: {
                // Share text prefers the player's now-playing text, skipped when empty or equal to
                // no_track, then appends the uri for a remote current item; example: now playing
                // "Song" from a remote item gives listening_to("Song"), a space and the uri.
                // Without a service track the playlist's current item is described, and an empty
                // result falls back to listening_to with the default title.
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Do some processing with the now playing text
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // If we aren't playing a local file, we should add the uri after the title
                        if (desc.length() > 0) {
                            desc += " ";
                        }

                        desc += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        desc = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            StringResolver.resolve(this, defaultTitleResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sendIntent);
                complete = true;
            } break;

            default:
                break;
        }

        if (!complete) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Pushes the mode to the service, the playlist and the indicator, then commits it to
     * getPreferences6 so getRepeatMode returns it from now on; a toast appears only for a
     * non-empty message, and the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String successMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * SHUFFLE reorders our playlist at once. The service's playlist also takes the mode and is
     * shuffled itself only when our playlist is null or hasSameOrder reports a different order.
     * The indicator and the "PLAYLIST_MODE" preference follow, as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String successMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist test = null;
        if (audioService != null) {
            test = audioService.getPlaylist();
        }

        if (test != null) {
            test.shuffleMode = newMode;

            // Shuffle the service's playlist unless it holds the same items as ours
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !test.hasSameOrder(playlist))) {
                test.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * A single Toast is created lazily and reused, each message only replacing its text before
     * show.
     */
    private void showToast(String text)
    {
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps "listIndex" current for refreshPlaylistAdapter.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the track-info view from the trackInfo fields, which survive recreation;
                // each optional section's heading, line and text are hidden together when its
                // value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;

                    View heading;
                    View line;

                    // Compose the appropriate title for the view
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows track_has_no_title.
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Check artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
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

                    // Check album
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

                    // Check year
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

                    // Check shoutcast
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

                    // Check description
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

                            // trackInfoScrollY comes from onSaveInstanceState and is reset to 0 by
                            // showTrackInfo for each newly shown track.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view is laid out
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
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
            } break;

            case DIALOG_WAITING_FOR_TRACK_INFO: {
                // Starts the fetch for pendingItem and stores the task in currentTask so
                // cancelling the dialog can stop it: live streams use MetadataFetchTask, assets an
                // AssetInfoTask on an AssetFileDescriptor, other tracks RemoteInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A null uri, or the uri that failed last time, skips the network and
                        // shows the dialog with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onError(String message, int code)
                                {
                                    // Only the uri is recorded, so the next request for it skips
                                    // the fetch.
                                    lastBadHtml = item.uri;
                                }

                                @Override
                                public void onResult(StreamStatus info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                new Audio358357TrackInfoLoadedListener(Audio358357.this, item).onTrackInfo(info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String path = item.uri;

                                // If we know what folder to look for them in
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    // Compose the resource path into folder/file
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset cannot be found, and
                                // also for a compressed asset, since only uncompressed assets can
                                // be opened as a file descriptor.
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;

                                // After a failed open the task state is cleared and the dialog is
                                // shown with no extra metadata, posted so it runs after this
                                // prepare call returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Create a task to retrieve metadata for non-live tracks
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // No pending item, for example after a cancel cleared it: the waiting dialog
                    // is removed on a later pass of the main loop instead of inside its own
                    // prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
            } break;
        }
    }

    private boolean isNewHtml(String uri)
    {
        // False for a null uri or for the last uri whose fetch failed.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called from fetch results. It clears the task state at once, then on the UI thread closes
     * the waiting dialog, fills the trackInfo fields and opens the track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                    String shoutcast = "";
                    // Empty info is detected by reference to StreamStatus.empty(). Any other
                    // instance counts as real metadata.
                    if (info != null && info != StreamStatus.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Song" give "Station", two
                            // line separators, then "Song".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = "";
                        // Five lines from the stream status: online or offline, current and unique
                        // listeners, peak listeners, max listeners and bitrate, joined by the line
                        // separator with none after the last.
                        shoutcast += Audio358357.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcast += Audio358357.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shoutcast += Audio358357.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcast += Audio358357.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcast += Audio358357.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Save the info to the instance
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroll y position
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while it
                    // is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                // Reads the mode through getShuffleMode, so the stored preference decides which
                // entry is checked.
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = menu2.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any value without its own case, checks the off entry.
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = menu2.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 are those requestRingtonePermission used; an empty grantResults, as
        // when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear these
        permissionRequestCode = -1;
        // The pending request is cleared after any result, whether granted, denied or an unrelated
        // code.
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on restart: an EXPANDED status re-runs expansion,
        // SAVED reloads the file with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio358357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset by onPause.
     */
    boolean retainingInstance = false;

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
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when non-null; onCreate then reads null for this key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no scroll key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the current scroll y position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the state for the progress wheel
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate through setTrackTitle so the title text survives recreation.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                // Play hands our playlist to the service first, so it plays this list's current
                // index, or 0 with no playlist, even if it was on another screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

                    // Start the service
                    startService(intent);

                    // Resolve analytics event details
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } break;

            case R.id.prev: {
                // Previous and next go to the service only while it plays our playlist; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // If we are stopped, just move to the previous track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio358357.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;

            case R.id.next: {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio358357.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode newMode;
                String msg;
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
                // naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, msg);
            } break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode newMode;
                String msg;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, msg);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, msg);
                        return;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, msg);
                        return;
                    default:
                        return;
                }
            } break;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        // Resolve analytics event details
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Builds the menu only for a valid position, storing that position as each entry's item id
        // so onContextItemSelected can find the track; when the item is null the header falls back
        // to a generic title and no track-info entry is added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone; notification, alarm and share
            // need only their flags.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
