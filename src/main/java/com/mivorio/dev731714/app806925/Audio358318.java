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

public class Audio358318 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DEBUG = true;
    /**
     * Static, so shared by every instance; isParentReachable asks it with the "material" key
     * whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only from onToolbarSwatchReady when it receives a main color other than -1, then painted
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found;
     * onSaveInstanceState stores it under "StatusText", onCreate restores it, and
     * AudioServiceReceiver compares it with the no_track string before clearing or ignoring
     * titles.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy;
     * onServiceDisconnected clears just serviceBound, so a non-null value alone does not show the
     * binding is live, which is why playTrack checks serviceBound before binding again.
     */
    private AudioService audioService;
    /**
     * This and the ringtone and playlist receiver fields below are non-null only while registered:
     * onStart registers one only when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives; download, download-only and delete actions fall
     * back to sending an explicit intent to AudioCacheService when it is null, while
     * cancel-download and CacheSyncTask do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; the isCancelled checks inside the task's loops then end a
     * running pass early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved only while the dialog shows, reset
     * to 0 for each fresh result in showTrackInfo, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six texts back dialog 2: fillTrackInfo writes them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides every section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info fetch is in progress; saved as the "GettingTrackInfo" parcelable so a
     * recreated activity knows a fetch was running, and read by onPrepareDialog for dialog 3.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask activeTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error; hasNewTrackHtml compares
     * against it so that stream gets the empty status at once instead of another fetch. It is kept
     * across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable finds the resource tracks expandable; it decides whether
     * onRestart reloads or re-expands and whether onStop saves through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once playlist and service are both ready
     * (refreshPlaylistAdapter also requires the service to be stopped, or paused on another list);
     * onServiceConnected and refreshPlaylistAdapter clear it after acting, and onCreate starts it
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null before the menu exists or when refresh is not
     * offered; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation should run; when startRefreshAnimation finds no menu item
     * it sets this so onCreateOptionsMenu can start the animation once the item exists. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onCreate reads it back when choosing the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter; replaced when the playlist manager announces a loaded or
     * expanded list, and replaced by the service's own instance in onServiceConnected when
     * isSameAs matches.
     */
    private Playlist playlist;
    private CacheConnection cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StringResolver.resolve to produce the fallback text of a share message when no
     * track label can be built; starts at -1.
     */
    int appIconRes = -1;
    /**
     * Sound the user asked for: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same
     * number is the context-menu group id and the permission request code, so
     * onRequestPermissionsResult can map a result back to a RingtoneManager type.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index of the track to use as that sound, -1 when nothing is pending; cleared
     * whenever the request is declined, cancelled or finished.
     */
    private int pendingSoundIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, built on first use; each message swaps its text and shows it
     * again.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyColorTheme replaces this start value from the toolbar theme
     * or the swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when off; applyColorTheme sets it equal to
     * activeColor, or to the toolbar theme's secondary text color when that theme exists.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested marks that bindService was called, so onStart does not bind twice while the
     * connection is pending and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current-time text; flipped after every tick.
     */
    private boolean textBlinkVisible = false;
    /**
     * Posts work to the thread that created the activity; showTrackInfo and onPrepareDialog use it
     * to run dialog changes requested from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both playlist and service consumes
     * it and resets it to -1, so it is tried once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service: on connect it stores the service, syncs the seek bar and
     * blink state, reconciles the service's playlist with the local one, then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be a ServiceBinder whose referent is an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the seek bar UI
            refreshSeekBar();

            // A paused player starts the blink as soon as the connection arrives, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing below runs until both a playlist and the service exist; when the playlist
            // arrives later, refreshPlaylistAdapter performs the auto-play instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none. A different non-empty list is
                // left in the service by this hand-over step, though an auto-play below still
                // calls playTrack, which hands the local list over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; adopt it if it's the same as ours
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes the local playlist share its
                        // current index and playback state, and the adapter is pointed at that
                        // same object.
                        playlist = servicePlaylist;
                        // Resetting startIndex to 0 and autoStart to false goes with the
                        // hand-over, as in playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Fresh start - connect our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over a generic auto-play;
                // either way the flags are cleared so the play happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // only play this track once
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old service object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it switches the service to the "audio_cache.dat"
     * file and asks it to prefetch this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358318_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    // Toggles the current time display while the player is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick; while currentTimeView is unresolved nothing toggles.
            // Because it applies textBlinkVisible and then flips it, consecutive ticks alternate
            // between visible and invisible.
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays; it reposts itself only when isPlaying is
     * true, so a pause or stop ends the loop until refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 from getPosition means the service has no position, shown as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    // Do we need to continue?
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio358318.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text used for sharing. Examples: title "Song" with artist "A", album "B" and year
     * "1999" gives "Song (A, B, 1999)". With only album "B" and year "1999" it gives "Song (B,
     * 1999)", and with only a year it gives "Song (1999)". With no details the title stays "Song".
     * Remote items get a space and their uri appended. An item without a title falls back to its
     * uri. A null item, or one with neither title nor uri, gives an empty label. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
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
                        // Reached only with no artist and no album; the outer test guarantees at
                        // least one detail, so this is the year-only case, e.g. "Song (1999)".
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
                // title is non-empty here, so a remote item reads "Song (A)", a space and its uri,
                // while a local item keeps just the title.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * Saves the choice in pendingSoundType and pendingSoundIndex first, because each permission
     * path finishes asynchronously and needs them later. Without storage permission it either
     * explains and asks through a confirm dialog or requests directly, and
     * onRequestPermissionsResult then sets the sound. With permission it sets the sound now, e.g.
     * type 2 with index 5 calls setRingtoneOrSound(5, TYPE_NOTIFICATION), and clears both fields.
     */
    private void checkPermissionAndSetSound(int soundType, int index) {
        pendingSoundType = soundType;
        pendingSoundIndex = index;

        // Make sure we have an external storage permission
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch asks for confirmation first; only the OK button goes on to the
            // system request, every other outcome discards the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingSoundIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type, which
                                        // onRequestPermissionsResult switches on to pick the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio358318.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        return;
                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                            }
                        });
                // Returns with the pending fields still set; the dialog callbacks decide what
                // happens to them.
                return;
            }

            // Request permission immediately
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            // Pending fields stay set here; onRequestPermissionsResult reads pendingSoundIndex and
            // then clears both.
            return;
        }

        // Permission has been granted - set the selected sound
        switch (soundType) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the pending fields.
            case 1:
                setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved "Audio358318_playlist.json" list,
     * passing maxAge in milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and not-loaded leads to expanding
     * from resources.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent svcIntent = new Intent("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.LOAD", null,
                this, Audio358318_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358318_playlist.json");
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. A null result, or the
     * StreamStatus.empty() instance, leaves only the item's title and description. Otherwise a
     * non-empty stream title is appended after a blank line, and the listener summary has one line
     * each for status, current and unique listeners, peak, max and bitrate. Artist, album and year
     * are always reset to "", so their sections stay hidden after a fresh fetch.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus result) {
        String shoutcastText;
        // The empty status is compared by identity, so only the StreamStatus.empty() instance
        // itself counts as no data.
        if (result != null && result != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, item title "Radio" with stream title "Live set" gives "Radio", two line
            // separators, then "Live set"; an empty stream title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a fetch result, or the empty status, for originalItem. It clears the task and
     * pending item at once, then posts the dialog work: close progress dialog 3, fill the fields,
     * reset the scroll, mark the dialog showing and show dialog 2. Posting lets fetch callbacks
     * call it off the handler's thread.
     */
    void showTrackInfo(final AudioItem originalItem, final StreamStatus result) {
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // creates it again through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(originalItem, result);
                    // A fresh result starts at the top; only a restored dialog reuses a saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(originalItem.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle indicator: sequential shows the plain shuffle icon in the inactive tint,
     * shuffle keeps the current drawable in the active tint, and any other value falls back to the
     * plain icon in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in order to the local playlist, the service's playlist, the indicator
     * icon and the "PLAYLIST_MODE" preference, then shows the toast when the message is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A null local playlist always forces the service copy to shuffle. Otherwise it is
            // reshuffled only when hasSameOrder returns false, so two playlists that already
            // share an order are not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so getShuffleMode can parse it with valueOf; renaming a
                // ShuffleMode constant would make that parse throw for values stored earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast and
                // any later read.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Paints the repeat indicator: off shows the plain repeat icon inactive, one-track the
     * repeat-one icon active, all-tracks the plain icon active; any other value resets to the
     * plain icon and inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, the icon and the
     * "REPEAT_MODE" preference, then shows the toast for a non-empty message. Unlike
     * setShuffleMode it goes through the service's own setter rather than editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name for getRepeatMode's valueOf, so renaming a RepeatMode
                // constant breaks reading older stored values.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons get the same listener, which is why each caller's onClick switches on the
     * button id; the cancel listener covers back-press or outside-touch dismissals, which send no
     * button click.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service's playlist is this activity's, so a service busy with
     * another list leaves the play button up. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only if the audio service is playing something from our playlist
        boolean showPause;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * With no cache service, or a null or empty file name, the answer is false without touching
     * the file system; otherwise the service maps the name to a path and the file's existence
     * decides.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used with item uris: null gives false, the last failed uri gives false, any other value
     * true.
     */
    private boolean hasNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the choice, then asks for confirmation before opening the system screen where the
     * user can let this app change system settings; onActivityResult resumes from the stored
     * choice.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingSoundIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Call out to the Settings activity
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri opens that screen for this app rather than the
                                // full list of apps.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                // onActivityResult matches request code 50 and asks canWrite
                                // again, since returning from the screen does not say whether the
                                // user granted it.
                                startActivityForResult(settingsIntent, 50);
                                return;
                            }
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position in it. When the
     * service's list is not equal to the local one but isSameAs the new one, the current track
     * carries over: the service index if it still points at the service's current item, otherwise
     * that item's position in newPlaylist by item match, then by uri. A service list matching
     * neither returns without any hand-over; a service with no list gets newPlaylist without
     * matching.
     */
    private void selectTrackFromServiceTrack(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playerTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but item 3 is not the item it is
                    // playing; the playing item is then searched in newPlaylist and, if found at
                    // 5, index 5 is used. With nothing playing the index becomes -1.
                    if (playerTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playerTrack), audioService.getCurrentItem())) {
                        // Find the actually-playing track in the new playlist
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            playerTrack = newPlaylist.indexOf(playingTrack);
                            if (playerTrack == -1) {
                                // Try by track URI
                                playerTrack = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            playerTrack = -1;
                        }
                    }
                    // The index is applied only if newPlaylist accepts it, so -1 or an
                    // out-of-range value leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(playerTrack)) {
                        newPlaylist.setCurrentIndex(playerTrack);
                    }
                }
                // The new list takes the service's playback state whenever the service had a
                // playlist and the method got this far, even when the track search was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text, then each call
     * replaces its text and shows it.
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
     * Derives the active and inactive tints and applies them to the control views. A highlight of
     * -1 asks for the toolbar theme's primary text color; with no toolbar theme, activeColor keeps
     * its previous value. The inactive tint equals the active one unless a toolbar theme supplies
     * a secondary text color based on it. Play, pause, previous, next, title and both times get
     * the active tint, shuffle and repeat the inactive one.
     */
    private void applyColorTheme(int highlightColor) {
        if (highlightColor == -1) {
            // Look for custom toolbar background theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = highlightColor;
            }
        } else {
            activeColor = highlightColor;
        }
        inactiveColor = activeColor;
        // Resolved again here because the first lookup only happens for a highlight of -1.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply colors
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not live, and, for ringtones only, that the device has telephony. The
     * first failing check shows a long toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type, and its outcome arrives as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the item as a ringtone
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                    svcIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svcIntent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svcIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // External storage is not available
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor, then starts playback only if the adapter has an item at that index
     * and the service reference exists. Sending the play action with the track index through
     * startService keeps the service running apart from the binding. Clearing titleView makes the
     * next refreshSeekBar reload the now-playing title. If the binding is gone it binds again with
     * the same intent and onServiceConnected refreshes the seek bar; otherwise it refreshes now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is created in onCreate, so this dereference relies on onCreate having run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager types.
     */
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before touching the view, so the title survives recreation
     * even when the view is missing.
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
     * Starts a fresh expansion through the playlist manager. It publishes a playlist with this
     * screen's key, stored modes and owner as the manager's current one, then asks the manager to
     * fill it from four resource arrays and save it to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, either of which stops the refresh animation
     * started here.
     */
    private void expandPlaylistFromFiles() {
        Intent svcIntent = new Intent("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358318_PlaylistManager.class);

        // The owner is the class name, the same owner that onCreate gives a playlist built from
        // resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358318/playlist_806925_731714_358318";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Published before startService, so it is in place by the time the manager handles the
        // intent.
        Audio358318_PlaylistManager.setCurrentPlaylist(expander.build());

        // Fill from resource files
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358318_track_files);
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358318_track_titles);
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358318_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358318_track_types);
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358318_playlist.json");
        svcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, building the adapter the first time and swapping
     * its playlist afterwards. It scrolls back to the "listIndex" saved by savePlaybackPosition,
     * then runs any pending auto-play once a service is present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358318));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses this activity's private file, separate from getPrefs; it holds
        // scroll position and playback state, while getPrefs holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service nothing is consumed here, so onServiceConnected performs the auto-play
        // when the binding completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isService = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, since
                // && binds tighter than ||. Example: a service paused on this same list stays
                // paused, but autoPlayTrack is still reset below.
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrack(autoPlayTrack);
                }

                // only play this track once
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, only a pending auto-play plays track 0, under the
                // same stopped-or-paused-elsewhere test.
                if (!autoPlayPending) {
                    return;
                }
                boolean isService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isService) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, whether or not anything played.
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; a stored name that no RepeatMode constant
     * matches makes valueOf throw. Because getString returns the default for a missing key, the
     * fallback to playlist, then service, then OFF only runs if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat;
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeat = null;
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle;
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffle = null;
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, as "listIndex", plus the
     * playlist's playback state name and current track, into this activity's preferences. Called
     * from onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service exists, a local playlist exists and isSameAs matches the
     * service's list; most control and broadcast handling is gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs both the timer and the resolved time view; stopping also forces the text visible so it
     * is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the right to write system settings is granted at install, so the answer is
     * true; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * it. The result hides the ringtone entry in the row menu and refuses ringtones in
     * setRingtoneOrSound.
     */
    private boolean hasTelephony() {
        TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return teleManager == null || teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view now if it exists; otherwise sets refreshAnimating so
     * onCreateOptionsMenu starts it later. With the item present the flag ends false, since the
     * animation already runs.
     */
    private void startRefreshAnimation() {
        boolean pendingProgress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pendingProgress = false;
        } else {
            pendingProgress = true;
        }
        refreshAnimating = pendingProgress;
    }

    /**
     * Puts the bar at 0 and the current time at 0:00, looking the bar up again if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears refreshAnimating, so a menu rebuilt afterwards does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up each time, since onStop clears it. With the service on this playlist
     * it enables the bar; if a track is loaded it sets max to the duration, the title if not yet
     * shown, the position and both times, and starts progressUpdater while playing. It then
     * installs a listener that seeks only while this playlist is still the service's, and updates
     * the play/pause buttons. Otherwise the bar is disabled.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update to show the current position
                    int seekPos = audioService.getPosition();
                    String timeText;
                    // -1 means no position; bar and text then show the start.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Start the progress updater if the player is playing
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself from here on while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code arrives with fromUser false,
                        // so updates from progressUpdater do not feed back into seekTo.
                        if (fromUser && audioService != null) {
                            // The time text follows the drag even when this playlist is no longer
                            // the service's, but then no seek happens.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to "Audio358318_playlist.json"; the
     * playlist is published as the manager's current one before the service is started, and the
     * manager reports completion with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.SAVE", null,
                this, Audio358318_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358318_playlist.json");

        // Tell the playlist manager which playlist we're saving
        Audio358318_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * BlinkTimer keeps flipping the time text on each tick until stopBlinking.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both icons are painted from the stored modes, not from the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu with the playlist index as item id and the action as group id: 6 info
     * (only for a non-null item), 1 ringtone, 2 notification, 3 alarm, 4 share. Each sound entry
     * needs its flag, and the ringtone entry also needs telephony. With the fields' start values
     * only info and share appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358318_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is ignored and
     * canWrite is asked again instead: granted with a complete pending choice, the flow continues
     * to the storage permission check; not granted, the choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1) {
                    checkPermissionAndSetSound(pendingSoundType, pendingSoundIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }
        // super still runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music control buttons. Previous and next drive the service when it plays this
     * playlist; otherwise they only move the local cursor and redraw the list, without starting
     * playback. Shuffle toggles between sequential and shuffle, and repeat cycles off, one track,
     * all tracks, then off again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play the currently selected track
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the local current index, or index 0 with no playlist; player type
                        // 0 is sent as in onStart's bind intent.
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode, so it works before any playlist exists.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the row menu: the item id is the playlist index set in onCreateContextMenu and the
     * group id is the action, and an id of -1 goes to super. A started download-and-play (group
     * 11) and groups 14 and 15 break out to the analytics calls at the end; the other handled
     * groups return true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound groups first need the right to write system settings, then storage
                    // permission; each step can wait for the user and resumes through
                    // onActivityResult or onRequestPermissionsResult.
                    if (canWriteSystemSettings()) {
                        checkPermissionAndSetSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionAndSetSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionAndSetSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            // An empty label, from an item with neither title nor uri, falls back
                            // to listening_to with the app label resolved from appIconRes.
                            String message = label.length() == 0
                                    ? getString(R.string.listening_to, StringResolver.resolve(this, appIconRes)) : label;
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
                }
                return true;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        pendingItem = infoItem;
                        // showDialog(3) opens the progress dialog, and onPrepareDialog starts the
                        // fetch for pendingItem.
                        showDialog(3);
                    }
                }
                return true;
            // Download and play when ready, allowed only for cacheable, non-live items.
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                        // A fresh request code from IdGenerator for each PendingIntent keeps one
                        // from being matched to an earlier PendingIntent built from an equal
                        // intent and code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358318_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio358318_PlaylistManager.newLoadIntent(this, "Audio358318_playlist.json");
                        // The play intent carries the track index, player type, playlist id,
                        // manager prefix, title and a PendingIntent that loads this screen's
                        // playlist file.
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download request goes direct;
                            // otherwise an explicit DOWNLOAD intent carries the same uri and the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Download without playing; same cacheable and non-live rule, same direct call or
            // intent fallback.
            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent svcIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                        svcIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                        startService(svcIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays; otherwise the tap is consumed with no effect.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Restart from the beginning: for the playing row the service seeks to 0 and the
            // cached progress resets; for any other row only the cached progress resets, which
            // needs the cache service. The list redraws when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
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

    /**
     * Sets up the screen in order: music controls inflated from a view stub and wired to onClick,
     * the list, restored dialog and refresh state, the auto-play track from the intent, then the
     * playlist source. If the manager is idle, an expandable playlist is loaded through it and a
     * plain one is built from resources at once; if the manager is busy, its broadcast will
     * deliver the list. Volume keys, ads, rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of the toolbar
        setToolbarTitle(R.string.Audio358318_activity_title);

        // Embed our music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up our music controls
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need no
        // re-measure of the list's bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore our activity state
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo ends true if the result dialog was showing or a fetch was running;
            // either makes the load below pass a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore our status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the expand/refresh state
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // What track are we playing?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is started; its broadcast
        // delivers the list to PlaylistManagerReceiver.
        if (!Audio358318_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358318_track_types,
                    R.array.Audio358318_track_files);
            if (playlistExpandable) {
                // The load passes a max age of 86400000 milliseconds, one day, on a normal start,
                // and 0 when track info was being shown or fetched.
                refreshAvailable = true;

                // Start the playlist manager loading; if that fails we'll expand from the resource files
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the same key and owner as expandPlaylistFromFiles, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358318/playlist_806925_731714_358318";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio358318_track_files,
                        R.array.Audio358318_track_titles,
                        R.array.Audio358318_track_descriptions,
                        R.array.Audio358318_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                // Refresh the recycler view with our data
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist is loading or expanding; we'll pick it up from the playlist manager's broadcast
            if (savedInstanceState == null) {
                // Only a fresh start computes these; after recreation the values restored from the
                // bundle stand.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio358318_track_types,
                        R.array.Audio358318_track_files);
            }
            // If the manager is expanding, the refresh animation mirrors it until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio358318_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply our color theme
        applyColorTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 shows track info from an inflated layout, 3 is an
     * indeterminate progress dialog shown while the info is fetched. onPrepareDialog fills both
     * each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears showingTrackInfo, so a recreated
                                // activity does not show it again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task runs: the task is cancelled,
                        // pendingItem forgotten and dialog 3 removed so the next request builds a
                        // fresh one.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar when sharing is shown, otherwise removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Hide/delete refresh button?
        if (refreshAvailable) {
            // Kept for startRefreshAnimation and stopRefreshAnimation; a request recorded before
            // the menu existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // With refresh unavailable the item is removed and the reference cleared, so the
            // animation calls leave the menu alone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument version finishes the menu, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch so its callback does not act on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Items marked unhandled, including the two shuffle entries, still
     * reach super, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows a no-current-track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first, so refreshPlaylistAdapter scrolls back to the same
                // row once the expanded playlist arrives.
                savePlaybackPosition();

                // Re-expand the playlist; the result comes back through PlaylistManagerReceiver
                expandPlaylistFromFiles();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text preference: the service's now-playing text unless it equals no_track,
            // with a remote item's uri appended; else the local current item's label; else
            // listening_to with the app label. Example: now-playing "Song" on a remote item with
            // uri U gives listening_to("Song"), a space, then U.
            case R.id.share: {
                String currentItemText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentItemText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (currentItemText.length() > 0) {
                            currentItemText = currentItemText + " ";
                        }
                        currentItemText = currentItemText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when there is no service or it has no track and the local list has
                    // a current index; buildTrackLabel gives "" for a null item.
                    currentItemText = buildTrackLabel(playlist.getCurrentItem());
                }
                String message = currentItemText.length() == 0
                        ? getString(R.string.listening_to, StringResolver.resolve(this, appIconRes)) : currentItemText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Marked unhandled after applying, so super also sees the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * For dialog 2 it writes the title, or track_has_no_title, and shows each of artist, album,
     * year, stream status and description with heading and divider only when its text is
     * non-empty. For dialog 3 it starts the fetch that suits pendingItem: stream metadata for live
     * items, tags from an asset file descriptor, or tags read from the item's uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filling is skipped when the view is not inflated or the dialog is not meant to show.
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

                        // Restore the scroll position after layout
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the content height, so scrolling earlier
                        // could stop short.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the metadata fetch; a uri whose last fetch failed gets the
                // empty status at once.
                if (item.type.isLive()) {
                    // Skip streams whose last info request already failed
                    if (hasNewTrackHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener streamCallback = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamStatus result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // A failure records the uri so the next request for it skips the
                                // network fetch.
                                lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        activeTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Shows the item's own title and description with no stream details.
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                // The tags read from a file carry no stream status, so the dialog shows the item's
                // own texts with the tags' artist, album and year.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        new Audio358318TrackInfoLoadedListener(Audio358318.this, item).onTrackInfo(info);
                    }
                };
                if (item.isAsset()) {
                    // Get info from asset file
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    activeTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still yields a dialog with the item's own
                        // texts, posted like a normal result.
                        e.printStackTrace();
                        activeTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Get info from local source
                RemoteInfoTask audioTask = new RemoteInfoTask(callback);
                activeTask = audioTask;
                // Items that are not assets are read from their uri.
                audioTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed, posted so it happens after this
            // prepare call returns.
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
     * Each time the menu opens, checks the submenu items matching the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatModeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used in checkPermissionAndSetSound. A grant
     * sets the sound for pendingSoundIndex; a denial or empty result does nothing. Other codes go
     * to super, and the pending choice is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED re-expands from resources, SAVED reloads the file with a one-day
     * max age, and other statuses change nothing. Ads refresh only on this expandable path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358318_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromFiles();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back, under the same keys: the pending item when there is
     * one, the last failed uri, the dialog flag, scroll, six info texts, refresh flags and status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read live from the dialog only while it shows; otherwise no scroll value
        // is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the expand/refresh state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service unless a bind is active or pending, binds
     * the cache service, and registers the player, ringtone and playlist receivers that are not
     * yet registered. The closing seek bar refresh may find no service yet; onServiceConnected
     * repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !bindRequested) {
            // The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, keeping the two
        // calls paired.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for player updates
        if (audioServiceReceiver == null) {
            // Player broadcasts come through LocalBroadcastManager, so only senders in this
            // process reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for ringtone updates
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for playlist updates
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh the seek bar
        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio358318_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind still waiting for its connection, which must be unbound too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound without a flag check because onStart binds it each time.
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
        // The blink stops here; onServiceConnected restarts it if the player is still paused.
        stopBlinking();
        // titleView and seekBar are looked up again lazily after restart.
        titleView = null;
        seekBar = null;
        // Clears refreshAnimating as well, so the animation is not replayed when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
        // A main color of -1 leaves the controls' background as it is, but the body color still
        // feeds applyColorTheme.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; neither branch acts on them here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone successfully set
            } else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
                // Unable to set ringtone
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED adopt the
     * manager's current playlist with the stored modes, match it to the service's track, rebuild
     * adapter and icons, and hand it to the service if the service held the old list; LOADED also
     * saves it. NOT_LOADED starts an expansion from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attach the new playlist to the service only if the service isn't playing a different one
                boolean servicePlayingOurPlaylist = true;
                // Decided against the old list, before playlist is replaced. A service with no
                // playlist counts as ours; a missing service does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlayingOurPlaylist = false;
                }

                // Keep the repeat/shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes are read first and copied onto the new list, so loading or
                // expanding keeps the user's shuffle and repeat choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio358318_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectTrackFromServiceTrack(playlist);

                    // Recreate the adapter
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // Save to local file
                    savePlaylist();

                    // audioService is non-null whenever this flag is true, since a null service
                    // set it false above.
                    if (servicePlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // If the track is still paused, start it blinking
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blinks only when the service is paused on this list, as
                        // onServiceConnected does.
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Existing playlist could not be loaded - expand from the resource files instead
                expandPlaylistFromFiles();
            } else if ("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingOurPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlayingOurPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio358318_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectTrackFromServiceTrack(playlist);

                    // Recreate the adapter
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (servicePlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been written out
            } else if ("com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status text that no PlaylistStatus constant matches.
                    PlaylistStatus notification = PlaylistStatus.valueOf(status);
                    switch (notification) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion errors end the refresh animation; save and load errors
                        // leave the screen unchanged.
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
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, only while the service plays this playlist. State
     * changes switch buttons, seek bar and blink, then redraw the rows; position changes move the
     * bar; now-playing text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore these messages unless we're actually playing from our playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf needs a STATE extra naming a PlaybackState constant; a missing or
                // unknown value throws.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows pause, stops the blink and resets the bar for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar, shows play and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title only if it's set to something other than "No track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the playlist item state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show the playback state, so each state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Example: the service is stopped and the title reads "Song A"; a new text "Song
                // B" is blanked to "". An empty or missing text shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If the service is stopped and the title is already set to something other
                    // than "No track", ignore the text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
            } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                String msg = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this reference, so it has to
         * be set before execute.
         */
        Audio358318 activity;

        /**
         * Walks each playlist track the cache service tracks. Pinned items whose file is gone, or
         * with caching disabled, are unpinned; downloaded unpinned items are pinned if the file
         * exists, else reset to NONE. With the player service present, queued cacheable non-live
         * items download when allowed, items marked playing or streaming that are not the
         * service's current item become STOPPED, and the current item's state is set from the
         * player. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list a placeholder item is used; isCurrent
                    // only matters together with playingService.
                    AudioItem currentItem = playingService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < tracks && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned item stays pinned only while caching is on and its file
                                // exists.
                                if (cacheItem.pinned) {
                                    // Unflag if the file is missing
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Kick off the item for downloading
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playingService || !isCurrent)) {
                                    // A playing or streaming mark left on a track the player is
                                    // not on becomes STOPPED.
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update status if it's the currently-playing item
                            if (playingService && isCurrent) {
                                CacheItem.CacheState updateState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        updateState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        updateState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current item's stored state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    updateState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(fromUri, updateState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Only sync the cache flags with the files in the cache
                    int tracks = activity.playlist.size();
                    // Without the player service only the pin flags are reconciled with the files.
                    changed = false;
                    for (int trackIndex = 0; trackIndex < tracks && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
