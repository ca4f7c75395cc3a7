/*
 * Runs a single audio-playlist screen that lists tracks, drives a separately running AudioService
 * through intents and a bound reference, and mirrors that service's state in a seek bar, time
 * labels, a title line and play/pause buttons. The playlist is either built at once from resource
 * arrays or, when the list is expandable, requested from Audio358327_PlaylistManager, whose
 * LOADED/EXPANDED broadcasts swap in the new list and hand it on to the service. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of it, so every service call here must cope with a null service between those points.
 * Shuffle and repeat choices persist in a private preferences file and are copied onto each new
 * playlist. Context-menu actions set ringtones through a settings-then-storage permission chain,
 * share track text, control the cache and show a metadata dialog that is fetched in the
 * background.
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
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's
 * item-click and context-menu listener, so rows and buttons both end up in playTrackAt, the
 * service intents or the mode setters below.
 */
public class Audio358327 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ////////////////////////////////////////////////////////////////////////////////
    /// Class Definitions

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the AudioService broadcasts that onStart registers through
         * LocalBroadcastManager, so it runs on the main thread and may touch views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any broadcast that arrives while the service is playing a different playlist, or is
            // unbound, is dropped before the action is even checked, so this screen never shows
            // the progress or title of someone else's list.
            if (!isPlayingThisPlaylist()){
                return;
            }
            // A state change redraws the controls according to the new PlaybackState; each case
            // repeats its null checks because the views are looked up lazily and onStop sets
            // seekBar and titleView back to null.
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)){
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name with no matching
                // constant and NullPointerException when the STATE extra is missing, so the sender
                // must always put a valid PlaybackState name in this extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state){
                    // Stopped returns the display to zero: progress 0, time "0:00", play button
                    // shown, and the pause blinker halted with the time label forced visible,
                    // because the blinker may have left it hidden mid-toggle.
                    case Stopped:{
                        if (seekBar == null){
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null){
                            if (currentTimeView != null){
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it holds real text; if it already shows
                        // the no-track placeholder it is left alone, so the placeholder survives
                        // repeated stop broadcasts.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Paused keeps the current position on screen and starts the blinker, which
                    // toggles the time label's visibility each tick to signal the pause.
                    case Paused:{
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                    }
                    break;
                    // Playing calls refreshSeekBar, which re-reads duration and position from the
                    // service and, while playing, schedules progressRunnable to poll the position
                    // every second.
                    case Playing:{
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null){
                            if (currentTimeView != null){
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                    // Preparing shows the service's now-playing text at once and the pause button,
                    // and resets the position to 0 because a new track starts at its beginning.
                    case Preparing:{
                        if (audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null){
                            if (currentTimeView != null){
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    default:
                        break;
                }
                // Every handled state change redraws the whole list so per-row indicators follow
                // the service; recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)){
                // The position extra uses the same units as the seek bar's max, which
                // refreshSeekBar sets from getDuration, so it can be applied directly and
                // formatted with TimeFormatter; with no seek bar the broadcast is ignored.
                if (seekBar != null){
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // A null or empty text falls back to the no-track string, so the title line is
                // never left blank by this broadcast alone.
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0){
                    text = Audio358327.this.getString(R.string.no_track);
                } else {
                    // Don't show now-playing text if we're not playing.
                    if (Audio358327.this.audioService != null && Audio358327.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio358327.this.statusText != null && !Audio358327.this.statusText.equals(getString(R.string.no_track))){
                        // While the service is stopped and the title already shows real text, new
                        // text blanks it instead; this matches the Stopped case, which also clears
                        // a non-placeholder title.
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)){
                // An error broadcast replaces the title with its message so the failure is visible
                // in the player bar; without a message the title stays as it was.
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null){
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Currently not doing anything here.
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)){
            }
            else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to Audio358327_PlaylistManager's broadcasts, which report the outcome of the
         * LOAD, EXPAND and SAVE intents sent by loadPlaylist, expandPlaylist and savePlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The "playing this playlist" test must be made before the playlist field is replaced,
            // since afterwards isSameAs would compare against the new object; a service with no
            // playlist counts as playing this one, so it receives the freshly loaded list.
            if ("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Remember the "playing this playlist" status.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Remember the playlist's modes.
                Playlist.RepeatMode repeatMode = Audio358327.this.getRepeatMode();
                // Both modes are read before the swap and written onto the new list, so loading
                // from file never overrides the user's shuffle and repeat choices; getRepeatMode
                // and getShuffleMode read the preferences file first.
                Playlist.ShuffleMode shuffleMode = Audio358327.this.getShuffleMode();
                // Swap in the new playlist.
                Playlist newPlaylist = Audio358327_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist is a static handoff; when it is null nothing is
                // swapped and the screen keeps its old list.
                if (newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the view refresh so the current index carried over
                    // from the service's list is already set when the adapter redraws and any
                    // pending autoplay runs.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back through savePlaylist, which also
                    // republishes it as the manager's current playlist.
                    savePlaylist();
                    // Only when the service was already on this list (or had none) is it handed
                    // the new object with startIndex 0; playback of another list is left
                    // untouched.
                    if (playingThisPlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the seek bar is rebuilt against the new list, and if the
                    // service is paused on it the blinker is restarted, since a fresh screen would
                    // otherwise show a steady time label for a paused track.
                    refreshSeekBar();
                    // Fix play-pause button if needed.
                    if (audioService != null){
                        if (isPlayingThisPlaylist()){
                            if (audioService.getState() == AudioService.PlaybackState.Paused){
                                if (blinker != null){
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // When no saved list could be loaded the screen falls back to expanding from the
                // resource arrays, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Remember the "playing this playlist" status.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Remember the playlist's modes.
                Playlist.RepeatMode repeatMode = Audio358327.this.getRepeatMode();
                // The EXPANDED branch mirrors the LOADED one but does not save, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = Audio358327.this.getShuffleMode();
                // Swap in the new playlist.
                Playlist newPlaylist = Audio358327_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null){
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped whether or not a playlist came back, so a failed
                // expansion does not leave it running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }
            else if ("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.ERROR".equals(action)){
                // The ERROR broadcast names a PlaylistStatus; only ERROR_EXPANDING needs a UI
                // reaction, ending the spinner started by expandPlaylist. As with the playback
                // state, valueOf throws for a name that is not a constant.
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (statusName != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status){
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files actually on
     * storage and with what the service is playing, off the main thread; it returns a Boolean
     * saying whether any record changed, and onPostExecute then redraws the list. doInBackground
     * reads everything through the activity field, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio358327 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set whenever a cache record is rewritten; it only decides whether the list is
            // redrawn afterwards.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null){
                // With caching disabled every fileExists test below is false, so pinned rows lose
                // their flag and unpinned DOWNLOADED rows fall back to NONE.
                boolean useStorage = NetworkUtils.isCacheEnabled();
                boolean useNetwork = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the per-row current-item tests below compare each row against that.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop re-checks isCancelled on each row, so cancel(true) from onStop
                    // stops the sweep part way rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i){
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null){
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A pinned row whose file is gone, or whose storage is disabled,
                                // loses its pin flag; a pinned row with a file needs no change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = useStorage && activity.cachedFileExists(cacheItem.key);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED row gets the flag if its file exists
                                    // and is reset to NONE if not; both outcomes count as a change
                                    // even if the record already matched.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = useStorage && activity.cachedFileExists(cacheItem.key);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        } else {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED row starts downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream; live streams
                                // never get queued downloads started here.
                                if (useNetwork && cacheState == CacheItem.CacheState.QUEUED){
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when the service is neither, the
                            // record is left as it was.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newCacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (newCacheState != null) {
                                    activity.audioCacheService.setItemState(key, newCacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; the continue
                    // statements skip rows that already match their files so they are not counted
                    // as changed.
                    AudioItem item;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i){
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    boolean fileExists = useStorage && activity.cachedFileExists(cacheItem.key);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    // Unpinned rows need checking only when marked DOWNLOADED; any
                                    // other state has no file to verify.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = useStorage && activity.cachedFileExists(cacheItem.key);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null){
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask type passes Objects; onPostExecute
            // casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled task leaves the views alone even if records changed, and an unchanged
            // sweep skips the redraw.
            Boolean b = (Boolean) o;
            if (!isCancelled() && b.booleanValue()){
                if (activity.recyclerView != null){
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets its uri appended after a space,
     * and the whole is wrapped in the listening_to string. An empty result tells callers to use
     * their own fallback text.
     */
    private String describeItem(AudioItem currentItem) {
        String trackDesc = "";
        if (currentItem != null){
            String pendingTitle = currentItem.title;
            if (pendingTitle != null && pendingTitle.length() > 0){
                String trackAlbum = currentItem.album;
                String trackArtist = currentItem.artist;
                String trackYear = currentItem.year;

                boolean albumPresent = trackAlbum != null && trackAlbum.length() > 0;
                boolean artistPresent = trackArtist != null && trackArtist.length() > 0;
                boolean yearPresent = trackYear != null && trackYear.length() > 0;

                // Parentheses appear only when at least one of album, artist or year is non-empty,
                // and the present parts keep that order separated by ", ".
                if (albumPresent || artistPresent || yearPresent){
                    String dialogTitle = pendingTitle + " (";
                    if (albumPresent){
                        dialogTitle += trackAlbum;
                        if (artistPresent){
                            dialogTitle += ", " + trackArtist;
                        }
                        if (yearPresent){
                            dialogTitle += ", " + trackYear;
                        }
                    }
                    else {
                        if (artistPresent){
                            dialogTitle += trackArtist;
                            if (yearPresent){
                                dialogTitle += ", " + trackYear;
                            }
                        }
                        else if (yearPresent){
                            dialogTitle += trackYear;
                        }
                    }
                    dialogTitle += ")";
                    pendingTitle = dialogTitle;
                }

                // Remote items append their uri so the recipient gets a playable link; local items
                // are described by their text alone.
                if (currentItem.isRemote()){
                    if (pendingTitle.length() > 0) {
                        pendingTitle += " ";
                    }
                    pendingTitle += currentItem.uri;
                }

                trackDesc = pendingTitle;
            }
            else {
                // An item without a title is described by its uri alone. An item with neither
                // gives an empty result.
                if (currentItem.uri != null && currentItem.uri.length() > 0){
                    trackDesc = currentItem.uri;
                }
            }
        }
        // An empty trackDesc gives an empty result, so callers fall back to the app name.
        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// member variables

    int defaultIconRes = -1;

    // Pending permission request and the track it applies to.
    private int pendingPermRequest = -1;
    /**
     * pendingPermRequest holds the ringtone kind being set (1 ringtone, 2 notification, 3 alarm)
     * and pendingPermCode the playlist position; -1 in either means nothing is pending, and every
     * outcome of the permission flow resets both to -1.
     */
    private int pendingPermCode = -1;
    // The player type from the podcast preferences.
    private PlayerType streamType = PlayerType.STREAM;

    // Non-user-modifiable flags and values
    private static boolean enabled = true;
    /**
     * Background colour for the player bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * The two tint colours start at a fixed value and are replaced by applyToolbarColors from
     * onCreate and again whenever the toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * With these initial values only the share entry is added to a row's context menu besides
     * track info; the ringtone, notification and alarm entries need their flag set to appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Time display fields.
    private boolean titleBlinkVisible = false;

    ////////////////////////////////////////////////////////////////////////////////
    /// Instance members

    // Handler and display rotation
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // The list items.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The playlist.
    private Playlist playlist;
    /**
     * True when the track list must be produced by Audio358327_PlaylistManager (load or expand)
     * instead of being built inline from resources; it decides whether onRestart reloads and
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are ready; cleared
     * as soon as it has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance;

    // Service and receivers.
    private AudioService audioService;
    /**
     * True once onServiceConnected has run.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until unbinding; it keeps onStart and playTrackAt from binding a
     * second time while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when AudioService is bound and brings the service and this screen into agreement
        // about which playlist is playing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; a binder of any other type makes this
            // cast throw.
            Audio358327.this.audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refresh the seek bar.
            refreshSeekBar();
            // Fix the play-pause button if needed.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused){
                if (blinker != null){
                    blinker.start();
                }
            }
            // An empty service gets this list; a service already on the same list keeps its own
            // object, which this screen and the adapter then adopt so both share one current index
            // and playback state. A service on a different list is left playing it.
            if (playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)){
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending autoplay is acted on here because the service reference now exists; both
                // flags are cleared so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0){
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Update indicator icons.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService; on every connect it is switched to "audio_cache.dat" and asked to
     * prefetch this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio358327.this.audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358327_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnection drops audioCacheInfo and the bound flag; audioCacheService itself is
            // kept.
            audioCacheInfo = null;
        }
    };

    private LocalBroadcastManager localBroadcastManager;

    // Cache manager
    private CacheConnection audioCacheInfo;

    // Playback progress view fields.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Each tick flips the time label's visibility to show a pause. Example: with titleBlinkVisible
     * false the first tick hides the label and sets the flag to true, and the next tick shows it
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null){
                if (titleBlinkVisible){
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Receivers are created in onStart and set back to null in onStop, so a null field means "not
     * registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache sync task cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so polling ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" on the label; the bar is given the -1 itself.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost is tied to seekBar, so clearing seekBar in onStop stops the chain
                    // at the next tick.
                    if (audioService.isPlaying()){
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Track info fields
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Last text given to setTrackTitle; the receiver compares it with the no-track string and it
     * is saved across recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog is open; it decides whether the dialog contents are
     * refilled in onPrepareDialog and whether its scroll position is saved.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; saved as "GettingTrackInfo" so an interrupted fetch
     * can be shown again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream that returned no stream status; isNewBadHtml uses it so that
     * stream is not queried again. volatile makes writes from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    ////////////////////////////////////////////////////////////////////////////////
    /// Implementation for MivorioActivity

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type strings reported to the base activity's analytics hooks.
        return getString(R.string.Audio358327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The base activity is told not to apply its custom window colour here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load fills the same content ad slot as onCreate.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Named private preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * getPreferences, which holds the scroll and playback position.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF. Since valueOf either returns a constant or
     * throws, mode stays null only when getPrefs returns null, and only then do the playlist,
     * service and OFF fallbacks apply.
     */
    private Playlist.RepeatMode getRepeatMode()    {
        SharedPreferences p = getPrefs();
        Playlist.RepeatMode mode = null;
        if (p != null){
            String s = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null){
            if (playlist != null){
                mode = playlist.repeatMode;
            }
            else if (audioService != null){
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL; the
     * fallbacks again apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        SharedPreferences p = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (p != null){
            String s = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null){
            if (playlist != null){
                mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability of a parent screen is decided by the shared static checker with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * First step of setting a ringtone on API 23 and above: the kind and position are stored, and
     * after confirmation the system screen for granting write-settings access is opened with
     * request code 50, which onActivityResult picks up.
     */
    private void requestSettingsPermission(int requestCode, int trackPosition) {
        pendingPermRequest = requestCode;
        pendingPermCode = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri targets this app's own entry in the system
                        // write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    // Cancel and any other button drop the pending request, so returning later
                    // does nothing.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermRequest = -1;
                pendingPermCode = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, access is checked again rather than trusting the
        // result code; without it the request is dropped, with it the storage-permission step
        // follows using the stored kind and position.
        if (requestCode == 50){
            if (!canWriteSettings()){
                pendingPermRequest = -1;
                pendingPermCode = -1;
            }
            else {
                if (pendingPermRequest != -1 && pendingPermCode != -1){
                    checkStoragePermissionAndSet(pendingPermRequest, pendingPermCode);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final step of setting a ringtone: it needs mounted external storage, a playlist, a valid
     * position, a non-live item and, for the phone ringtone type only, telephony. Each failure
     * shows a toast, and success hands the item, folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        // External storage is checked before anything else, so with no storage the other checks
        // are skipped and only the storage toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if (playlist != null){
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item == null){
                    Toast.makeText(Audio358327.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    // Live streams cannot become ringtones; ringtoneTypeName puts the kind in the
                    // message and throws for a type other than the three RingtoneManager
                    // constants.
                    if (item.type.isLive()){
                        Toast.makeText(Audio358327.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only the phone ringtone type needs telephony; notification and alarm
                        // sounds pass on any device.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE){
                            Toast.makeText(Audio358327.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio358327.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
            }
            else {
                Toast.makeText(Audio358327.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio358327.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step: kind 1, 2 or 3 is also used as the permission request code, so
     * onRequestPermissionsResult can tell which kind was granted. If storage permission is already
     * held, the matching RingtoneManager type is set straight away and the pending state is
     * cleared.
     */
    private void checkStoragePermissionAndSet(int type, int trackPosition) {
        pendingPermRequest = type;
        pendingPermCode = trackPosition;
        // The rationale dialog is shown only when the system reports the user already declined
        // once; otherwise the system request is made directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio358327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermRequest = -1;
                                pendingPermCode = -1;
                            }
                            break;
                            default: {
                                pendingPermRequest = -1;
                                pendingPermCode = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingPermCode = -1;
                    }
                });
            }
            else {
                // The request code is the kind itself (1 to 3); onRequestPermissionsResult
                // switches on the same values.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Kinds map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value does nothing but still clears the pending state.
            switch (type){
                case 1: startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermRequest = -1;
            pendingPermCode = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to load "Audio358327_playlist.json", passing a maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs){
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.action.LOAD", null, this, Audio358327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358327_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, save it afterwards
     * and report PLAYLIST_EXPANDED; the receiver stops the spinner started at the end of this
     * method.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358327_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358327/playlist_806925_731714_358327";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander carries this screen's key, modes and owner class but no resources, and is
        // published as the manager's current playlist before the intent is sent.
        Audio358327_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358327_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358327_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358327_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358327_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358327_playlist.json");
        // Saving after expansion is why the EXPANDED branch of the receiver does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves the list shown here: it is published as the manager's current playlist first, because
     * the SAVE intent names only the file.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.action.SAVE", null, this, Audio358327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358327_playlist.json");
        Audio358327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, carrying over the current track if the service plays the same list.
    private void syncPlaylist(Playlist newPlaylist){
        // Nothing happens without a service or a new list. When the service holds a list that
        // differs from the shown one and is not the same list as the new one, the method returns
        // without handing the new list over, so another list keeps playing.
        if (audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null){
                Playlist.checkState();
                // When the service's list equals the one shown here, the index search is skipped
                // and only the playback state is copied onto the new list.
                if (!servicePlaylist.isEqualTo(playlist)){
                    if (!servicePlaylist.isSameAs(newPlaylist)){
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // service's current item; otherwise that item is searched for in the new list,
                    // first as an item and then by uri. Example: the service plays the item at
                    // index 3, which sits at index 5 in the new list, so the new list's current
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null){
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1){
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 from the searches fails isValidIndex, so the new list keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the new list here, with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Missing service, null or empty keys all count as a missing file.
     */
    private boolean cachedFileExists(String key){
        // The file path comes from the cache service's mapping of the key.
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Attaches the playlist to the list view, creating the adapter once and later only swapping
     * its playlist, then scrolls to the row saved under "listIndex" and carries out any pending
     * autoplay.
     */
    private void refreshPlaylistView(){

        if (recyclerView == null){
            return;
        }

        if (recyclerView.getAdapter() == null){
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358327);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll index comes from the activity's own preferences, written by
        // savePlaybackState; with nothing saved it scrolls to row 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null){
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending autoplay starts only when the service is stopped, or paused on a different list;
        // it never interrupts active playback or a pause of this list. The request is cleared
        // either way, so it is tried only once.
        if (playlist != null && audioService != null){
            if (autoPlayTrack >= 0){
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()){
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused() && !samePlaylist){
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending){
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()){
                    playTrackAt(0);
                }
                else if (audioService.isPaused() && !samePlaylist){
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Rebuilds the seek bar from the service: enabled only while the service plays this list, with
     * max set to the duration, the position shown, and polling started if playing. The bar is
     * looked up again on each call because onStop sets seekBar to null.
     */
    private void refreshSeekBar(){
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar is enabled but held at 0 and its max is left as it
                // was.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled here only when titleView has not been looked up since
                    // playTrackAt or onStop cleared it, so a freshly started track gets its text.
                    if (titleView == null){
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starting the poll here, together with the Playing broadcast, can post
                    // progressRunnable more than once; every copy ends on its own once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh, so it always uses the
                // current service field.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from polling and broadcasts also
                        // fire this callback and must not be sent back to the service. A drag on
                        // another list's bar only moves the label.
                        if (fromUser) {
                            if (Audio358327.this.audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    Audio358327.this.audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
                // Update play-pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled whenever the service is missing or playing another list, so
                // it cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both time setters look the label up once and cache it; a missing label makes them do
     * nothing.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null){
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null){
            currentTimeView.setText(s);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio358327.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, shuffles where needed,
     * updates the indicator, stores the mode with commit (synchronous) and shows an optional
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null){
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        // The service's list gets the mode even when it is a different playlist.
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null){
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only if its order differs from the shown
                // list's, or there is no shown list. Example: both objects are the same list just
                // shuffled above, so hasSameOrder is true and they stay in one order.
                if (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Stored so getShuffleMode returns the new mode even before a playlist exists.
        SharedPreferences p = getPrefs();
        if (p != null){
            SharedPreferences.Editor e = p.edit();
            if (e != null){
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour; any other mode restores the plain shuffle
     * drawable with the dimmer toolbar accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null){
            // A null mode would throw here, since a switch on an enum dereferences it.
            switch (mode){
                case SHUFFLE:{
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL:
                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, on the shown list, on the indicator and in the
     * preferences, in that order, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null){
            audioService.setRepeatMode(mode);
        }
        if (playlist != null){
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences p = getPrefs();
        if (p != null){
            SharedPreferences.Editor e = p.edit();
            if (e != null){
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ALL_TRACKS the plain icon in the
     * accent colour, and ONE_TRACK the repeat-one icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null){
            switch (mode){
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this list, play in every other case, including while another list plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean samePlaylist = isPlayingThisPlaylist();
        if (playing && samePlaylist) {
            if (playButton == null){
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null){
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null){
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null){
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null){
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null){
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText before drawing it, so the receiver and onSaveInstanceState
     * see it even when the title view is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null){
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null){
            titleView.setText(s);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings(){
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only with a bound service, a shown list and isSameAs between them; most
     * service-dependent UI updates go through this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the first fully visible row (0 if none) under "listIndex", and the shown list's
     * playback state and current index, in the activity's own preferences; refreshPlaylistView
     * reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null){
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Hands this playlist to the service and starts playback of the given track.
    private void playTrackAt(int trackIndex) {
        // The item comes from the adapter, so with no adapter, or an index it rejects, nothing is
        // sent to the service; the shown list's current index is updated first in every case.
        // recyclerView must already be set.
        AudioItem item = null;
        if (playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null){
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play intent carries the track index, and startService delivers it even while the
            // bind is still pending.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio358327.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next refreshSeekBar look the view up again and refill
            // it with the new now-playing text.
            titleView = null;
            // An unbound screen binds with the same intent so the connection callback refreshes
            // the controls; a bound one refreshes them directly.
            if (!serviceBound){
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        String eventName = analyticsEventName();
        String eventValue = getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony(){
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item ID is the row position and its group ID the action, which
        // onContextItemSelected decodes; invalid positions get no entries.
        if (playlist == null) return;
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry appears only for rows with an item.
                menu.add(AUDIO_PROPERTIES_MENU_ID, position, Menu.NONE, (int) R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone ringtone entry also needs telephony, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ID, position, Menu.NONE, (int) R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled){
                menu.add(NOTIFICATION_MENU_ID, position, Menu.NONE, (int) R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled){
                menu.add(ALARM_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, Menu.NONE, (int) R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One checker shared by all instances.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    ////////////////////////////////////////////////////////////////////////////////
    /// Activity lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores dialog and title state, reads the autoplay extra and then
        // either builds the playlist at once or asks the manager for it; the receivers and service
        // bindings are set up later in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358327_activity_title);

        // The controls are inflated from a stub; with NO_ID as inflated ID the inflated root keeps
        // the ID from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null){
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport and mode button is routed to onClick.
        if (playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null){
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

        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null){
            shuffleImage.setOnClickListener(this);
        }

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null){
            repeatImage.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since several methods use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoVisible = false;
        // Was the track info dialog showing when we were stopped?
        if (savedInstanceState != null){
            // An open track info dialog, or a metadata request interrupted by recreation, both
            // mark the dialog as visible; that also sets the load age below to 0.
            trackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoVisible;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Was there a metadata request in progress?
            AudioItem oldItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (oldItem != null) {
                pendingItem = oldItem;
                trackInfoVisible = true;
            }
            // Restore the track info dialog's contents.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore.
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again straight away, before the service connects.
            if (statusText != null){
                setTrackTitle(statusText);
            }
            // The spinner request and refresh flag are restored so the menu built later shows the
            // same state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null){
            // -1 means no autoplay; a track given here is started in refreshPlaylistView or on
            // service connect.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is always cleared here, so only the "AutoPlayTrack" extra can trigger
        // autoplay.
        autoPlayPending = false;
        // While the manager is not busy, the list is either built directly from resources (not
        // expandable) or requested from file; while it is loading, this screen waits for the
        // broadcast.
        if (!Audio358327_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358327_track_types, R.array.Audio358327_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358327/playlist_806925_731714_358327";
                expander = expander.withResources(this, R.array.Audio358327_track_files, R.array.Audio358327_track_titles, R.array.Audio358327_track_descriptions, R.array.Audio358327_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
            else {
                // Expandable lists get a refresh menu item and are loaded from the saved JSON.
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed when the track info
                // dialog was open or being fetched.
                loadPlaylist(!trackInfoVisible && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
        }
        else {
            // Mid-load on a fresh start the expandable and refresh flags are recomputed, since no
            // saved state exists to restore them from.
            if (savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio358327_track_types, R.array.Audio358327_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the spinner is started or, before the menu exists,
            // deferred through progressWhenReady.
            if (Audio358327_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        if (display != null){
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The parameter shadows the field, so "this." marks the stored value. With -1 the accent is
     * the toolbar theme's primary text colour when that theme resolves, otherwise it keeps its
     * previous value; toolbarAccentColor is the theme's secondary text colour derived from it.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1){
            int theme_color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme_color != 0){
                // The chained assignment updates both the field and the parameter.
                this.accentColor = accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme_color));
            }
        }
        else {
            this.accentColor = accentColor;
        }

        // toolbarAccentColor starts equal to the accent and is replaced only when the toolbar
        // theme resolves.
        toolbarAccentColor = this.accentColor;
        int theme_color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme_color != 0){
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme_color), this.accentColor);
        }

        // The accent colours the transport buttons and text; the dimmer toolbar accent is used
        // only for the shuffle and repeat indicators, matching their unselected look.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null){
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null){
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null){
            titleText.setTextColor(this.accentColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null){
            currentText.setTextColor(this.accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null){
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null){
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null){
            shuffleImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null){
            repeatImage.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null){
            totalText.setTextColor(this.accentColor);
        }
    }

    /**
     * Builds the two managed dialogs; contents are filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id){
            case SHOW_TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear showingTrackInfo so the dialog is not rebuilt
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

            // Cancelling the progress dialog cancels the fetch and forgets pendingItem;
            // removeDialog makes the next showDialog create it afresh.
            case SHOW_PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling with no task running changes nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            // Remove the pending item only when we cancel.
                            pendingItem = null;
                            // Allow a new metadata-request dialog.
                            removeDialog(SHOW_PROGRESS_DIALOG);
                        }
                    }
                });
                d = progressDialog;
            }
            break;

            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    // Fills the track info fields from a live stream's metadata.
    private void setStreamInfo(AudioItem item, StreamStatus newTrackInfo) {
        // Fills the dialog fields for a live stream: the song title is added below the item title,
        // and the shoutcast text lists online state, listeners, peak, maximum and bitrate. Artist,
        // album and year are cleared because streams carry none.
        String shoutcast;
        // An empty status is recognised by identity with StreamStatus.empty().
        if (newTrackInfo != null && newTrackInfo != StreamStatus.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            trackInfoTitle = newTrackInfo.getSongTitle().length() > 0 ? item.title + sep + sep + newTrackInfo.getSongTitle() : item.title;
            shoutcast =
                    getString(newTrackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, newTrackInfo.currentListeners, newTrackInfo.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, newTrackInfo.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, newTrackInfo.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, newTrackInfo.bitrate);
        } else {
            // Without stream status only the title and description are shown.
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
     * Called from fetch callbacks; the task and pending item are cleared at once and the dialog
     * work is posted to the handler, whose looper is that of the thread that created the activity.
     */
    void showStreamInfo(final AudioItem item, final StreamStatus newTrackInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Allow the next metadata-request dialog.
                    removeDialog(SHOW_PROGRESS_DIALOG);
                    setStreamInfo(item, newTrackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    // A stream that returned no status is recorded, so the next request for it
                    // skips the fetch and shows the dialog without stream details.
                    if ((newTrackInfo == null || newTrackInfo == StreamStatus.empty())
                            && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Preparing the progress dialog starts the fetch for pendingItem: live streams are queried for
     * stream status unless recorded as failed, assets are read through AssetInfoTask and other
     * items through RemoteInfoTask. Each path ends by opening the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id){
            case SHOW_PROGRESS_DIALOG: {
                // The item is copied into a final local so callbacks keep it after pendingItem is
                // cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener streamCallback = new MetadataFetchTask.ResultListener() {
                                // An error does nothing here; the progress dialog stays until the
                                // user cancels it.
                                @Override
                                public void onError(String message, int code) {
                                }

                                @Override
                                public void onResult(StreamStatus newTrackInfo) {
                                    showStreamInfo(item, newTrackInfo);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(streamCallback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showStreamInfo(item, StreamStatus.empty());
                        }
                    } else {
                        // Track info for files shows title, artist, album, year and description,
                        // with no stream section.
                        pendingItem = item;
                        final TrackInfoListener infoCallback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo newTrackInfo) {
                                // Allow the next metadata-request dialog.
                                Audio358327.this.removeDialog(SHOW_PROGRESS_DIALOG);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                // Null artist, album or year becomes "", so onPrepareDialog hides
                                // those sections.
                                if (newTrackInfo != null) {
                                    trackInfoArtist = newTrackInfo.artist;
                                    trackInfoAlbum = newTrackInfo.album;
                                    trackInfoYear = newTrackInfo.year;
                                    if (trackInfoArtist == null) {
                                        trackInfoArtist = "";
                                    }
                                    if (trackInfoAlbum == null) {
                                        trackInfoAlbum = "";
                                    }
                                    if (trackInfoYear == null) {
                                        trackInfoYear = "";
                                    }
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoDescription = item.description;
                                metadataTask = null;
                                pendingItem = null;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(SHOW_TRACK_INFO_DIALOG);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            metadataTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String audioFolderName = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String fullAssetName = audioFolderName != null && !"".equals(audioFolderName) ? audioFolderName + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the callback is still posted
                                // with null, so the dialog opens with title and description only.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            infoCallback.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are fetched by uri.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is removed
                    // again; posting defers the removal until the dialog has been shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Allow the next metadata-request dialog.
                                removeDialog(SHOW_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

            }
            break;
            case SHOW_TRACK_INFO_DIALOG: {
                // Fields are drawn only while the dialog is meant to be open; each section's
                // heading, line and text are shown together when the field is non-empty and hidden
                // together when it is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            v.setText(trackInfoTitle);
                        } else {
                            v.setText(R.string.track_has_no_title);
                        }
                    }
                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descView != null) {
                            descView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // Then, restore the scrolled position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description text; scrolling earlier would clamp to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * True for any non-null uri other than the last failed stream; null is never treated as new.
     */
    private boolean isNewBadHtml(String url){
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The same listener serves OK and Cancel, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler){
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) handler).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from checkStoragePermissionAndSet; a grant sets
     * the stored position's sound, a denial does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int permRequest, String[] permissions, int[] grantResults) {
        switch (permRequest){
            case 1:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermCode, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermCode, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermCode, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:{
                super.onRequestPermissionsResult(permRequest, permissions, grantResults);
            }
        }
        // The pending state is cleared after every result, whether granted, denied or unrelated.
        pendingPermRequest = -1;
        pendingPermCode = -1;
    }

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * Reads the player type, binds both services and registers the three receivers, then draws the
     * seek bar from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type from the podcast preferences.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService, so a second onStart before the
            // connection arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, Audio358327.this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive message events from the service.
        if (audioServiceReceiver == null){
            // Null receiver fields mean "not registered"; onStop sets them back so each start
            // registers once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The receiver has just been created, so registration always happens.
            if (audioServiceReceiver != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null){
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null){
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the seek bar from any existing service reference; the full refresh follows in
        // onServiceConnected.
        refreshSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On returning to the screen, an expandable list is refreshed according to the manager's saved
     * status: EXPANDED leads to another expansion, SAVED to a load with a one-day age (86,400,000
     * ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable){
            AdManager.refresh();
            PlaylistStatus status = Audio358327_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Saves the scroll row and playback position every time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sweep, unbinds
     * both services, unregisters the receivers and resets the view state that onStart and
     * refreshSeekBar rebuild.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable){
            if (!Audio358327_PlaylistManager.isSaving(this)){
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound whether the bind finished or is still pending; both flags are
        // reset so onStart binds again.
        if (serviceBound || serviceBinding){
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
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

        // The blinker is stopped and the time label left visible, so a paused track does not
        // resume with a hidden label.
        if (blinker != null){
            blinker.stop();
        }
        if (currentTimeView != null){
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared view references make setTrackTitle and refreshSeekBar look them up again after
        // restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from showing dialogs on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A vibrant colour of -1 means none was found, and the player bar keeps its background; the
     * title colour is always passed on, and -1 makes applyToolbarColors derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor){
        if (vibrantColor != -1){
            toolbarColor = vibrantColor;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null){
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);

        // The keys match those read in onCreate; the pending item is written only while a fetch is
        // running.
        if (pendingItem != null){
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is open; otherwise the
        // last stored value is saved.
        if (showingTrackInfo){
            if (trackInfoView != null){
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null){
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ////////////////////////////////////////////////////////////////////////////////
    /// Action bar menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu: share is pinned to the action bar when enabled, and refresh
        // is kept only for expandable lists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Don't let share pop up in the overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, a spinner requested earlier through progressWhenReady is
        // started.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Before the menu exists the request is only remembered; onCreateOptionsMenu starts it once
     * refreshItem is set.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no item to collapse.
     */
    private void stopRefreshAnimation(){
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null){
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null){
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null){
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null){
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null){
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode){
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null){
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cases that set handled return true here; the shuffle entries and repeat entries
        // without a playlist fall through to the superclass after acting.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio358327.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // Refresh rebuilds the list from resources, saving the scroll position first so the
            // new list opens at the same row.
            case R.id.refresh: {
                // Save the playback state so the playlist will scroll to the same place it was showing.
                savePlaybackState();
                expandPlaylist();
                String eventName = analyticsEventName();
                String eventValue = getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Stop is sent as an intent to the service class, so it also reaches a service started
            // by another screen.
            case R.id.stop: {
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Sharing uses the service's now-playing text and, for remote items, its uri; with no
            // service track it describes the shown list's current item; when both give nothing, it
            // falls back to the listening_to text with the resolved defaultIconRes string.
            case R.id.share: {
                String msg = "";
                // The no-track placeholder is not shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    String broadcastTitle = audioService.getNowPlayingText();
                    if (broadcastTitle != null && broadcastTitle.length() > 0 && !broadcastTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, broadcastTitle);
                    }
                    // Try to get the streaming URL.
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is added even when no title text was found, giving a message of the
                    // uri alone.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else {
                    // The shown list's current item is described only when its current index is
                    // not -1.
                    int selectedTrack = -1;
                    if (playlist != null && playlist.getCurrentIndex() != selectedTrack){
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = describeItem(currentItem);
                    }
                }
                if (msg.length() == 0){
                    msg = getString(R.string.listening_to, StringResolver.resolve(this, defaultIconRes));
                }
                // Sent as plain text to any app that accepts ACTION_SEND.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                handled = true;
            }
            break;
        }
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Decodes context-menu picks: the item ID is the row position and the group ID the action.
     * Matched actions whose conditions fail still return true at the end; unknown groups and ID -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem = null;

        int position = item.getItemId();
        // An item ID of -1 is left to the superclass.
        if (position != -1) {
            // Track info shows the progress dialog, whose onPrepareDialog starts the metadata
            // fetch for pendingItem.
            int menuGroup = item.getGroupId();
            if (menuGroup == AUDIO_PROPERTIES_MENU_ID) {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        // pendingItem must be set before showDialog, since onPrepareDialog reads
                        // it.
                        showDialog(SHOW_PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (menuGroup){
                // Ringtone, notification and alarm each need write-settings access first and then
                // storage permission; kinds 1, 2 and 3 are carried through both steps.
                case RINGTONE_MENU_ID: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                        return true;
                    }
                }
                break;
                case NOTIFICATION_MENU_ID: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                        return true;
                    }
                }
                break;
                case ALARM_MENU_ID: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                        return true;
                    }
                }
                break;
                // Shares describeItem's text for the chosen row, falling back to the listening_to
                // text; missing items and playlists show an error toast instead.
                case SHARE_MENU_ID: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0){
                                    msg = getString(R.string.listening_to, StringResolver.resolve(this, defaultIconRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio358327.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio358327.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                break;

                // Download-and-play applies to cacheable, non-live items: a play intent for this
                // row and playlist is wrapped in a PendingIntent and given to the cache service to
                // fire after the download.
                case 11: { // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // The two PendingIntents get separate request codes from IdGenerator,
                            // so they stay distinct.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            // The play intent names this playlist's id and manager prefix and
                            // carries a PendingIntent that reloads the saved JSON, so the service
                            // can get the list back when it runs later.
                            Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, Audio358327.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                            if (playlist != null){
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358327_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()){
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio358327_PlaylistManager.createLoadIntent(Audio358327.this, "Audio358327_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio358327.this, IdGenerator.next(), loadIntent, 0));
                            // Flag 0 means a PendingIntent with the same request code and matching
                            // intent is reused, which is why each one takes a fresh IdGenerator
                            // code.
                            PendingIntent pendingIntent = PendingIntent.getService(Audio358327.this, requestCode, playIntent, 0);
                            if (pendingIntent != null){
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with autoplay and the pending play intent starts the
                                // service.
                                if (audioCacheService != null){
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                String analyticsAction = analyticsEventName();
                                String analyticsLabel = getActivityTitleForAnalytics();
                                return true;
                            }
                            // Without a PendingIntent nothing is downloaded and an error toast is
                            // shown.
                            Toast.makeText(Audio358327.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

                // Plain download, through the bound cache service or a DOWNLOAD intent with
                // autoplay off; live or non-cacheable rows fall through.
                case 12: { // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null){
                                audioCacheService.downloadItem(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;

                // Cancelling a download needs the bound cache service; no intent fallback is used.
                case 13: { // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

                // Both codes start the row through playTrackAt.
                case 14:
                case 15: { // Play
                    playTrackAt(position);
                    String eventName = analyticsEventName();
                    String eventValue = getActivityTitleForAnalytics();
                    return true;
                }

                // Pause and stop act only on the row that is the service's current track of this
                // same list; other rows fall through.
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                }
                break;

                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                }
                break;

                // Reset sets the saved cache progress of the row's uri to 0 and, when the row is
                // the current track, also seeks the service to 0; the list is redrawn so the row
                // shows its reset position.
                case 18: { // Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null){
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else {
                            // For a row that is not playing, only the cache record can be reset,
                            // so nothing happens without the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                reset = true;
                            }
                        }
                        if (reset){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Deleting a downloaded file goes through the bound cache service or a DELETE
                // intent.
                case 19: { // Delete downloaded file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null){
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Context-menu group IDs written by onCreateContextMenu and read by onContextItemSelected;
     * they share nothing with the dialog IDs below.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int AUDIO_PROPERTIES_MENU_ID = 6;

    /**
     * Dialog IDs passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int SHOW_PROGRESS_DIALOG = 3;
    private static final int SHOW_TRACK_INFO_DIALOG = 2;

    ////////////////////////////////////////////////////////////////////////////////
    /// onClickListener methods

    @Override
    public void onClick(View view) {
        // Routes the transport and mode buttons wired in onCreate.
        if (view != null){
            int viewId = view.getId();
            // Play hands this list to the service and starts its current index, 0 with no list; it
            // needs a bound service.
            if (viewId == R.id.play){
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio358327.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause){
                // Pause is sent to the service whatever list it is playing.
                if (audioService != null){
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev){
                // Previous and next go through the service while it plays this list; otherwise
                // they only move the shown list's cursor and redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next){
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle){
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the
                // result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat){
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode){
                    case OFF:{
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK:{
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS:{
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }
}
