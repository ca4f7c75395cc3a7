/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives a bound AudioService by handing it the playlist
 * and sending it play, pause, stop, previous and next intents. Playback state comes back as local
 * broadcasts, which AudioServiceReceiver turns into seek bar, time and title updates.
 * PlaylistManagerReceiver swaps in the playlists that Audio357291_PlaylistManager loads, expands
 * or saves in the background. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local and the service playlist whenever they change. Services are bound and
 * receivers registered in onStart and released in onStop, so many handlers check audioService and
 * cacheService for null before using them.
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

public class Audio357291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent named "material" can
     * be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to StringResolver.resolve to name the source in the fallback listening_to share text,
     * used when a track yields no description of its own.
     */
    int sourceId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a set-as-sound action that is waiting
     * on a permission dialog or on the write-settings screen; -1 means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; the two are set together and reset
     * together to -1 when the action finishes or the user backs out.
     */
    private int pendingIndex = -1;

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved across
     * recreation, and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    /**
     * Bound player service, or null before the connection arrives and after onDestroy; each
     * playback path reaches the player through it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart only while null and are unregistered and
     * nulled in onStop, so each start registers each receiver once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Cache reconciliation task; onStop cancels it and clears the reference so a stopped screen
     * does not redraw rows.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals (action)) {
                "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals (action);
            }
        }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private CacheConnection cacheConnection;

    /**
     * Reacts to Audio357291_PlaylistManager broadcasts: a loaded or expanded playlist replaces the
     * local one, a failed load starts an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                // same starts true and turns false when no service is bound or when the service
                // holds a different non-null playlist; a service with no playlist at all counts as
                // same, so it is given the new list below.
                boolean same = true;
                if (audioService == null) {
                    same = false;
                } else {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSameAs(playlist)) {
                        same = false;
                    }
                }
                // Modes come from preferences (falling back to the current playlist) and are read
                // before the swap, so the loaded playlist carries the user's stored shuffle and
                // repeat settings rather than those it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new playlist is taken from the manager's static slot, not from the intent; a
                // null slot leaves the current playlist, list and service untouched.
                Playlist loaded = Audio357291_PlaylistManager.getLoadedPlaylist ();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the new list's current index onto the track the service reports as
                    // current and gives the list to the service, so the highlighted row follows
                    // what is actually playing.
                    restorePlaylistPosition(playlist);
                    refreshList();
                    
                    updateShuffleIcon (getShuffleMode ());
                    updateRepeatIcon (getRepeatMode ());
                    // Written back at once so the merged modes and position reach
                    // Audio357291_playlist.json; the EXPANDED branch below has no such call
                    // because expandPlaylist already asked the manager to save after expanding.
                    requestPlaylistSave ();

                    // same is false whenever audioService is null, so these calls never reach a
                    // null service.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar ();

                    // When this list is paused in the service, the blinking current-time display
                    // is stopped so the paused position stays steady.
                    if (audioService != null && isPlaylistPlaying () && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop ();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays in the background; its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist ();
            } else if ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is requested and no seek
                // bar update is made.
                boolean same = true;
                if (audioService == null) {
                    same = false;
                } else {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSameAs(playlist)) {
                        same = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode ();

                Playlist loaded = Audio357291_PlaylistManager.getLoadedPlaylist ();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistPosition (playlist);
                    refreshList();

                    updateShuffleIcon (getShuffleMode ());
                    updateRepeatIcon (getRepeatMode ());

                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh action view started by expandPlaylist whether or not a playlist
                // came back.
                stopActionProgress ();
            } else if ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
            } else if ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.ERROR".equals (action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not one of its constants.
                String status = intent.getStringExtra ("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf (status);
                    switch (playlistStatus) {
                    // Only an expansion error stops the progress indicator; load and save errors
                    // change nothing on screen.
                    case ERROR_EXPANDING:
                        stopActionProgress ();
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
     * Mirrors AudioService broadcasts into the title, seek bar, time labels and play controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback of another list never changes these controls.
            if (!isPlaylistPlaying ()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals (action)) {
                String stateString = intent.getStringExtra ("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra ("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateString);
                switch (state) {
                // A track is being prepared: the title is taken from the service, the pause button
                // is shown, and the seek bar and current time are reset to zero while the time
                // display blinks.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText ());
                    }
                    updatePlayControls (true);
                    // Starts the blink that toggles the current-time view on each tick and makes
                    // the view visible as the starting point of that toggle.
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start ();
                        currentTimeView.setVisibility (View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress (0);
                    }
                    setCurrentTime ("0:00");
                    break;
                // updateSeekBar reads duration and position from the service and schedules the
                // one-second progress updater while playing.
                case Playing:
                    updateSeekBar ();
                    updatePlayControls (true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start ();
                        currentTimeView.setVisibility (View.VISIBLE);
                    }
                    break;
                // updatePlayControls(false) brings back the play button; stopping the blink leaves
                // the time view in whatever visibility the last tick gave it.
                case Paused:
                    updatePlayControls (false);
                    if (blinkTimer != null) {
                        blinkTimer.stop ();
                    }
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before the reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById (R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress (0);
                    }
                    setCurrentTime ("0:00");
                    updatePlayControls (false);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start ();
                        currentTimeView.setVisibility (View.VISIBLE);
                    }
                    // A title showing anything other than no_track is blanked, so a stopped player
                    // shows either no_track or nothing; a null statusText leaves the title as it
                    // is.
                    if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
                        setTrackTitle ("");
                    }
                    break;
                default:
                    break;
                }
                // Every row is rebound after a state change so the adapter can redraw with the new
                // playback state; recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals (action)) {
                // The position extra defaults to 0 and is in the same units as getDuration, which
                // updateSeekBar uses as the seek bar maximum; the label is formatted from the same
                // value.
                if (seekBar != null) {
                    int pos = intent.getIntExtra ("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (pos);
                    setCurrentTime (TimeFormatter.format (pos));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                String musicText = intent.getStringExtra ("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text is shown as the no_track string.
                if (musicText == null || musicText.length () == 0) {
                    musicText = getString (R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
                            // status text came from somewhere other than the player service
                            musicText = "";
                        }
                    }
                }
                setTrackTitle (musicText);
            } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals (action)) {
            } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals (action)) {
                // An error message replaces the title; an error without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra ("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle (message);
                }
            }
        }
	}

    /**
     * Inflated with the track info dialog in onCreateDialog and reused by onPrepareDialog to fill
     * the fields and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved while the dialog is showing, restored
     * in onCreate, reapplied after the description is set, and reset to 0 for each newly fetched
     * track.
     */
    int scrollY;
    /**
     * Builds the share text for one item: the title, then whichever of album, artist and year
     * exist, in that order, comma-separated inside parentheses. For example title "Song", album
     * "A", no artist and year "1999" give "Song (A, 1999)", and with no album, artist or year the
     * title stands alone. A remote item gets a space and its uri appended. An untitled item falls
     * back to its uri, and a null item or one with neither title nor uri gives an empty string.
     */
    private String describeItem (AudioItem item) {
        String musicText = "";
        if (item != null) {
            boolean canDescribe = false;
            String title = item.title;
            if (title != null && title.length () > 0) {
                canDescribe = true;
            }
            if (canDescribe) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length () > 0);
                boolean hasArtist = (artist != null && artist.length () > 0);
                boolean hasYear = (year != null && year.length () > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so no empty "()" appears.
                if (hasAlbum || hasArtist || hasYear) {
                    musicText = title + " (";
                    // Each present part after the first is preceded by ", "; e.g. artist "B" and
                    // year "2001" without an album give "(B, 2001)".
                    if (hasAlbum) {
                        musicText += album;
                        if (hasArtist) {
                            musicText += ", " + artist;
                            if (hasYear) {
                                musicText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                musicText += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            musicText += artist;
                            if (hasYear) {
                                musicText += ", " + year;
                            }
                        } else if (hasYear) {
                            musicText += year;
                        }
                    }
                    musicText += ")";
                } else {
                    musicText = title;
                }
                // musicText already holds at least the non-empty title here, so the uri is always
                // separated from it by a space.
                if (item.isRemote ()) {
                    if (musicText.length () > 0) {
                        musicText += " ";
                    }
                    musicText += item.uri;
                }
            } else {
                // An untitled item shows its uri alone, whether or not it is remote.
                String url = item.uri;
                if (url != null && url.length () > 0) {
                    musicText = item.uri;
                }
            }
        } else {
            musicText = "";
        }
        // A non-empty description is wrapped in the listening_to format. An empty one stays empty.
        String toShare = musicText.length () > 0 ? getString(R.string.listening_to, musicText) : "";
        return toShare;
    }

    /**
     * Text for the track info dialog, filled by setTrackInfoFields and saved in
     * onSaveInstanceState so that a recreated dialog can be filled again from these fields.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched; saved across recreation so onCreate can tell that a fetch
     * was cut short, and cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error; a later info request for
     * the same uri skips the fetch and shows only the item's own title and description.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio357291_PlaylistManager must
     * expand; it chooses between loading or expanding in the background and building the playlist
     * inline, and controls whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the service and list are ready; onCreate sets it false,
     * and the service connection and refreshList clear it after use.
     */
    private boolean playFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Runs the set-as-sound action once WRITE_EXTERNAL_STORAGE is granted. If it is granted
     * already the action runs at once; otherwise the system is asked, after an explanation dialog
     * when the platform says one is due. The code and index are kept in the pending fields so
     * onRequestPermissionsResult can finish the action later.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        String permissionName = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, permissionName)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the pending field because the click arrives after this method
                            // has returned; the result comes back in onRequestPermissionsResult
                            // under this code.
                            ActivityCompat.requestPermissions (Audio357291.this, new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The negative button, and any other button, drops the waiting action.
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops the waiting action.
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation is due, so the system prompt is shown directly; its answer
                // arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions (Audio357291.this, new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1 to 3 are the REQUEST_PERMISSION_SET_ constants and map to the three
            // RingtoneManager types; any other code does nothing here but still clears the pending
            // state.
            switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * True only when the cache service is bound, cachePath is non-empty and the file the service
     * maps that path to exists; a null or empty path or an unbound service gives false without
     * touching the disk.
     */
    private static boolean isCachedFileOnDisk(Audio357291 activity, String cachePath) {
        boolean exists = false;
        if (activity.cacheService != null && cachePath != null && cachePath.length() > 0) {
            File cacheFile = new File(activity.cacheService.getFilePath(cachePath));
            exists = cacheFile.exists();
        }
        return exists;
    }
    
    /**
     * Reconciles the cache service's record for each playlist item with the cache and download
     * settings, the files on disk and what the player is doing, on a background thread;
     * onPostExecute redraws the rows when anything changed. Every step reads through the activity
     * field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio357291 activity;
        
        @Override
        protected Boolean doInBackground(Object... params) {
            // Turns true whenever a cache record is rewritten, which decides whether the rows are
            // redrawn afterwards.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item counts as playing only when the service holds
                    // this playlist; otherwise AudioItem.empty() is used as the current item for
                    // the comparisons below.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    
                    int nItems = activity.playlist.size();
                    // The loop also ends early once the task is cancelled, as onStop does.
                    for (int index = 0; index < nItems && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A pinned record keeps its flag only while caching is enabled and
                                // its file is still on disk; otherwise setItemFlag(false) is
                                // called and the pass counts as changed.
                                if (cacheItem.pinned) {
                                    boolean sameInfo = cacheEnabled;
                                    if (sameInfo) {
                                        if (!isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                            sameInfo = false;
                                        }
                                    }
                                    if (!sameInfo) {
                                        changed = true;
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean enabled = cacheEnabled;
                                    if (enabled) {
                                        if (!isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                            enabled = false;
                                        }
                                    }
                                    if (enabled) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                CacheItem.CacheState cs = cacheItem.state;
                                // A queued item is downloaded only when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (downloadEnabled && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !currentlyPlaying) {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The item now playing from this list is marked STREAMING or PLAYING
                            // while the service plays, depending on isStreaming, or PAUSED while
                            // paused; this runs whether or not the item is tracked by the cache,
                            // and a stopped service leaves it alone.
                            if (isPlaylistPlaying && currentlyPlaying) {
                                CacheItem.CacheState cs;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cs = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cs = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemState(itemUrl, cs);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cs = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemState(itemUrl, cs);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pinned and downloaded checks run, and no
                    // playback states are written.
                    int nItems = activity.playlist.size();
                    for (int index = 0; index < nItems && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    boolean sameState = cacheEnabled;
                                    if (sameState) {
                                        if (!isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                            sameState = false;
                                        }
                                    }
                                    if (!sameState) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean enabled = cacheEnabled;
                                    if (enabled) {
                                        if (!isCachedFileOnDisk(activity, cacheItem.fileName)) {
                                            enabled = false;
                                        }
                                    }
                                    if (enabled) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Asks the manager to load Audio357291_playlist.json, forwarding maxSignificantAge in
     * milliseconds as MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED outcome.
     */
    private void requestPlaylistLoad(long maxSignificantAge) {
        Intent loadIntent = new Intent ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.action.LOAD", null, this, Audio357291_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357291_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSignificantAge);
        startService (loadIntent);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu is not built or refresh is disabled;
     * startActionProgress defers through progressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before the refresh item existed, so onCreateOptionsMenu
     * starts it once the item is there; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; true only for an expandable playlist.
     */
    private boolean refreshEnabled;
    /**
     * True while the track info dialog is meant to be open; saved so a recreated activity knows to
     * fill it and passes a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after the service connects it may be the very object the service
     * plays, so index changes made here are seen by the service too.
     */
    private Playlist playlist;
	private static String getEventName() {
		return ("Audio".toLowerCase ()+"_event");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
    	return (getString (R.string.Audio357291_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
        return ("Audio");
	}

	@Override
	public String[] getParentClassNamesArray() {
	    // Parent class names come from the activity_000_classes string array resource.
	    return (getResources().getStringArray(R.array.activity_000_classes));
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isParentReachable () {
		// Reachability is decided by the shared parentChecker for the "material" parent.
		return (parentChecker.isReachable (this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}
	
	@Override
	protected void setContentView () {
		setContentView (R.layout.audio_main);
	}

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. On return,
        // granted access continues to the storage permission step with the kept code and index,
        // and refused access drops them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }


    /**
     * Handles the transport and mode buttons. Play always gives the service the local playlist and
     * starts it at the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service while it plays this list; otherwise they only move the local current
     * index and redraw the rows. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick (View target) {
        if (target != null) {
            int id = target.getId ();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent, so the service starts
                    // from this list and not from whatever it held before.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction (), null, this, audioService.getClass ());
                    int currentIndex;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    } else {
                        currentIndex = 0;
                    }
                    // The current index becomes TRACK_INDEX; with PLAYER_TYPE 0 the intent matches
                    // the one used to bind in onStart.
                    playIntent.putExtra ("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra ("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName ();
                    getActivityTitleForAnalytics ();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction (), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the move goes through the service so playback
                // follows; otherwise only the highlighted row moves.
                if (isPlaylistPlaying ()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass ()));
                } else {
                    if (playlist != null) {
                        playlist.previous ();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying ()) {
                    startService(new Intent(audioService.getNextAction (), null, this, audioService.getClass ()));
                } else {
                    if (playlist != null) {
                        // A MANUAL advance from the local list; shuffle and repeat handling belong
                        // to Playlist.advance.
                        playlist.advance (Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode ();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // alternates between the two.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode ();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        // Fetched before any receiver is registered, since onStart and onStop use it for
        // registering and unregistering.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle (R.string.Audio357291_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub; an inflated id of -1 (View.NO_ID) lets the
            // inflated layout keep the id it has in its own XML.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate () == null) {
                stub.setVisibility (View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayControls switches their visibility;
        // the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }
        ImageButton b = (ImageButton) findViewById (R.id.prev);
        if (b != null) {
            b.setOnClickListener (this);
        }
        b = (ImageButton) findViewById (R.id.next);
        if (b != null) {
            b.setOnClickListener (this);
        }
        b = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener (this);
        }
        b = (ImageButton) findViewById (R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener (this);
        }

        // Used without a null check, so the audio_main layout has to contain R.id.recycler; the
        // adapter is attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was cut short by recreation, which makes the load below pass
        // a max age of 0 instead of a day.
        boolean forceRepopulate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means the info fetch for it did not finish before the activity
            // was recreated.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                forceRepopulate = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service reconnects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle (statusText);
            }
            // These three flags restore the refresh item state, so a spinner that was running
            // before recreation can start again in onCreateOptionsMenu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent ();
        if (intent != null) {
            // Track index to start once the service and list are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra ("fromNotification", false);
        }

        playFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded in the background and any
        // other playlist is built inline from the four resource arrays. While a load is already
        // running, its broadcast supplies the playlist instead.
        if (!Audio357291_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357291_track_types, R.array.Audio357291_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                long maxSigAge;
                // A plain start accepts a saved playlist up to 86,400,000 ms (24 × 60 × 60 × 1000)
                // old; an open info dialog or an interrupted fetch passes 0.
                if (!showingTrackInfo && !forceRepopulate) {
                    maxSigAge = 24L*60L*60L*1000L;      // convert a day to millisecs
                } else {
                    maxSigAge = 0;
                }
                requestPlaylistLoad(maxSigAge);
            } else {
                // The inline build uses the same key as expandPlaylist, plus the track files,
                // titles, descriptions and types arrays, with modes from preferences and this
                // class's name as owner.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.key = "Audio357291/playlist_806925_731714_357291";
                exp = exp.withResources(this, R.array.Audio357291_track_files, R.array.Audio357291_track_titles, R.array.Audio357291_track_descriptions, R.array.Audio357291_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                String className = getClass ().getName ();
                exp.ownerClassName = className;
                playlist = exp.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio357291_track_types, R.array.Audio357291_track_files);
                refreshEnabled = playlistExpandable;
            }
            // An expansion still running from before recreation gets its refresh spinner back.
            if (Audio357291_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdManager.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay ();
        if (display != null) {
            // Rotation of the default display, recorded at creation.
            displayRotation = display.getRotation ();
        }

        // -1 derives the control colours from the toolbar theme instead of from a swatch.
        applyToolbarColor(-1);
    }
    
    /**
     * Id of the indeterminate progress dialog shown while a track's info is fetched;
     * DIALOG_TRACK_INFO (2) is the result dialog.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Builds the two managed dialogs; their content and the fetch itself are set up in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated once per created dialog and kept in trackInfoView, where onPrepareDialog
            // fills the fields.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing with OK or by cancelling clears showingTrackInfo, so saved state
                        // no longer marks the dialog as open.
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
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog (this);
            progress.setMessage(getString (R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener () {

                @Override
                public void onCancel (DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch, drops the pending item and
                    // removes the dialog so it is not restored.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel (true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog (id);
        }
        return dialog;
    }

    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);
		
        // With share visible the share item is always shown in the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem (R.id.share);
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }
        
        // The refresh item is kept only for an expandable playlist; progress requested before the
        // menu existed is started now that the item can be found.
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startActionProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu (inflater, menu, false));
	}

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad ();
        // The ad is reloaded into the same content layout used in onCreate.
        AdManager.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy () {
        // Cancels the running info fetch so it cannot act on a destroyed activity, and drops the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy ();
    }

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
		switch (item.getItemId ()) {
		// Saves the scroll position before the list is rebuilt by a fresh expansion, so
		// refreshList can scroll back to it.
		case R.id.refresh:
	        savePosition ();
            expandPlaylist ();
            getEventName ();
            getActivityTitleForAnalytics ();
            handled = true;
	        break;
		case R.id.goto_current_track:
            Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
            handled = true;
	        break;
		case R.id.share:
            String musicText = "";
            // The service's title is preferred, unless it is empty or the no_track placeholder. A
            // remote track's URL is appended after a space.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText ();
                boolean gotTitle = false;
                if (title != null && title.length () > 0) {
                    if (!title.equals (getString(R.string.no_track))) {
                        gotTitle = true;
                    }
                }
                if (gotTitle) {
                    musicText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem ();
                if (currentItem != null) {
                    if (currentItem.isRemote ()) {
                        if (musicText.length () > 0) {
                            musicText += " ";
                        }
                        musicText += currentItem.uri;
                    }
                }
            } else {
                // Without a track in the service, the local current item is described; a current
                // index of -1 leaves the text empty.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        musicText = describeItem(currentItem);
                    }
                }
            }
            String toShare;
            // Nothing to describe falls back to listening_to with the name resolved from sourceId.
            if (musicText.length () == 0) {
                musicText = getString (R.string.listening_to, StringResolver.resolve(this, sourceId));
            }
            toShare = musicText;
            // A plain text ACTION_SEND lets the user pick where the text goes.
            Intent intent = new Intent (Intent.ACTION_SEND);
            intent.setType ("text/plain");
            intent.putExtra (Intent.EXTRA_TEXT, toShare);
            startActivity (intent);

            handled = true;
			break;
		case R.id.stop:
            if (audioService != null) {
                // The stop menu item sends the same stop action as the stop button.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
    	    handled = true;
    	    break;
        case R.id.repeat_mode_off:
            // Repeat menu items act only when a playlist exists and pass no message, so no toast
            // is shown.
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
        case R.id.shuffle_mode_off:
            // Shuffle menu items pass no message, so no toast is shown.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
		}
        // Items handled here return true; anything else gets the superclass's answer.
        return (handled ? true : (super.onOptionsItemSelected (item) ? true : false));
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each optional section (artist, album, year, stream stats, description) has a
            // heading, a line view and a text view, all hidden together when the value is null or
            // empty and shown together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    text.setText(trackTitle != null && trackTitle.length () > 0 ? trackTitle : getString (R.string.track_has_no_title));
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length () == 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length () == 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length () == 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length () == 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length () == 0) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description text has been processed; scrollY is 0 for a freshly
                            // fetched track.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingItem;
            // Without an item there is nothing to fetch, so the progress dialog is removed on a
            // later pass through the handler.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } else {
                // Live streams get stream metadata from MetadataFetchTask; other items have their
                // tags read from the asset or from the remote file.
                if (item.type.isLive()) {
                    // A uri equal to lastBadHtml skips the network fetch and shows only the item's
                    // own title and description.
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener liveListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamStatus info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Remembers the failing uri so the next info request for it goes
                                // straight to the empty result.
                                lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask remoteTrackInfo = new MetadataFetchTask(liveListener);
                        trackInfoTask = remoteTrackInfo;
                        remoteTrackInfo.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags carry no stream status, so their artist, album and year are
                            // shown with the item's own title and description.
                            new TrackInfoDisplayListener(Audio357291.this, item).onTrackInfo(info);
                        }
                    };
                    // Assets are opened through the AssetManager and the file descriptor is handed
                    // to AssetInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prepended to the uri; e.g. folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is dropped and the dialog
                            // shows only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is fetched from its uri by RemoteInfoTask.
                        RemoteInfoTask remoteTrackInfo = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTrackInfo;
                        remoteTrackInfo.execute(item.uri);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode: shuffle_mode_off for
        // SEQUENTIAL and shuffle_mode_on for anything else.
        MenuItem item = menu.findItem (R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu ();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode ();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = subMenu.findItem (itemId);
                if (child != null) {
                    child.setChecked (true);
                }
            }
        }
        item = menu.findItem (R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu ();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode ();
                // Repeat starts at repeat_mode_off and switches for ONE_TRACK or ALL_TRACKS.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem child = subMenu.findItem (itemId);
                if (child != null) {
                    child.setChecked (true);
                }
            }
        }
        return (super.onPrepareOptionsMenu (menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. A grant runs setAsSound with the kept
        // index; a denial, or an empty result array from an interrupted request, does nothing.
        // Other codes go to the superclass. Either way the pending state is cleared afterwards.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // only set if user grants the permission
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // only set if user grants the permission
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // only set if user grants the permission
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart ();
        
        // Only an expandable playlist is refreshed on restart: EXPANDED status expands again,
        // SAVED reloads with a one-day maximum age, and any other status leaves the current list.
        if (playlistExpandable) {
            AdManager.refresh ();
            
            PlaylistStatus status = Audio357291_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxSigAge = 24L*60L*60L*1000L;      // convert a day to millisecs
                requestPlaylistLoad(maxSigAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

	@Override
	protected void onResume () {
		super.onResume ();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance ());
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // pendingItem is saved only while a fetch is running, so its presence tells onCreate that
        // a fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById (R.id.scrollview);
                if (scrollView != null) {
                    scrollY = scrollView.getScrollY ();
                    outState.putInt ("TrackInfoScrollY", scrollY);
                }
            }
        }

        outState.putString ("TrackInfoTitle", trackTitle);
        outState.putString ("TrackInfoAlbum", trackAlbum);
        outState.putString ("TrackInfoArtist", trackArtist);
        outState.putString ("TrackInfoYear", trackYear);
        outState.putString ("TrackInfoShoutcast", trackShoutcast);
        outState.putString ("TrackInfoDescription", trackDescription);

        outState.putBoolean ("StartProgressWhenActionReady", progressPending);
        outState.putBoolean ("NeedRefreshAction", refreshEnabled);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText", statusText);
    }

    @Override
    protected void onStart () {
        // Binds the player service, binds the cache service, registers the three local receivers
        // and brings the seek bar up to date.
        super.onStart ();

        playerType = PodcastPreferences.getPlayerType (this);
        
        // bindRequested blocks a second bind while the first connection is pending; playTrack sets
        // the same flags when it binds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the extra sent with the play intent in onClick.
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The five player actions handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver ();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver (audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver (ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The five manager actions handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver (playlistReceiver, filter);
            }
        }

        // Called once here; if the service is not connected yet, onServiceConnected calls it
        // again.
        updateSeekBar ();
    }

	@Override
	protected void onStop () {
		super.onStop ();

    	if (playlistExpandable) {
    	    if (!Audio357291_PlaylistManager.isSaving (this)) {
    	        requestPlaylistSave ();
    	    }
    	}

    	// Cancelling stops the loop at its next item, and onPostExecute then skips the redraw.
    	if (cacheSyncTask != null) {
    	    cacheSyncTask.cancel(true);
    	    cacheSyncTask = null;
    	}

        // The unbind happens whenever a bind was made, matching bindService in onStart
        // and playTrack.
        if (serviceBound || bindRequested) {
            unbindService (audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Each receiver is nulled after unregistering so the next onStart registers a fresh one.
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
    	// Cached views are dropped so setTrackTitle and updateSeekBar look them up again after a
    	// restart.
    	titleView = null;
    	seekBar = null;

		// Collapses the refresh action view and clears progressPending.
		stopActionProgress();
	}

    @Override
    protected void onToolbarSwatchReady (int bkColor, int fgColor) {
        // A background colour of -1 leaves the controls bar as it is; the foreground colour goes
        // on to applyToolbarColor, where -1 means using the toolbar theme.
        if (bkColor != -1) {
            toolbarColor = bkColor;
            LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.AudioActivity";
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    private void applyToolbarColor(int themeId) {
        // The argument is used as the active colour; -1 takes the primary text colour of the
        // toolbar theme instead, and if that theme attribute does not resolve, activeColor keeps
        // its previous value.
        if (themeId == -1) {
            int indirectId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (indirectId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, indirectId));
            }
        } else {
            activeColor = themeId;
        }

        // The inactive colour defaults to the active one and becomes the toolbar theme's secondary
        // text colour, derived with activeColor, when the theme resolves.
        inactiveColor = activeColor;
        int sourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (sourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, sourceId), activeColor);
        }

        ImageView icon = (ImageView) findViewById (R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById (R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById (R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById (R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
		icon = (ImageView) findViewById (R.id.prev);
		if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById (R.id.next);
		if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// recolour them for the current mode.
		icon = (ImageView) findViewById (R.id.indicator_shuffle);
		if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById (R.id.indicator_repeat);
		if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById (R.id.time_total);
		if (text != null) {
            text.setTextColor(activeColor);
		}
    }

    /**
     * Initial ARGB colours, used until applyToolbarColor runs.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * On connect, stores the service, updates the seek bar and either adopts the service's
     * playlist (when it is this list) or hands this list to an idle service, then plays a
     * requested track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar ();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop ();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist ();
                // An empty or missing service playlist counts as idle and receives this list; a
                // non-empty one that is a different list is left alone, so playback of that list
                // continues.
                boolean somethingPlaying = (serviceList != null && serviceList.size () != 0);
                if (somethingPlaying) {
                    if (playlist.isSameAs(serviceList)) {
                        // this service is playing our list
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart (false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.setPlaylist (serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                }
                // A track requested by the launch intent wins over playFirstTrack; both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Icons are refreshed from the stored modes once the service is available.
            updateShuffleIcon (getShuffleMode ());
            updateRepeatIcon (getRepeatMode ());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, points the cache service at "audio_cache.dat" and calls prefetch with
            // this activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio357291_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cacheService reference itself is kept after a disconnect.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * serviceBound is true only between connect and disconnect or unbind; bindRequested is true
     * from the bind call until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * SEQUENTIAL and any other mode show the shuffle drawable in the inactive colour; SHUFFLE only
     * switches to the active colour and keeps the current drawable.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Preferences are read first with SEQUENTIAL as the default, under the key "PLAYLIST_MODE", so
     * the fallbacks below run only if getPrefs returns null. valueOf throws for a stored name that
     * is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs ();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf (prefs.getString (SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name ()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode ();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (result);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle ();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist ();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    if (serviceList.isSameAs(playlist)) {
                        // service already has our playlist, don't reshuffle it
                        doShuffle = false;
                    }
                }
                // A different list held by the service is shuffled on its own.
                if (doShuffle) {
                    serviceList.shuffle ();
                }
            }
        }
        updateShuffleIcon (mode);

        SharedPreferences prefs = getPrefs ();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                // commit writes the mode before returning, so getShuffleMode sees it at once.
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit ();
            }
        }

        // The menu paths pass null, so only the button shows a toast.
        if (message != null && message.length () > 0) {
            showToast (message);
        }
    }

    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById (R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and any other mode show the plain repeat drawable in the inactive colour;
            // ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS keeps the plain
            // drawable in the active colour.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Preferences are read first with OFF as the default, so the fallbacks run only if getPrefs
     * returns null; valueOf throws for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs ();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf (prefs.getString (REPEAT_MODE, Playlist.RepeatMode.OFF.name ()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode ();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat is set through the service's own setter and then on the local
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode (mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon (mode);

        SharedPreferences prefs = getPrefs ();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit ();
            }
        }

        if (message != null && message.length () > 0) {
            showToast (message);
        }
    }

    private boolean canWriteSettings () {
        boolean enabled = true;
        // Before API 23 (M) writing system settings needs no runtime grant, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }
        return (enabled);
    }

    private boolean hasTelephony () {
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
        boolean hasTelephony = 
            (telephonyManager == null ||
             telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
        return (hasTelephony);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package under request 50; onActivityResult picks up the kept code and index when the user
     * returns.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData (Uri.parse ("package:com.mivorio.dev731714.app806925"));
                    startActivityForResult (intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item, and a
     * ringtone also needs telephony. The item, the playlist folder and the RingtoneManager type
     * are then sent to SetRingtoneService; each failed check shows its own toast instead.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                boolean hasTrack = playlist.isValidIndex(index);
                if (hasTrack) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // live streams can't be made system sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds go ahead on any device; only a ringtone
                        // requires telephony.
                        if (hasTelephony () || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra ("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (type)), Toast.LENGTH_LONG).show ();
        }
    }

    /**
     * Preference keys: the two mode keys live in the PREFS_NAME file, while listIndex and
     * currentTrack live in the activity's own preferences written by savePosition.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request codes shared by the permission requests, the pending fields and the cases 1 to 3 in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private final static int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private final static int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Toggled by the blink runnable on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Track index asked for by the launching intent; consumed and reset to -1 by the service
     * connection or refreshList.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Builds a playlist with the key, source, modes and owner class but without the resource
     * arrays, places it in the manager's static slot, then sends EXPAND with the four array ids
     * and a request to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357291_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.key = "Audio357291/playlist_806925_731714_357291";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        String className = getClass ().getName ();
        exp.ownerClassName = className;
        // This local shadows the field, so the displayed playlist stays in place until the
        // manager's broadcast replaces it.
        Playlist playlist = exp.build();
        Audio357291_PlaylistManager.setLoadedPlaylist (playlist);

        expanderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357291_track_files);
        expanderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357291_track_titles);
        expanderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357291_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357291_track_types);
        expanderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357291_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (expanderIntent);
        startActionProgress ();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressPending
     * records the request for onCreateOptionsMenu.
     */
    private void startActionProgress () {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopActionProgress () {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void showToast(String message) {
    	// One Toast is reused, so a new message replaces the text of the previous one instead of
    	// creating another toast.
    	if (message != null && message.length () > 0) {
    		if (toast == null) {
    			toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText (message);
    			toast.show ();
    		}
    	}
    }

    /**
     * Created with the activity on the main thread; posts dialog changes from showTrackInfo and
     * onPrepareDialog onto that thread.
     */
    private final Handler handler = new Handler ();
    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service plays; it stops when playback stops or onStop nulls seekBar. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable () {
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime ("0:00");
                }
                if (audioService != null && audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private Toast toast = null;
    private int displayRotation = -1;

    @Override
    protected void onPause () {
        super.onPause ();

        // Stores the first fully visible row and the playlist state each time the activity leaves
        // the foreground.
        savePosition ();

        retainingInstance = false;
    }    

    /**
     * Puts the current playlist into the manager's static slot before sending SAVE with the same
     * file name used for loading.
     */
    private void requestPlaylistSave () {
        Intent saveIntent = new Intent ("com.mivorio.dev731714.app806925.Audio357291.PlaylistManager.action.SAVE", null, this, Audio357291_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357291_playlist.json");
        Audio357291_PlaylistManager.setLoadedPlaylist (playlist);
        startService (saveIntent);
    }
    
    /**
     * Creates the adapter on the first call and later only swaps its playlist; then scrolls to the
     * row saved by savePosition and consumes any pending autoplay request. A null recyclerView
     * makes the whole call a no-op.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357291));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
            if (adapter != null) {
                adapter.setPlaylist (playlist);
            }
        }
        // getPreferences uses this activity's own preferences file, separate from the PREFS_NAME
        // file used for modes.
        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt (LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (index);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // list; either way the request is used up.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs (audioService.getPlaylist ());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                // Track 0 is played when the service is playing, or paused on a different list,
                // and the flag is cleared either way.
                boolean same = playlist.isSameAs (audioService.getPlaylist ());
                if (audioService.isPlaying() || (audioService.isPaused() && !same)) {
                    playTrack (0);
                }
                playFirstTrack = false;
            }
        }
    }

    @Override
    public final void onItemClick (int index) {
        // Negative indices from the adapter are ignored.
        if (index >= 0) {
            playTrack (index);
            getEventName ();
            getActivityTitleForAnalytics ();
        }
    }
    
    @Override
    public final void onCreateContextMenu (ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle (item.title);
                menu.add (CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony ()) {
                menu.add (CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add (CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add (CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add (CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }            
    }

    /**
     * Context menu group ids; 1 to 3 are equal to the permission request codes of the matching
     * sound actions.
     */
    final static int CONTEXT_TRACK_INFO = 6;
    final static int CONTEXT_RINGTONE = 1;
    final static int CONTEXT_NOTIFICATION_SOUND = 2;
    final static int CONTEXT_ALARM_SOUND = 3;
    final static int CONTEXT_SHARE = 4;
    /**
     * Group ids for cache and playback actions handled in onContextItemSelected.
     */
    final static int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    final static int CONTEXT_DOWNLOAD = 12;
    final static int CONTEXT_CANCEL_DOWNLOAD = 13;
    final static int CONTEXT_PLAY_TRACK = 14;
    final static int CONTEXT_RESUME_TRACK = 15;
    final static int CONTEXT_PAUSE_TRACK = 16;
    final static int CONTEXT_STOP_TRACK = 17;
    final static int CONTEXT_RESTART = 18;
    final static int CONTEXT_DELETE_FROM_CACHE = 19;
    
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the playlist index set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId ();
        if (index != -1) {
            int groupId = item.getGroupId ();
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch for pendingItem.
            if (groupId == CONTEXT_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        boolean live = trackItem.type.isLive();
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return (true);
            }
            Intent intent = null;
            switch (groupId) {
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the system screen is asked for first, and
                    // onActivityResult continues to the storage step; with it, the storage
                    // permission is checked at once.
                    if (canWriteSettings ()) {
                        requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings (REQUEST_PERMISSION_SET_RINGTONE, index);
                    }
                    return (true);
                }
                break;
            case CONTEXT_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings ()) {
                        requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings (REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
                    }
                    return (true);
                }
                break;
            case CONTEXT_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings ()) {
                        requestStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings (REQUEST_PERMISSION_SET_ALARM_SOUND, index);
                    }
                    return (true);
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    String toShare = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An item that describes to nothing falls back to listening_to with
                            // the name resolved from sourceId.
                            toShare = describeItem (audioItem);
                            if (toShare.length () == 0) {
                                toShare = getString (R.string.listening_to, StringResolver.resolve (this, sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return (true);
                    }
                }
                break;
            // Builds a PendingIntent that asks AudioService to play this index from this playlist
            // id, carrying a second PendingIntent that reloads the playlist JSON through the
            // manager, and gives them to the cache so the track plays once downloaded. Both use
            // fresh IdGenerator.next request codes, so neither replaces an earlier PendingIntent.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem enableItem = playlist.getItem(index);
                    if (enableItem != null && enableItem.isCacheable() && !enableItem.type.isLive()) {
                        int autoplayRequestId = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String itemTitle = enableItem.title;
                        Intent autoplay = new Intent ("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
                        autoplay.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                        autoplay.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            autoplay.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        autoplay.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio357291_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            autoplay.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoad = Audio357291_PlaylistManager.createLoadIntent(this, "Audio357291_playlist.json");
                        autoplay.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoad, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestId, autoplay, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(enableItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent ("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", enableItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService (cacheIntent);
                            }
                            getEventName ();
                            getActivityTitleForAnalytics ();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return (true);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(index);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLive()) {
                        // Plain download without autoplay, for cacheable non-live items only.
                        if (cacheService != null) {
                            cacheService.downloadItem (playItem.uri);
                        } else {
                            Intent cacheIntent = new Intent ("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", playItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService (cacheIntent);
                        }
                        return (true);
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        cacheService.cancelDownload (cancelItem.uri);
                        return (true);
                    }
                }
                break;
            case CONTEXT_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        // Deleting uses the bound service when present and a DELETE intent
                        // otherwise.
                        if (cacheService != null) {
                            cacheService.deleteItem (deleteItem.uri);
                        } else {
                            Intent cacheIntent = new Intent ("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", deleteItem.uri);
                            startService (cacheIntent);
                        }
                        return (true);
                    }
                }
                break;
            case CONTEXT_PLAY_TRACK:
            case CONTEXT_RESUME_TRACK:
                playTrack (index);
                getEventName ();
                getActivityTitleForAnalytics ();
                return (true);
            case CONTEXT_PAUSE_TRACK:
                // Pause and stop act only when the service holds this list and the index is valid;
                // the intent carries no index, so the service pauses or stops whatever it is on.
                if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isValidIndex (index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                    intent = new Intent(audioService.getPauseAction (), null, this, audioService.getClass ());
                    startService(intent);
                    return (true);
                }
                break;
            case CONTEXT_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isValidIndex (index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                    intent = new Intent(audioService.getStopAction (), null, this, audioService.getClass ());
                    startService(intent);
                    return (true);
                }
                break;
            // For the list the service is playing, restart seeks to 0 and resets the cached
            // progress; for any other list only the cached progress is reset. The rows are then
            // redrawn.
            case CONTEXT_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isValidIndex (index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart (false);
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged ();
                            return (true);
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected (item));
            }
            // A recognised action whose checks fail still reports the item as handled.
            return (true);
        }
        return (super.onContextItemSelected (item));
    }

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's playback state name and current index, in the activity's own preferences.
	 */
	private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name ());
                        int currentTrack = playlist.getCurrentIndex ();
                        editor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    editor.commit ();
                }
            }
        }
	}
    
    /**
     * The view is looked up lazily and cached; the text is dropped when the layout has no
     * time_current view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText (text);
        }
    }
    
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText (text);
        }
    }
    
    /**
     * Marks the index current and, when the adapter has an item there and the service is
     * connected, hands over the playlist and sends a play intent with TRACK_INDEX. Otherwise only
     * the local index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart (false);
            Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            startService(intent);
            
            // Clearing titleView makes the next updateSeekBar refetch the title from the service.
            titleView = null;
            // When the service is not bound yet, the same play intent is used for the bind. onStop
            // then unbinds it.
            if (!serviceBound) {
                bindRequested = true;
                bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar ();
            }
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder (this)
            .setMessage (message)
            .setPositiveButton (android.R.string.ok, listener)
            .setNegativeButton (android.R.string.cancel, listener)
            .setOnCancelListener (cancelListener)
            .create ()
            .show ();
    }
    
    private SharedPreferences getPrefs() {
        return (getSharedPreferences (PREFS_NAME, MODE_PRIVATE));
    }
    
    /**
     * Names a RingtoneManager type for toasts; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(resId);
        return result;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the layout has no title view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById (R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText (title);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the local one, whatever the playback
     * state.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()));
    }

    private void updatePlayControls (boolean isPlaying) {
        // The pause button shows only when playing and the service is on this list; otherwise the
        // play button shows, so exactly one of the two is visible.
        if (isPlaying && isPlaylistPlaying ()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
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
     * Looks up the seek bar afresh each call. It is enabled only while the service holds this
     * list; then the maximum becomes the track duration, position and total time are shown (-1
     * becomes "0:00"), the one-second updater starts while playing, and a user drag seeks the
     * service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying ()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack ();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view is not cached,
                    // as after onStop or playTrack.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText ());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime (TimeFormatter.format (currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime ("0:00");
                    }
                    currentTime = audioService.getDuration();
                    if (currentTime != -1) {
                        setTotalTime(TimeFormatter.format(currentTime));
                    } else {
                        setTotalTime ("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress,
                            boolean fromUser) {
                        // A user drag seeks only while this list is in the service, but the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying ()) {
                                audioService.seekTo (progress);
                            }
                            setCurrentTime (TimeFormatter.format (progress));
                        }
                    }
                });
                updatePlayControls (audioService.isPlaying ());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem loadItem, final StreamStatus info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(loadItem, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(loadItem.uri);
                }
            });
        }
    }
    
    /**
     * An info equal by reference to StreamStatus.empty(), or a null one, shows only the item's own
     * title and description. Otherwise the stream name goes under the title after a blank line.
     * For example, title "Live" and name "Morning" become "Live", an empty line, then "Morning".
     */
    private void setTrackInfoFields(AudioItem item, StreamStatus info) {
        // The emptiness test compares references, so only the exact object returned by
        // StreamStatus.empty() counts as empty here.
        if (info == null || info == StreamStatus.empty()) {
            trackTitle = item.title;
            trackAlbum = "";
            trackArtist = "";
            trackYear = "";
            trackShoutcast = "";
            trackDescription = item.description;
        } else {
            // The platform line separator is used both for the blank line after the title and
            // between the stats lines.
            String linefeed = System.getProperty("line.separator");
            // An empty song title leaves the item title on its own, with no blank line.
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + linefeed + linefeed + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackAlbum = "";
            trackArtist = "";
            trackYear = "";
            StringBuilder stats = new StringBuilder();
            // Five lines: online or offline status (online for any nonzero online), current
            // and unique listeners, peak, maximum, and bitrate.
            stats.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(linefeed);
            stats.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(linefeed);
            stats.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(linefeed);
            stats.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(linefeed);
            stats.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackShoutcast = stats.toString();
            trackDescription = item.description;
        }
    }

    /**
     * Aligns a playlist's current index with the service's current item and gives the playlist to
     * the service. When the service's list is neither equal to the local playlist nor isSameAs
     * saved2, it returns early and the service keeps its list. A service with no playlist simply
     * receives saved2.
     */
    private void restorePlaylistPosition (Playlist saved2) {
        if (audioService == null || saved2 == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState ();
            if (!servicePlaylist.isEqualTo ((Object) playlist)) {
                if (!servicePlaylist.isSameAs (saved2)) {
                    return;
                }
                int currentIndex;
                boolean synced;
                currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex != -1) {
                    AudioItem serviceTrack = servicePlaylist.getItem(currentIndex);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    // synced means the service list's own index points at the item the service
                    // reports as current; otherwise the item is searched in saved2, first as an
                    // item and then by uri.
                    synced = AudioItem.areSame(serviceTrack, currentTrack);
                } else {
                    synced = false;
                }
                if (!synced) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = saved2.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = saved2.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // A result of -1 or an index outside saved2 fails isValidIndex, so saved2 then keeps
                // the position it was loaded with.
                if (saved2.isValidIndex(currentIndex)) {
                    saved2.setCurrentIndex (currentIndex);
                }
            }
            // The service's playback state is copied onto the playlist, which savePosition later
            // stores.
            saved2.playbackState = audioService.getState();
        }
        audioService.setPlaylist(saved2);
        audioService.startIndex = 0;
    }

    /**
     * Each flag gates its context menu entry and the matching action in onContextItemSelected;
     * shareVisible separately controls the share item in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Each tick flips the current-time view between visible and invisible; it does nothing while
     * the view is not yet found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable () {
        @Override
        public void run () {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });
    
    
    /**
     * False for a null uri or for the uri stored in lastBadHtml; true otherwise.
     */
    private boolean differsFromLastBad(String url) {
        boolean differs = url != null;
        if (differs) {
            if (url.equals (lastBadHtml)) {
                differs = false;
            }
        }
        return (differs);
    }
}
