/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloads and stored files. onStart
 * binds both services and registers local broadcast receivers. The playlist-manager receiver
 * installs a loaded or expanded Playlist into the activity and, when the service holds no playlist
 * or the same one, into the service too. The audio-service receiver mirrors playback state,
 * position and titles into the play/pause buttons, seek bar and labels. The playlist field is
 * state shared by service callbacks, receivers, menu handlers and CacheSyncTask, and
 * isPlayingCurrentPlaylist() decides whether the service is playing this screen's list. Shuffle
 * and repeat modes persist in SharedPreferences and are applied again whenever a loaded or
 * expanded playlist arrives, and onStop saves, cancels, unbinds and unregisters what onStart set
 * up.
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
 * The main playlist view and player control screen
 */
public class Audio358333 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter
        .ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One file name serves the load, save and expand requests and the pending load intent built
     * for download-and-play, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio358333_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable() asks it, with the key
     * "material", whether a parent screen can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last swatch color received in onToolbarSwatchReady and painted on the music controls
     * background; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * The android.content.BroadcastReceiver that will receive notifications from the audio service when its state changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The check runs before the action is looked at, so while the service holds a
            // different playlist every broadcast, errors included, is dropped and these controls
            // keep showing this screen's own state.
            if (!isPlayingCurrentPlaylist())
            {
                // Ignore if not playing the current playlist
                return;
            }

            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing, so the
                // service has to send a valid constant name with every STATE_CHANGED broadcast.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Paused:
                        // Update the play button image
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinkController != null) blinkController.start();
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position from the service again and,
                        // while playing, posts progressUpdater, which keeps rescheduling itself
                        // once a second until the service stops playing.
                        updateSeekBar();

                        // Update the play button image
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A stop resets position and title and returns to the play button; the seek
                    // bar field may be null here because onStop clears it and only updateSeekBar
                    // sets it, so the view is looked up again first.
                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset current time display
                        String zeroTime = "0:00";
                        setCurrentTime(zeroTime);

                        // Update the play button image
                        updatePlayPauseButtons(false);

                        // Stop blinking and show the current time
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // statusText mirrors whatever setTrackTitle last displayed, so
                            // comparing it with no_track keeps that placeholder on screen while
                            // blanking a real title or an error text.
                            setTrackTitle("");
                        }
                        break;

                    // Preparing is handled like Playing for the buttons: the pause button appears
                    // while the track is still being prepared, and the seek bar and current time
                    // restart from zero for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the play button image
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seek bar position
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset current time display
                        String newZeroTime = "0:00";
                        setCurrentTime(newZeroTime);

                    default:
                        break;
                }

                // Let the adapter know about the state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is rebound on any state change, not only the current one, because rows
                // show per-item play state that may have moved from one item to another.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the current time display
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when absent, which moves the bar to the start;
                    // the value is in the same unit as the bar's maximum, which updateSeekBar sets
                    // from getDuration(), so the bar and the label stay in step.
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(getTimeText(currentPosition));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                String setText;
                // Decision table: null or empty text shows no_track; a non-empty text is shown,
                // except that while the service is stopped and a real title is on screen the title
                // is blanked instead. Example: stopped with statusText "Song A" gives "", stopped
                // with statusText equal to no_track gives the new text.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && (audioService.getState() ==
                            AudioService.PlaybackState.Stopped))
                    {
                        // When the track is stopped, show a blank title if there's a real track
                        // selected
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setText = "";
                        } else
                        {
                            setText = nowPlayingText;
                        }
                    } else
                    {
                        setText = nowPlayingText;
                    }
                } else
                {
                    setText = getString(R.string.no_track);
                }
                // setTrackTitle also stores the shown text in statusText, which
                // onSaveInstanceState keeps across recreation.
                setTrackTitle(setText);
            } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action))
            {

            } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action))
            {
                // Display any error text from audio service
                String errorText = intent.getStringExtra(
                        "com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                // A missing message leaves the current title alone; otherwise the error replaces
                // the title and becomes statusText, so a later Stopped broadcast blanks it like
                // any other title.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }

        }
    }

    /**
     * The android.content.BroadcastReceiver that will receive notifications from the audio cache
     * service when its state changes
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            } else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Asks Audio358333_PlaylistManager, as a started service, to load PLAYLIST_FILENAME with the
     * given MAX_AGE_MILLISECS extra. Nothing is set when this returns; the outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles,
     * and only while that receiver is registered between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.LOAD", null,
            this, Audio358333_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The android.content.BroadcastReceiver that will receive notifications from the playlist
     * manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // See if we need to set the playlist to the service or not
                boolean setIt = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // If we successfully loaded a playlist, use it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // setIt was computed against the old playlist before it is replaced: true only
                // when a service exists and holds no playlist or the same one, so a service busy
                // with another playlist keeps it. The modes come from preferences, so the user's
                // last choices override what was stored with the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field rather than the
                // intent; null there means nothing usable was produced and the current playlist
                // stays as it was.
                Playlist loaded = Audio358333_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // Use the loaded playlist
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging runs before the view refresh so the current index taken from the
                    // service is the one the adapter draws.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Saving right after the load writes the modes just applied back to storage.
                    // Setting the playlist with startIndex 0 sends no play intent, so which track
                    // plays is decided later by the play button or playTrack.
                    if (setIt)
                    {
                        // Start the new playlist in the service in a stopped state
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // updateSeekBar runs after setPlaylist so that isPlayingCurrentPlaylist sees
                    // the swapped lists and enables the bar when they match.
                    updateSeekBar();

                    // See if we're playing the current playlist
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState()
                            == AudioService.PlaybackState.Paused)
                    {
                        // Blink the current time while paused
                        if (blinkController != null) blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // If we couldn't load a playlist, expand a new one
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // See if we need to set the playlist to the service or not
                boolean setIt = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // If we successfully got a playlist, use it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A failed load in the branch above falls back to expandPlaylist, which replies
                // here. No save follows in this branch, because the expand request was sent with
                // SAVE_AFTER_EXPANDING set to true.
                Playlist loaded = Audio358333_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    // Use the expanded playlist
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    // Update the UI with the new playlist.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setIt)
                    {
                        // Start the new playlist in the service in a stopped state
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Called even when no playlist arrived, so the refresh action never stays in its
                // progress state after an expand reply.
                stopRefreshProgress();
            } else if ("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // No action needed for successful saves
            } else if ("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Get the error type
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                // A missing STATUS extra is ignored; a present one must be a PlaylistStatus
                // constant name, since valueOf throws for anything else.
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expand error has visible state to undo, the refresh progress;
                        // load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache service and marks the
     * current item as playing, streaming or paused
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(): doInBackground dereferences it without a check and
         * reads the activity's playlist and services from the background thread.
         */
        Audio358333 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            // Synchronize the cache
            Playlist currentPlaylist = activity.playlist;
            // anyChanged becomes the task result; onPostExecute redraws the list only when some
            // cache flag or state was written during the pass.
            boolean anyChanged = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both flags are read once per run. While isCacheEnabled() is false, every file
                // counts as absent below, so archived items lose their flag and downloaded items
                // drop to NONE.
                boolean allowCacheOverCellular = NetworkUtils.isCacheEnabled();
                // isDownloadAllowed() gates only the starting of queued downloads further down;
                // the file checks depend on isCacheEnabled() alone.
                boolean allowQueueOverCellular = NetworkUtils.isDownloadAllowed();

                // With a bound audio service the pass also reconciles per-item play states;
                // without one only stored files are checked, in the branch below.
                if (activity.audioService != null)
                {
                    // See if we have a current audio item
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, the current item is
                    // AudioItem.empty(); isCurrent is ANDed with isCurrentPlaylist before any play
                    // state is written, so no row of such a list is ever marked as playing.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());

                    // Go through each item in this playlist unless we've been cancelled
                    int playlistSize = activity.playlist.size();
                    // isCancelled() is checked once per item, so cancel(true) from onStop ends the
                    // loop between items; the writes for the item in progress finish first.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        // Get the item and its id
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            // The item's uri is the key under which the cache service tracks,
                            // reads and updates it.
                            String itemId = item.uri;

                            // See if this is the current playlist item
                            boolean isCurrent = item.isSameAs(currentItem);

                            // If this item is being tracked, sync its state
                            if (activity.cacheService.isTracked(itemId))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                // A pinned item can only lose its flag here; when its file is
                                // present nothing is written and it does not count as a change.
                                if (cacheItem.pinned)
                                {
                                    // See if the file is still present and change the archive flag
                                    // if it isn't
                                    boolean present = (allowCacheOverCellular &&
                                            activity.isAudioItemDownloaded(cacheItem.key));
                                    if (!present)
                                    {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the file is still present and change the cache state
                                    // if it isn't
                                    boolean present = (allowCacheOverCellular &&
                                            activity.isAudioItemDownloaded(cacheItem.key));
                                    // A DOWNLOADED item is written either way, flagged when its
                                    // file exists and reset to NONE when it does not, and
                                    // anyChanged is set in both cases, so a playlist holding any
                                    // downloaded item causes a redraw after every pass.
                                    if (present)
                                    {
                                        // Set the archived flag for the downloaded file
                                        activity.cacheService.setItemFlag(itemId, true);
                                    } else
                                    {
                                        // The file is gone, so set its state to none
                                        activity.cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                // See if it's queued and needs to be downloaded
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are started only while isDownloadAllowed() is true,
                                // and only when cacheable and not live; otherwise they stay QUEUED
                                // for a later pass.
                                if (allowQueueOverCellular && cacheState == CacheItem.CacheState
                                        .QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED,
                                    // which clears indicators the service no longer backs.
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        activity.cacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // Update the state if this is the current item of the playing playlist
                            if (isCurrentPlaylist && isCurrent)
                            {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and nothing is
                                // written in any other service state. This runs outside the
                                // tracked check, so an untracked current item is given a state as
                                // well.
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
                                    else state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null)
                                {
                                    activity.cacheService.setItemState(itemId, state);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // No audio service, so only sync the stored files
                    int playlistSize = activity.playlist.size();
                    // The same file checks as the service branch, without queued-download starts
                    // or play-state changes, both of which rely on the audio service.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        // Get the item and its id
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemId = item.uri;

                            // If this item is being tracked, sync its state
                            if (activity.cacheService.isTracked(itemId))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                if (cacheItem.pinned)
                                {
                                    // See if the file is still present and change the archive flag
                                    // if it isn't
                                    boolean present = (allowCacheOverCellular &&
                                            activity.isAudioItemDownloaded(cacheItem.key));
                                    if (!present)
                                    {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the file is still present and change the cache state
                                    // if it isn't
                                    boolean present = (allowCacheOverCellular &&
                                            activity.isAudioItemDownloaded(cacheItem.key));
                                    if (present)
                                    {
                                        // Set the archived flag for the downloaded file
                                        activity.cacheService.setItemFlag(itemId, true);
                                    } else
                                    {
                                        // The file is gone, so set its state to none
                                        activity.cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Returned as an Object so onPostExecute can cast it back; a result exists even when
            // the playlist or cache service was missing and nothing was checked.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            Boolean anyChanged = (Boolean) arg;
            // Nothing is redrawn after cancellation or when every item was already in sync.
            if (!isCancelled() && anyChanged && activity.recyclerView != null)
            {
                // Refresh the RecyclerView
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName()
    {
        // Lower-casing "Audio" and appending "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looked up lazily and shown alternately by updatePlayPauseButtons, which leaves exactly one
     * of the two VISIBLE whenever both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared in onStop and set again by updateSeekBar, so code that can run in between checks it
     * for null before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * serviceBound is set only in onServiceConnected, while bindRequested marks a bindService call
     * whose connection may not have arrived yet; onStart binds only when both are false and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * -1 until assigned; StringResolver.resolve turns it into the title used in share texts when
     * no track label can be built.
     */
    int fallbackTitleRes = -1;

    /**
     * Kind of a pending set-as request (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index it targets, kept while a permission step is in progress; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamQuality = PlayerType.STREAM;

    /**
     * One toast reused for every message, created on the first showToast call so each new text
     * replaces the previous one at once.
     */
    private Toast toast = null;

    // Default colors until the theme colors are applied
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * These flags decide which set-as and share entries onCreateContextMenu adds and which of them
     * onContextItemSelected acts on; ringtone, notification and alarm start false and share starts
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Phase of the blink: the blink Runnable shows the current time when true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, which happens on the main thread, so Runnables
     * posted to it may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist shown on screen; after onServiceConnected adopts the service's list it is the
     * same object the service plays, so changes made here also change the service's list.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheConnection mediaSession;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * onStop unregisters and nulls it, so a second onStart without an onStop registers nothing
     * twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts reach only receivers inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // Request codes of the storage permission requests, by media type
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * The three codes equal the context-menu group ids 1, 2 and 3, so the group id flows straight
     * into the request code; setRingtone itself uses 4, not 3, for alarms.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending set-as request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private int rotation = -1;
    /**
     * Copy of the last text put in the title view; saved across recreation and compared with
     * no_track by the receivers.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; reset to -1 by
     * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service.
     */
    private int autoPlayIndex = -1;
    /**
     * True when the track arrays describe a playlist the manager expands; it enables the refresh
     * action, saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; while true, track 0 is played once a playlist and the service are
     * both present, after which it is cleared.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configChanging;
    /**
     * Content view of the track info dialog, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog; onSaveInstanceState stores them and
     * onCreate restores them so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // The item whose info we're fetching
    AudioItem gettingTrackInfoItem;

    // Task used to get the track info
    TrackInfoTask trackInfoTask;
    /**
     * Ids of the managed dialogs; showDialog, onCreateDialog and onPrepareDialog dispatch on them.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Last stream address for which the metadata was read
    volatile String lastBadHtml;

    // The Layout Manager used for the RecyclerView
    protected LinearLayoutManager layoutManager;

    // The currently displayed list of items
    protected RecyclerView recyclerView;

    /**
     * Present only while refreshNeeded kept the refresh entry in the options menu; when null,
     * progress requests are remembered in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays; it follows
     * playlistExpandable.
     */
    private boolean refreshNeeded;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder carries a reference to the service object, so the activity calls its
            // methods directly instead of sending intents for reads.
            serviceBound = true;

            // Runs before any playlist is handed over, so if the service still holds another list
            // the bar is disabled; later calls enable it once the lists match.
            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Blink the current time while paused
                if (blinkController != null) blinkController.start();
            }

            // If the service has no playlist, pass ours to it. Otherwise, use the service's
            // playlist if it is the same playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's list with
                // autostart off, so connecting never starts playback on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else
                {
                    // When both describe the same playlist the service's object wins and the
                    // adapter is pointed at it, so screen and service share one instance and one
                    // current index; a different non-empty service playlist is left untouched.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // Make sure the new playlist is in a reasonable state
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Make sure the adapter is updated
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // See if we were asked to auto-play a track
                if (autoPlayIndex >= 0)
                {
                    // Auto-play here needs a playlist that existed at connection time, and starts
                    // the track whatever the service was doing, unlike refreshPlaylistView, which
                    // only starts it from a stopped service or one paused on another list.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Get the shuffle and repeat modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared: audioService keeps its reference until onDestroy, and
            // bindRequested stays true, so onStart does not bind again until onStop resets it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358333_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            mediaSession = null;
        }
    };

    // Blinks the current time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick toggles the time's visibility at the interval BlinkTimer chooses. stop()
            // does not reset blinkOn, which is why every caller sets the view VISIBLE right after
            // stopping it.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // A missing service or seek bar ends the chain without rescheduling; this is how
            // onStop, which nulls seekBar, stops the updates.
            if (audioService == null || seekBar == null)
            {
                return;
            }

            // Get the current track position from the service
            int currentDuration = audioService.getPosition();

            // -1 means the service has no position; the bar is then given -1, which SeekBar clamps
            // to 0, and the label resets to 0:00.
            if (currentDuration != -1)
            {
                // Update the seek bar
                seekBar.setProgress(currentDuration);

                // Display the current track time
                String timeText = getTimeText(currentDuration);
                setCurrentTime(timeText);
            } else
            {
                seekBar.setProgress(currentDuration);

                // Clear the current track time
                String zeroTime = "0:00";
                setCurrentTime(zeroTime);
            }

            // Repeat seek bar updater every second
            if (audioService.isPlaying())
            {
                // Rescheduling only while playing means a single pause or stop ends the loop;
                // updateSeekBar posts it again when playback resumes.
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    //==========================================================================
    // Overridden methods
    //==========================================================================

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio358333_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart, which registers the receivers with it, always follows
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title if there is one
        setToolbarTitle(R.string.Audio358333_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // setInflatedId(NO_ID) keeps the id written on the inflated layout's own root instead
            // of giving it a new one.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View viewStubResult = controlsStub.inflate();
            if (viewStubResult == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick, which tells them apart by view id; missing views are
        // skipped so a layout without some controls still works.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Get the RecyclerView and set its attributes
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks here and in several handlers, so the layout has
        // to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was under way before recreation; it makes the playlist load
        // below use a maximum age of 0.
        boolean loadAfterLoadingSavedState = false;
        if (savedInstanceState != null)
        {
            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key must match the one used in onSaveInstanceState, spelled exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable
                    ("GettingTrackInfo");
            if (gettingTrackInfoItem != null) loadAfterLoadingSavedState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle both shows the text and keeps statusText in step.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, which means no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle the playlist is loaded or built now; when it is already
        // working, its later broadcast delivers the playlist, so only the flags and the refresh
        // progress are set up here.
        if (!Audio358333_PlaylistManager.isLoading(this))
        {
            // The playlist manager is not running, so either load or expand one now
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358333_track_types,
                    R.array.Audio358333_track_files);
            // Expandable lists go through the manager asynchronously and enable the refresh
            // action; otherwise the list is built synchronously from the four resource arrays and
            // shown at once, with no service hand-over here.
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 0 when track info was showing or being fetched, otherwise
                // 86400000 ms, which is one day.
                loadPlaylist((showingTrackInfo || loadAfterLoadingSavedState ? 0L : 86400000L));
            } else
            {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key, source, modes and owner, so both routes
                // describe this playlist the same way.
                expander.key = "Audio358333/playlist_806925_731714_358333";
                expander = expander.withResources(this, R.array.Audio358333_track_files,
                        R.array.Audio358333_track_titles, R.array.Audio358333_track_descriptions,
                        R.array.Audio358333_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else
        {
            // See if we need to load or expand
            if (savedInstanceState == null)
            {
                // Only a fresh launch recomputes these flags; after recreation the saved values
                // from the bundle stay.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio358333_track_types,
                        R.array.Audio358333_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show the refresh progress if the playlist is being expanded
            if (Audio358333_PlaylistManager.isExpanding(this))
            {
                setRefreshProgress();
            }
        }

        // Set music to be the stream when the user holds down a physical Volume button
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the first ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Apply the default accent color
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If needed, save the item we're getting info for
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Persist the scroll position of the track info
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

        // Saving progressPending lets a menu created after recreation resume the refresh progress.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item if enabled
        if (shareMenuVisible)
        {
            // Always show the share item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Remove unused menu items
        if (refreshNeeded)
        {
            // The refresh entry exists only when refreshNeeded; a progress request made before the
            // menu existed is applied now through setRefreshProgress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                setRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Enable either shuffle on or shuffle off
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // One radio item is checked from the stored mode: SEQUENTIAL checks off, any other
                // mode checks on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R
                        .id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Enable repeat mode based on current mode
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Starts at repeat_mode_off, which stays checked if the mode matches none of the
                // cases.
                int item = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(item);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconTintColor)
    {
        // A swatch of -1 leaves the controls background unchanged; the icon tint is applied in
        // either case, where -1 again means the toolbar theme's colors.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconTintColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play the current track of this playlist
                if (audioService != null)
                {
                    // Play gives this playlist to the service and asks for its current index, or 0
                    // without a playlist; unlike playTrack it does not bind when the service is
                    // missing, it simply does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                previousTrack();
            } else if (id == R.id.next)
            {
                nextTrack();
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Shuffle has two states and toggles between them; each change is saved and
                    // shown as a toast by setShuffleMode.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Cycle through the repeat modes
                switch (getRepeatMode())
                {
                    case OFF:
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                        // saved and shown as a toast by setRepeatMode.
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

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed false passes the item on to the superclass as well; the shuffle entries are
        // always passed on, the repeat entries only when there is no playlist.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                // If the service is started, stop it now
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // Expand the playlist again
                savePlaybackState();
                // The scroll position and play state are saved before the expand replaces the
                // list.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // No current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;

            case R.id.shuffle_mode_off:
                // No message is given, so changes made from the menu show no toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                {
                    processed = false;
                }
                break;

            case R.id.share:
                // Share text comes from the service when it has a track, otherwise from this
                // list's selected item, otherwise the fallback title. Example: now-playing "Song"
                // with a remote current item gives the listening_to text for "Song", a space, then
                // the item's uri.
                StringBuilder shareText = new StringBuilder();

                // If we have a current track, share it
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string
                            .no_track)))
                    {
                        shareText.append(getString(R.string.listening_to, title));
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null)
                    {
                        if (item1.isRemote())
                        {
                            if (shareText.length() > 0) shareText.append(" ");
                            shareText.append(item1.uri);
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText.append(buildTrackLabel(item1));
                }

                // An empty result falls back to listening_to filled with the title resolved from
                // fallbackTitleRes.
                String textToShare = (shareText.length() == 0 ? getString(R.string.listening_to,
                        StringResolver.resolve(this, fallbackTitleRes)) : shareText.toString());

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                break;

            default:
                processed = false;
                break;
        }

        return (processed ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads an ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected void onRestart()
    {
        super.onRestart();

        // See if we need to expand or reload this playlist
        if (playlistExpandable)
        {
            // Only expandable lists are refreshed on return: status EXPANDED expands again, SAVED
            // reloads with a one-day maximum age, and any other status does nothing.
            AdManager.refresh();

            PlaylistStatus status = Audio358333_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // After the write-settings screen the saved request is retried only when permission is now
        // granted and both pending values are set; still lacking permission clears them. super
        // receives every request code.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Try to set the ringer
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSetMedia(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                // Still don't have permission so reset pending request data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Get the current playback state and store it
        savePlaybackState();

        // Cleared on every pause, so configChanging is true only between
        // onRetainCustomNonConfigurationInstance and the next onPause.
        configChanging = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the preferred player type
        streamQuality = PodcastPreferences.getPlayerType(this);

        // If not already bound, make sure the audio service is running
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind twice.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives
            // asynchronously in playbackConnection.onServiceConnected.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every onStart without a guard, matching the unguarded
        // unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listen for event broadcasts from the AudioService
        if (stateReceiver == null)
        {
            // These five actions are exactly those AudioServiceReceiver.onReceive checks; an
            // action added there has to be added here as well to be received.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                broadcastManager.registerReceiver(stateReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // At this point the connection may not have arrived, so audioService can be null or the
        // one from an earlier start; the connection callback calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if needed
        if (playlistExpandable && !Audio358333_PlaylistManager.isSavingOrExpanding(this))
        {
            // The save is skipped while the manager is already saving or expanding, so no second
            // SAVE request competes with one in progress.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background pass; onPostExecute then skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a request whose connection never arrived; resetting bindRequested
        // lets the next onStart bind again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (stateReceiver != null)
        {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (blinkController != null) blinkController.stop();
        // Stopping the blink can leave the time hidden mid-blink, so it is forced visible.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Clear the references we have to the UI elements
        titleView = null;
        // Nulling seekBar ends the progressUpdater chain at its next run, and stopRefreshProgress
        // below also clears progressPending.
        seekBar = null;

        // Remove any refresh menu item progress
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            // Cancelling here stops a track-info fetch that is still running when the activity is
            // destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;

        // Get the item ID and group ID
        int itemId = item.getItemId();
        // Entries are added with the action as group id and the playlist index as item id, so
        // itemId is a track index and groupId picks the action; -1 means no track and goes to the
        // superclass.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    // Each set-as action needs its flag; without write-settings permission the
                    // request waits for the system settings screen and resumes in
                    // onActivityResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetMedia(1, itemId);
                        }

                        // Need to get permission to write system settings
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetMedia(2, itemId);
                        }

                        // Need to get permission to write system settings
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetMedia(3, itemId);
                        }

                        // Need to get permission to write system settings
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // Share the item
                    if (shareAllowed)
                    {
                        // The row's text comes from buildTrackLabel; an empty label falls back to
                        // listening_to with the title from fallbackTitleRes.
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null)
                            {
                                String textToShare = buildTrackLabel(item2);

                                // If the label is empty, use the fallback title
                                if (textToShare.length() == 0)
                                {
                                    String title = StringResolver.resolve(this, fallbackTitleRes);
                                    textToShare = getString(R.string.listening_to, title);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else
                            {
                                // Inconsistent UI - index does not exist
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Get track info
                    if (playlist != null)
                    {
                        // Both item kinds only record the item and open the progress dialog;
                        // onPrepareDialog then chooses between a stream metadata read and a file
                        // tag read.
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            // Live streams and other items are both handled when the progress
                            // dialog is prepared
                            if (item2.type.isLive())
                            {
                                gettingTrackInfoItem = item2;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else
                            {
                                gettingTrackInfoItem = item2;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Download-then-play: two PendingIntents get fresh request codes from IdGenerator
                // so neither replaces the other. The play intent carries the index, playlist id,
                // manager prefix, an optional title and a pending load intent for
                // PLAYLIST_FILENAME.
                case 11:
                    if (playlist != null)
                    {
                        // Download this item and play it when downloaded
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLive())
                        {
                            int pendingIntentCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio358333_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio358333_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent startPlayingIntent = PendingIntent.getService(this,
                                    pendingIntentCode, playIntent, 0);

                            // Make sure we could create the play intent
                            if (startPlayingIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                                // service and carries the same play PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.download(item2.uri, false, true,
                                            startPlayingIntent);
                                } else
                                {
                                    // Manually start a download request that will play the item when
                                    // downloaded
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                            item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                            startPlayingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(this, R.string
                                        .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Queue this item for caching
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLive())
                        {
                            // The same two routes as download-and-play, but AUTOPLAY is false and
                            // no play intent is attached.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(item2.uri);
                            } else
                            {
                                // Manually start a download request
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                        item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        // Cancel the download of this item
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected row.
                case 14:
                case 15:
                    // Play the selected track
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause playback of the selected track if it is the current one
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only when the row is the service's current item of this same
                        // playlist; for any other row the choice does nothing.
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop playback of the selected track if it is the current one
                    if (audioService != null && playlist != null)
                    {
                        // Same rule as pause: only the service's current item of this playlist can
                        // be stopped from its row.
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Reset the playback position of the selected track
                    if (audioService != null && playlist != null)
                    {
                        // wasCurrent ends up true whenever a position was reset, which is for the
                        // current row or for any row while the cache service is bound; only then
                        // is the list redrawn.
                        boolean wasCurrent = false;
                        boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));
                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // seekTo(0) moves the live player, and setProgress2 resets the stored
                            // position for the item's uri.
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            wasCurrent = true;
                        } else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            wasCurrent = true;
                        }

                        if (wasCurrent)
                        {
                            // Update the adapter so the new position is displayed
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the selected track from storage
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            // With the cache service bound it deletes directly; otherwise a DELETE
                            // intent carrying the uri starts it.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item2.uri);
                            } else
                            {
                                // Manually start a delete request
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                        item2.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else
        {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog createdDialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFORMATION:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createdDialog = new AlertDialog.Builder(this).setTitle(R.string
                        .track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The OK button does the same as canceling
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the fetch time is unknown; cancelling it cancels the task
                // and removes the dialog so the next showDialog builds a new one.
                ProgressDialog readingDialog = new ProgressDialog(this);
                readingDialog.setMessage(getString(R.string.getting_track_info));
                readingDialog.setIndeterminate(true);
                readingDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancel task if it's running
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;

                                    // removeDialog drops the cached dialog only when a task
                                    // existed; a cancel with no task leaves it cached.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                createdDialog = readingDialog;
                break;

            default:
                createdDialog = super.onCreateDialog(id);
                break;
        }

        return createdDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFORMATION)
        {
            // Fill in the data in the onCreateDialog()-prepared alert dialog
            if (showingTrackInfo && trackInfoView != null)
            {
                // Filled only while showingTrackInfo is true, from the trackInfo fields that the
                // fetch callbacks or onCreate set.
                TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null)
                {
                    // A missing or empty title shows track_has_no_title rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        tvTitle.setText(trackInfoTitle);
                    } else
                    {
                        tvTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the Artist text
                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textElement = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or set GONE together, so an
                // empty field leaves no gap; the same pattern repeats for album, year, stream
                // status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textElement != null)
                    {
                        textElement.setText(trackInfoArtist);
                        textElement.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textElement != null) textElement.setVisibility(View.GONE);
                }

                // Set the Album text
                textHeading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textElement = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textElement != null)
                    {
                        textElement.setText(trackInfoAlbum);
                        textElement.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textElement != null) textElement.setVisibility(View.GONE);
                }

                // Set the Year text
                textHeading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textElement = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textElement != null)
                    {
                        textElement.setText(trackInfoYear);
                        textElement.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textElement != null) textElement.setVisibility(View.GONE);
                }

                // Set the Shoutcast text
                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textElement = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textElement != null)
                    {
                        textElement.setText(trackInfoShoutcast);
                        textElement.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textElement != null) textElement.setVisibility(View.GONE);
                }

                // Set the Description text
                textHeading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textElement = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textElement != null)
                    {
                        textElement.setText(trackInfoDescription);
                        textElement.setVisibility(View.VISIBLE);

                        // Scroll to the desired position - use a Runnable to make sure the text
                        // has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                                .scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until layout, when the description's height is known,
                            // so scrollTo can reach trackInfoScrollY instead of being clamped
                            // against a child that has not been measured yet.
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
                } else
                {
                    if (textHeading != null) textHeading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textElement != null) textElement.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A final copy for the listeners below; they run after the fetch, when
            // gettingTrackInfoItem may already have been cleared.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // Only read the stream metadata if it wasn't read for this address last time
                    if (hasNewHtml(item.uri))
                    {
                        // hasNewHtml compares with the last live address whose read gave no
                        // metadata, so a station that failed last time is shown without metadata
                        // rather than fetched again.
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onError(String message, int code)
                            {
                            }

                            @Override
                            public void onResult(StreamStatus info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                    {
                        // Show the track info without stream metadata
                        StreamStatus badHtml = StreamStatus.empty();
                        showTrackInfo(item, badHtml);
                    }
                } else
                {
                    // Read the track info from the asset or the remote file
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // info may be null, in which case artist, album and year are null and
                            // their sections are hidden when the dialog is prepared.
                            String title = item.title;
                            String artist = info != null ? info.artist : null;
                            String album = info != null ? info.album : null;
                            String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // The progress dialog is removed before the info dialog is shown, and
                            // task and item are cleared so a later cancel has nothing to stop.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // The title is the playlist item's. Files have no stream block, so the
                            // Shoutcast text is blanked.
                            trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            // Always initially scroll to the top
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFORMATION);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when it has one:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            final String audioFolder = (playlist != null ? playlist.folder : null);
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                uri = audioFolder + "/" + uri;
                            }
                            // openFd throws for a wrong path or a compressed asset; the catch then
                            // clears the fetch state and posts removal of the progress dialog, so
                            // no info dialog appears.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // Removal is posted rather than called because this runs inside
                            // onPrepareDialog for that same dialog.
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else
            {
                // With no item to read, the progress dialog is removed on a later pass of the
                // message loop instead of during its own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that a configuration change is in progress
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        // Play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //====================================================================
    // Context menu
    //====================================================================

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int groupId)
    {
        // Build the context menu for the track at this index
        if (playlist != null && playlist.isValidIndex(groupId))
        {
            // groupId here is the track index: it becomes every entry's item id, while the first
            // argument of add, the action group, is what onContextItemSelected switches on. An
            // invalid index leaves the menu empty.
            AudioItem contextItem = playlist.getItem(groupId);
            if (contextItem != null)
            {
                contextMenu.setHeaderTitle(contextItem.title);

                // Track info is offered only for an existing item; the set-as and share entries
                // are still added for a null item, with the generic header title.
                contextMenu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add the menu item if the flag is set
            if (ringtoneAllowed)
            {
                // Set as a default ringtone (telephony devices only)
                if (hasTelephony())
                {
                    // The ringtone entry also needs telephony; the notification and alarm entries
                    // need only their flags.
                    contextMenu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                // Set as a default notification sound
                contextMenu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                // Set as a default alarm sound
                contextMenu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //=============================================================================================
    // Private methods
    //=============================================================================================

    private String getSetTypeLabel(int type)
    {
        // Maps the set types used by setRingtone, 1 ringtone, 2 notification and 4 alarm, to
        // labels; any other value throws IllegalArgumentException, so callers pass only these.
        int labelId;
        switch (type)
        {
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
     * Sets a media item as the ringtone, notification sound or alarm sound
     *
     * @param index
     * @param type
     */
    private void setRingtone(int index, int type)
    {
        // Skip setting the ringtone if the external storage is not mounted
        String extStorageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the kind of sound, built from
        // getSetTypeLabel(type).
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            // Get the selected item and start an intent service to copy it as the ringtone
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                // If an item was selected, copy it as a ringtone
                if (item != null)
                {
                    // Live streams can't be saved
                    if (!item.type.isLive())
                    {
                        // Type 1, a ringtone, is refused on devices without telephony;
                        // notification and alarm sounds go ahead.
                        if (!hasTelephony() && type == 1)
                        {
                            // Set type is phone ringtone but wifi-only device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else
                        {
                            // Save the file to external storage for use as a ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is sent with the item and the type code (1, 2 or
                            // 4) to SetRingtoneService.
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // No external storage
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle permission checks for setting ringtones
     *
     * @param type
     * @param index
     */
    private void requestSetMedia(int type, int index)
    {
        // Save the type and index in case we need a permission dialog prompt before
        // being allowed to perform the ringtone action
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;

        // See if we need permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale check is true after an earlier denial; the explanation dialog then
            // requests permission with pendingRequestCode, which equals the type saved above.
            // Without a rationale the type itself is the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Give the user an explanation of why this is needed, and ask again
                // when we close the dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask the user to grant permissions using the
                                        // request code saved off earlier
                                        ActivityCompat.requestPermissions(Audio358333.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            // User hit back button
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
            {
                // No explanation needed, so request permissions now
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else
        {
            // Permission has already been granted, so set the ringer now
            int setType = type;
            // Request code to set type: 1 gives 1, 2 gives 2, 3 gives 4, since setRingtone and
            // getSetTypeLabel use 4 for alarms; other codes do nothing but still clear the pending
            // state.
            switch (type)
            {
                case RINGTONE_PERMISSION_REQUEST:
                    setType = 1;
                    setRingtone(index, setType);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setType = 2;
                    setRingtone(index, setType);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setType = 4;
                    setRingtone(index, setType);
                    break;

                default:
                    break;
            }

            // Always clear the pending state
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        int setType;

        // See if this request was triggered by setting ringtone, notification, or alarm
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is granted set the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Only the first result is checked because each request asks for one
                    // permission; a denial, or an empty result from an interrupted request, sets
                    // nothing.
                    setType = 1;
                    setRingtone(this.pendingTrackIndex, setType);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                // If request is granted set the notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setType = 2;
                    setRingtone(this.pendingTrackIndex, setType);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                // If request is granted set the alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setType = 4;
                    setRingtone(this.pendingTrackIndex, setType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always clear the pending state
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int type, int index)
    {
        // Save the type and index for the intent response that happens after the user hits the
        // consent dialog
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Give user an explanation and ask again when we close the dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request this permission
                                {
                                    Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                    // The settings screen is opened for this app's own package;
                                    // its result comes back to onActivityResult as
                                    // WRITE_SETTINGS_REQUEST, which checks canWriteSettings again
                                    // instead of reading the result code.
                                    intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // User hit back button
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the playlist to the service, keeping the service's current track and playback state
     * when the service plays the same playlist
     *
     * @param newPlaylist
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Both callers assign playlist to the new list first, so this compares the
                // service's list with the new one; when they are equal the index search is skipped
                // and only the play state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list for another playlist returns early, before setPlaylist, so
                    // the service keeps playing what it had.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Make sure we can find the current track
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is searched again when the service has no current index or that
                    // index no longer holds the item being played, first by item, then by uri.
                    // Example: the service plays uri X at index 3, the new list holds X at 5, so
                    // index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist
                        .getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }

                    // If we found the current track index, use it
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied whenever the service had a playlist, so the new list reports the
                // service's Playing, Paused or Stopped state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist at all; the new list is then installed
            // with its own current index.
            audioService.setPlaylist(newPlaylist);

            // Make sure the new playlist is in a reasonable state
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a toast with the specified text
     *
     * @param text
     */
    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            // Use one toast instance for the activity so a new text replaces the previous one
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                // Configure and show the toast
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Gets whether the address differs from the last one whose metadata was read
     *
     * @param html
     * @return true if the address is not the last one read
     */
    private boolean hasNewHtml(String html)
    {
        // A null address never counts as new, so no metadata read starts for it.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Displays the specified track's information
     *
     * @param item
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadataInfo)
    {
        // Clear the task and item reference
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;

        // If we have a handler, display the dialog in a callback
        if (handler != null)
        {
            // Results may arrive from a worker callback, so all dialog work is posted to the
            // main-thread handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // See if there's metadata for Shoutcast and deal with the info as needed
                    String shoutcastInfo = "";
                    // StreamStatus.empty() is compared by reference, so only that shared empty
                    // object counts as having no metadata.
                    if (metadataInfo != null && metadataInfo != StreamStatus.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // With a song title the display is the station title, a blank line, then
                        // the song, for example "Radio X", two line separators, "Song".
                        if (metadataInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + metadataInfo
                                    .getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online when online is non-zero,
                        // else offline, then current and unique listeners, peak, maximum and
                        // bitrate, each put into its format string.
                        shoutcastInfo = getString(metadataInfo.online != 0 ? R
                                .string
                                .metadata_status_online : R.string
                                .metadata_status_offline) + separator +
                                getString(R.string
                                        .metadata_current_listeners,
                                        metadataInfo.currentListeners, metadataInfo
                                                .uniqueListeners) + separator +
                                getString(R.string
                                        .metadata_peak_listeners,
                                        metadataInfo.peakListeners) + separator +
                                getString(R.string
                                        .metadata_max_listeners,
                                        metadataInfo.maxListeners) + separator +
                                getString(R
                                        .string
                                        .metadata_bitrate, metadataInfo.bitrate);
                    } else
                    {
                        // Put the normal title in the title area
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so tags from an earlier file don't show
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Always initially scroll to the top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);

                    // Remembers a live address whose read gave no metadata; hasNewHtml then skips
                    // reading it again until another address takes its place.
                    if ((metadataInfo == null || metadataInfo == StreamStatus.empty()) && item.type.isLive()
                            && hasNewHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private boolean canWriteSettings()
    {
        // Can always write settings on pre-Android M devices
        boolean canWrite = true;

        // From Android M on, writing system settings needs a per-app grant made in the system
        // screen, which Settings.System.canWrite reports.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Navigates to the previous track in the list
     */
    private void previousTrack()
    {
        // When the service plays this playlist it moves to the previous track; otherwise only the
        // on-screen selection moves and nothing starts playing.
        if (isPlayingCurrentPlaylist())
        {
            Intent intent = new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else
        {
            if (playlist != null)
            {
                // Select the previous track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Navigates to the next track in the list
     */
    private void nextTrack()
    {
        // Same split as previousTrack: the service skips when it plays this list, otherwise only
        // the selection advances.
        if (isPlayingCurrentPlaylist())
        {
            Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else
        {
            if (playlist != null)
            {
                // Select the next track
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Show a cancelable dialog confirming an action
     *
     * @param message
     * @param clickListener
     * @param cancelListener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; back goes
        // to the cancel listener, so every way out reaches the callers' pending-state cleanup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gets the time text for the specified milliseconds into the track
     *
     * @param time
     * @return
     */
    private static String getTimeText(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Shows the play or the pause button depending on the playback state
     *
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying;
        // playing counts only when the service holds this playlist, so a service playing another
        // list leaves the play button showing here.
        if (playing && isPlayingCurrentPlaylist())
        {
            isPlaying = true;
        } else
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!isPlaying)
            {
                playButton.setVisibility(View.VISIBLE);
            } else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator for the shuffle mode
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Update the view
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only tints it with the accent color;
                // every other mode resets the drawable and uses the inactive tint.
                case SHUFFLE:
                    // Use the accent color for the active indicator
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator for the repeat mode
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Update the view
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the
                // plain drawable and differ only by inactive versus accent tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    int selectedColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(selectedColor);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles or unshuffles the playlist if needed, displays a toast message, and saves the
     * shuffle mode
     *
     * @param shuffleMode
     * @param msg
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        Playlist audioServicePlaylist = null;

        // Check the main playlist
        if (playlist != null)
        {
            // The screen list is shuffled first; when the service holds equal contents, for
            // example the same object after onServiceConnected, it is not shuffled a second time.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set the service's shuffle mode making sure we shuffle if needed
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            // Set the shuffle mode
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the playlist is different from the main playlist, shuffle it
                boolean playlistChanged = (playlist != null ? (!audioServicePlaylist.isEqualTo(playlist))
                        : true);
                if (playlistChanged)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(shuffleMode);

        // Save the shuffle state
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the next getShuffleMode call sees the new
                // value.
                editor.commit();
            }
        }

        // Show the message if any
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Sets a repeat mode, displays a toast message, and saves the repeat mode
     *
     * @param repeatMode
     * @param msg
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Set the service's repeat mode
        if (audioService != null)
        {
            // The service gets the mode through its setter, the screen list through its field;
            // both are set even when they are the same playlist.
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat icon
        updateRepeatIcon(repeatMode);

        // Save the repeat state
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE, read back by getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the message if any
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Selects index on the screen playlist, takes the item at that index from the adapter and,
     * only when both the item and the service exist, hands the playlist over and sends a play
     * intent; without a service the new selection stays but nothing plays.
     */
    private void playTrack(int index)
    {
        // Select the track
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // Start the new track
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is cleared so the next updateSeekBar finds it null, looks the view up
            // again and shows the now-playing text.
            titleView = null;

            // Need to bind for completion events
            if (!serviceBound)
            {
                // When not yet bound, the play intent doubles as the bind intent so the connection
                // callback can update the controls; when already bound the seek bar is refreshed
                // at once.
                bindRequested = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        // Looked up lazily on first use; a layout without the view just skips the update.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String name)
    {
        // statusText is updated even when the view is missing, so saved state and the receivers'
        // no_track checks see the latest text.
        this.statusText = name;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(name);
        }
    }

    /**
     * Makes the playlist manager expand the playlist
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio358333_PlaylistManager.class);
        // A freshly built expander is installed as the manager's current playlist before the
        // request starts, with the key, source, modes and owner; the four resource array ids and
        // the file name go in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio358333/playlist_806925_731714_358333";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio358333_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358333_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358333_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358333_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358333_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress starts when the request is sent and stops on PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING.
        setRefreshProgress();
    }

    /**
     * Shows the playlist in the list, restores the scroll position and starts any requested
     * auto-play
     */
    private void refreshPlaylistView()
    {
        // See if we have a RecyclerView instance before doing anything
        if (recyclerView == null)
        {
            return;
        }

        // Make sure the playlist is set up
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this activity as click and context-menu listener;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio358333));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls to the row index savePlaybackState stored under listIndex, or 0 when none was
        // saved.
        if (prefs != null)
        {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // See if we were asked to auto-play a track
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; a service playing anything, or paused on this list, is left alone, yet the
            // request is consumed either way.
            if (autoPlayIndex >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Apply a custom accent color, or the theme's color if -1 is specified
     *
     * @param swatchColor The requested accent color or -1 to use the theme's color
     */
    private void applyThemeColors(int swatchColor)
    {
        // Apply custom theme color if needed
        if (swatchColor == -1)
        {
            // With -1, the accent becomes the primary text color of the toolbar theme; when that
            // theme attribute is missing, accentColor keeps its previous value.
            int iconTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (iconTheme != 0)
            {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconTheme));
                accentColor = swatchColor;
            }
        } else
        {
            accentColor = swatchColor;
        }
        // tintColor starts equal to the accent and, when the toolbar theme exists, becomes its
        // secondary text color derived from the accent.
        tintColor = accentColor;
        int iconTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (iconTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, iconTheme);

            // Get the color for the inactive indicators
            tintColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent; the shuffle
        // and repeat indicators take the inactive tint until updateShuffleIcon and
        // updateRepeatIcon recolor them by mode.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Builds a "Listening to" label from the title and tags of the item
     */
    private String buildTrackLabel(AudioItem item)
    {
        // For example, title "Song" with tags 1 and 3 set as "A" and "C" gives "Song (A, C)",
        // followed by a space and the URI when shareable. Without a title only the URI is used,
        // and the result is wrapped in listening_to, or is empty when there is nothing to describe.
        StringBuilder text = new StringBuilder();
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String generalTag1 = item.album;
                String generalTag2 = item.artist;
                String generalTag3 = item.year;
                boolean hasTag1 = (generalTag1 != null && generalTag1.length() > 0);
                boolean hasTag2 = (generalTag2 != null && generalTag2.length() > 0);
                boolean hasTag3 = (generalTag3 != null && generalTag3.length() > 0);
                // Tag 1 is album, tag 2 artist and tag 3 year; the present ones are joined with ",
                // " inside a single pair of parentheses.
                if (hasTag1 || hasTag2 || hasTag3)
                {
                    text.append(title).append(" (");
                    if (hasTag1)
                    {
                        text.append(generalTag1);
                        if (hasTag2) text.append(", ").append(generalTag2);
                        if (hasTag3) text.append(", ").append(generalTag3);
                    } else if (hasTag2)
                    {
                        text.append(generalTag2);
                        if (hasTag3) text.append(", ").append(generalTag3);
                    } else if (hasTag3)
                    {
                        text.append(generalTag3);
                    }
                    text.append(")");
                } else
                {
                    text.append(title);
                }

                // Append URL if needed
                if (item.isRemote())
                {
                    // Remote items also get their uri appended after a space.
                    if (text.length() > 0) text.append(" ");
                    text.append(item.uri);
                }
            } else if (item.uri != null && item.uri.length() > 0)
            {
                // No title, so use the URL
                text.append(item.uri);
            }
        }

        // Add the "Listening to" text
        return text.length() > 0 ? getString(R.string.listening_to, text.toString()) : "";
    }

    private void setRefreshProgress()
    {
        // If the menu item isn't created, set a flag so the progress is shown when it is
        if (refreshMenuItem != null)
        {
            // Expanding the item shows its action view, which serves as the refresh progress
            // indicator.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a menu built later does not
        // start the progress.
        progressPending = false;
    }

    private void updateSeekBar()
    {
        // Set the seek bar's progress from the audio service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The view is fetched on every call, which also restores the field that onStop clears.
        if (seekBar != null)
        {
            // Make sure we're playing the selected playlist
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the service's duration, so progress from the service and from
                    // user drags share its unit.
                    seekBar.setMax(audioService.getDuration());

                    // Only set the title if it wasn't already set in the state changed listener
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the track position
                    int thisTime = audioService.getPosition();
                    String currentTime = null;
                    if (thisTime != -1)
                    {
                        seekBar.setProgress(thisTime);
                        currentTime = TimeFormatter.format(thisTime);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // Display the total track time
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) totalTime = TimeFormatter.format(duration);
                    setTotalTime(totalTime);

                    // Start the seek bar updates if playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar sBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser)
                    {
                        // Only seek if the audio service plays the current playlist
                        if (fromUser && audioService != null)
                        {
                            // User drags always update the time label but seek only when the
                            // service plays this playlist.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String timeText = getTimeText(progress);
                            setCurrentTime(timeText);
                        }
                    }
                });

                // Make sure we're in the right state
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                // Current playlist is not playing
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // SEQUENTIAL is the default when nothing is stored; a stored name outside the enum
            // makes valueOf throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist
                    .ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Without preferences, use the mode of the playlist or of the service
        if (shuffleMode == null)
        {
            // These fallbacks run only when getPrefs returns null; then the screen list, the
            // service and finally SEQUENTIAL are tried in that order.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Without preferences, use the mode of the playlist or of the service
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    private boolean isPlayingCurrentPlaylist()
    {
        // Whether the lists match is decided by isSameAs, not object identity;
        // AudioServiceReceiver drops every broadcast while this is false.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService
            .getPlaylist()));
    }

    /**
     * Gets whether the cached file exists
     *
     * @param key
     * @return true if the file exists
     */
    private boolean isAudioItemDownloaded(String key)
    {
        // No cache service, or a null or empty key, counts as not downloaded.
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, apart from the activity-private
        // preferences that hold scroll and play state.
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState()
    {
        // Save the scroll position
        int topIndex = 0;
        // Without the layout manager nothing is saved, not even the play state.
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 when no row is fully visible.
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
            {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358333.PlaylistManager.action.SAVE",
                null, this, Audio358333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is set before startService; a null playlist is handed over as it is.
        Audio358333_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
