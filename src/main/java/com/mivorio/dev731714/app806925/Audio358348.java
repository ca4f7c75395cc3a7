/*
 * Drives a playlist screen for audio tracks. It shows the tracks in a RecyclerView with play,
 * pause, previous, next, shuffle and repeat controls and a seek bar, and hands the actual playback
 * to a bound AudioService through start intents. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio358348_PlaylistManager, whose results come back as local broadcasts that replace the
 * playlist field. onStart binds AudioService and AudioCacheService and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so the audioService, cacheService and playlist
 * fields are the state that every callback shares. Shuffle and repeat modes persist in
 * SharedPreferences and are pushed into both the activity's playlist and the service's playlist,
 * while a per-track context menu offers track info, sharing, setting a system sound after
 * permission checks, and cache actions.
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
 * Acts as its own click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener that PlaylistAdapter calls with a row position.
 */
public class Audio358348 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * Id handed to StringResolver.resolve to build the fallback share text whenever no track text
     * can be built. It starts at -1.
     */
    int defaultStationId = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback paths
     * check it for null, because UI events can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection callback runs, while serviceBinding marks
     * a bindService call still in flight. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service reference and its bound flag, both set by cacheConnection. When cacheService
     * is still null, the cache actions fall back to start intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences each time onStart runs; it starts as STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Lowercases the fixed activity name and appends a suffix, so it always returns "audio_event".
     */
    private static String getEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Shared across instances; isParentReachable asks it whether a parent is reachable under the
     * "material" key.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * These flags gate the set-as-sound and share entries of the track context menu.
     * onContextItemSelected checks the same flags again, so a disabled entry does nothing even if
     * its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu forces the share item into the action bar with its icon;
     * otherwise the item is removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Remember which sound type (request code 1 ringtone, 2 notification, 3 alarm) and which track
     * a set-as-sound request is for. The values carry across the rationale dialog, the
     * write-settings screen and the permission callback. A -1 in either means nothing is pending,
     * and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Toolbar background color from the last swatch callback, also painted onto the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Starting color for play, pause, prev, next and the time and title texts. applyThemeColors
     * replaces it with an explicit swatch color, or with the toolbar theme's primary text color
     * when -1 is passed and the theme resolves.
     */
    private int activeColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators when their mode is off. applyThemeColors first
     * copies activeColor into it and then derives the toolbar theme's secondary text color from
     * that.
     */
    private int inactiveColor = -536870913;

    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing, so it can
     * be saved in the instance state and compared with the no_track string.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It is built inline in onCreate for non-expandable playlists;
     * otherwise it is replaced whenever the playlist manager broadcasts a loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    private TrackInfoTask playbackHelper;

    /**
     * Local broadcast receivers, registered in onStart and unregistered and nulled in onStop. A
     * null field means the receiver is not registered, and onStart checks this before registering
     * again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Item whose track info is being fetched, and the task doing the fetch. Both are set in
     * onPrepareDialog for dialog 3 and cleared by showTrackInfo, by cancelling the progress
     * dialog, and in onDestroy, where the task is also cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog (id 2) should be on screen. Its OK button or a cancel
     * clears it, and the value is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by isNewHtml. When they match, dialog 3 shows the stream's
     * info without starting a metadata fetch. The value is restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown in the track info dialog, filled by showTrackInfo. They are saved and restored
     * with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * applied again once the description has been set.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, created in onCreateDialog. onPrepareDialog fills it and does
     * nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Created during construction, so it posts to the thread that built the activity. It runs
     * dialog updates and error runnables from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable says the playlist goes through the playlist manager rather than being
     * built inline. autoPlayPending asks for track 0 to start once both the playlist and the
     * service are ready. retainingInstance is true only between
     * onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * List of tracks and its vertical layout manager, set up once in onCreate. The layout manager
     * is also used to save and restore the scroll position.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item is kept only when refreshNeeded is set. refreshSpinning records that
     * the refresh animation was requested before the item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * Controls looked up lazily by the setters below. onStop nulls seekBar and titleView so the
     * next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single toast reused by showToast; it is created on first use and given each new message.
     */
    private Toast toast = null;

    /**
     * Display rotation read at creation; it stays -1 if no default display is found.
     */
    private int displayRotation = -1;

    /**
     * Each BlinkTimer tick flips the current-time label between visible and invisible.
     * startBlinking runs it while playback is paused, and stopBlinking leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ((currentTimeView != null)) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current-time text to the service's position once a second. It
     * reposts itself only while the service is playing, so pausing or stopping ends the loop, and
     * refreshPlaybackUi, directly or through a Playing broadcast, must restart it. A position of
     * -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Entry point for setting a track as a system sound once write-settings access is settled. It
     * stores the request; if the external storage write permission is missing, it either explains
     * why first or asks directly, and the answer reaches onRequestPermissionsResult under the same
     * request code. If the permission is already held, it acts at once and clears the pending
     * state.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale should be shown, so the confirm dialog runs
            // first and only its OK button issues the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, so the
                                        // callback still sees the right sound type.
                                        ActivityCompat.requestPermissions(Audio358348.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request so
                                        // that a later permission result or settings return cannot
                                        // act on stale values.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Asks directly. With codes 1 to 3, onRequestPermissionsResult maps the grant back
                // to the matching sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted
            switch (requestCode) {
                case 1:
                    // Set ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Set notification
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Set alarm
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so onActivityResult and onRequestPermissionsResult see no
            // pending request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the system does not let this app modify settings. After confirmation it opens the
     * settings screen for this package with request code 50. onActivityResult then checks
     * canWriteSettings under that code and, if access was given, calls requestSoundPermission
     * again with the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri limits the settings screen to this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant. The cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed by onServiceConnected or refreshPlaylistView, whichever finds both the playlist and
     * the service first.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Handles the AudioService binding. On connect it refreshes the controls, starts blinking if
     * the service is paused, reconciles the service's playlist with this one, and runs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null) {
                // Start playback if it's the current playlist or if the
                // service playlist doesn't exist or is empty.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, adopts this playlist without
                    // starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // Check for update
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launch intent wins over the generic auto-play
                    // request; both are cleared after playing.
                    if (pendingAutoPlayTrack >= 0) {
                        playTrackAt(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private CacheSyncTask cacheSyncTask;

    /**
     * Handles the AudioCacheService binding. On connect it calls switchTo and then prefetch with
     * fixed data file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358348_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackHelper = null;
        }
    };

    /**
     * Builds the share text for one track. A title with any of artist, album or year gets them
     * appended in parentheses, comma separated, in that order, and a remote item also gets its uri
     * after a space. For example, title "Song", artist "A", no album and year "1999" yields "Song
     * (A, 1999)", which is then formatted through the listening_to string. An empty result stays
     * "" so callers can fall back.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                    // Append the present details in parentheses, comma separated
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    String separator = "";
                    if (hasArtist) {
                        builder.append(artist);
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        builder.append(separator).append(album);
                        separator = ", ";
                    }
                    if (hasYear) {
                        builder.append(separator).append(year);
                    }
                    title = builder.append(")").toString();
                }
                // title is non-empty at this point, so remote items always get a space before the
                // uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used. With neither, the result is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns true when no TelephonyManager is available, or when the device reports any phone
     * type other than PHONE_TYPE_NONE. It returns false only for a device that reports no phone
     * radio.
     */
    private boolean isNotCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23, writing system settings needs a separate grant, checked with
     * Settings.System.canWrite; below that level the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Colors the music controls. An activeColor of -1 asks for the toolbar theme's primary text
     * color and leaves the color unchanged if the theme attribute does not resolve; any other
     * value is used as given. The inactive color is then derived from the active one through the
     * toolbar theme. Transport buttons and time texts get the active color, and the shuffle and
     * repeat indicators get the inactive one until updateModeIcons recolors them.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.activeColor = activeColor;
        }

        // Default for the case where the toolbar theme attribute does not resolve.
        inactiveColor = this.activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, resId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Shows the shuffle mode. SEQUENTIAL resets the drawable and dims it, and SHUFFLE keeps the
     * drawable and uses the active color. Any other mode is dimmed and returns before the shared
     * color filter.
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
     * Shows the repeat mode. OFF and ALL_TRACKS use the plain repeat drawable, and ONE_TRACK uses
     * the repeat-one drawable. OFF is dimmed, while both repeating modes end with the active color
     * filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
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
     * Reads both modes through the preference-backed getters, so the icons follow the saved choice
     * rather than the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The pause button replaces play only when the service is playing this playlist. A service
     * busy with another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is made visible again so that stopping mid-blink never leaves it hidden. Nothing
     * happens when the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar and the time text back to zero; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the path
     * the service gives for that name exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ignores null or empty messages.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    /**
     * Records the text even if the title view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Starts the track at index through the service. It marks the track current in the playlist,
     * hands the playlist to the service without auto-start, and sends the play action with the
     * index. Nothing is sent when the adapter has no item at the index or the service is not
     * connected yet. If the service is not bound, it binds and leaves the UI refresh to
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recycler must already exist; it is created in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi fetch the service's
            // now-playing text again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * enabled only when the service plays this playlist, and without a track it just shows zero.
     * Duration sets the bar maximum, position and duration become time texts with "0:00" standing
     * for -1, and a playing service restarts progressUpdater.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Only fetches the now-playing text after the title view was dropped, as
                // playTrackAt and onStop do.
                if (titleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Seeks only for user drags and only while this playlist is the one playing; the time
            // text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
            return;
        }
        // With no service, or with another playlist playing, the bar cannot be dragged.
        seekBar.setEnabled(false);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on. If the service's playlist is not equal to the activity's, it must be the same
     * playlist as newPlaylist or nothing changes. The service's current index is reused when it
     * still points at the item the service plays; otherwise the current item is looked up in
     * newPlaylist by item, then by uri. The new playlist also takes the service's playback state
     * before the service adopts it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays an unrelated playlist, which is left in place.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the service's current item,
                    // cannot be reused.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // A failed lookup leaves newPlaylist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is recorded in
     * refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu created later does not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Builds the screen. It inflates the controls, wires the buttons and the list, restores the
     * dialog and menu state, and gets the playlist either from the manager or from resource
     * arrays. Service binding is left to onStart, so playback calls made here must tolerate a null
     * service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358348_activity_title);
        // The controls layout is swapped into the stub at runtime; if inflation yields nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the list's own size, so RecyclerView can
        // skip relayouts of itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; the keys must match the ones used there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, which counts as track info
            // pending.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the newly inflated title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from it. A
        // fixed playlist is built here from the file, title, description and type arrays and shown
        // at once.
        if (!Audio358348_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358348_track_types,
                    R.array.Audio358348_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age passed to the load is 24 h (86,400,000 ms) normally, and 0 while the
                // track info dialog is shown or its fetch is pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358348/playlist_806925_731714_358348";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio358348_track_files,
                        R.array.Audio358348_track_titles,
                        R.array.Audio358348_track_descriptions,
                        R.array.Audio358348_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the playlist. Only the
            // flags are set here, and the spinner is restarted if the manager is expanding.
            if (savedInstanceState == null) {
                // Restored values are kept on recreation; a fresh start derives them from the
                // resource arrays.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358348_track_types, R.array.Audio358348_track_files);
            }
            if (Audio358348_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A background color other than -1 repaints the controls bar. The active color is passed on,
     * so -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int activeColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(activeColor);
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
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // This is used for analytics only
        return getString(R.string.Audio358348_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This is used for analytics only
        return "Audio";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored; canWriteSettings alone decides whether access was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues the stored set-as-sound request, which now needs only the storage
                // permission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User did not authorize this
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onPause() {
        // Saves the list position and current track every time the activity leaves the foreground.
        super.onPause();
        savePlaylistPosition();
        // A retained instance matters only during the configuration change that triggered
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog texts, the pending fetch item, the status text and the refresh
     * flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while the dialog is shown; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running track info fetch and drops the service reference, so nothing acts on this
     * activity after it is gone.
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

    /**
     * The saved preference decides, defaulting to SEQUENTIAL when nothing is saved. valueOf never
     * returns null and throws for an unknown name, so the playlist, service and default fallbacks
     * below run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist. Turning
     * shuffle on reshuffles the activity playlist, and reshuffles the service playlist only when
     * hasSameOrder reports a different order, so a shared instance is not shuffled twice. The mode
     * is then shown, saved with a synchronous commit, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reOrder;
                if (playlist != null) {
                    reOrder = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    reOrder = true;
                }
                if (reOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, for the "REPEAT_MODE" key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes the repeat mode to the service and to the activity playlist, updates the icon, saves
     * the mode synchronously, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time, and scrolls to
     * the saved position. When the service is connected, it then runs any pending auto-play. A
     * launch track, or track 0, plays only if the service is stopped or is paused on a different
     * playlist, so a playing service is not interrupted and a paused session of this playlist is
     * left to resume.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            // Not ready yet
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(
                            (Context) this,
                            (PlaylistAdapter.ItemClickListener) this,
                            (PlaylistAdapter.ContextMenuListener) this,
                            playlist,
                            R.layout.audio_list_row_audio358348));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Position saved by savePlaylistPosition, or 0 when none was saved.
            int index = sharedPreferences.getInt("listIndex", 0);
            // Restore previous playlist position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playRQ = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playRQ)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // Consumed even when playback was not started.
                pendingAutoPlayTrack = -1;
            } else {
                // The user requested play before the playlist was loaded or expanded
                if (autoPlayPending) {
                    boolean playRQ = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playRQ)) {
                        playTrackAt(0);
                    }
                } else {
                    // Do nothing
                    return;
                }
            }
            // Reset this
            autoPlayPending = false;
        }
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. It
     * refuses, with a toast naming the sound type, when external storage is not mounted or the
     * track is a live stream, and it refuses ringtones when isNotCellPhone returns false. The
     * service receives the item, the playlist folder and the type, and its answer arrives as a
     * local broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // A local copy keeps the index check and the item read on the same playlist.
        Playlist tmpPlaylist = this.playlist;
        if (tmpPlaylist != null) {
            AudioItem audioItem = tmpPlaylist.isValidIndex(trackIndex) ?
                    tmpPlaylist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isNotCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the playlist to the manager through its static setter, then starts the SAVE action
     * with the playlist file name. The outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.action.SAVE",
                null,
                this,
                Audio358348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358348_playlist.json");
        Audio358348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. A shell playlist with the key
     * and the current modes is handed to the manager, the array ids go in the intent, and the
     * manager is asked to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio358348_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358348/playlist_806925_731714_358348";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358348_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358348_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358348_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358348_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358348_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358348_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Named preferences for the shuffle and repeat modes. They are separate from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (or 0 if none is fully visible), together with the
     * playlist's playback state and current index, using a synchronous commit.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Save the player state as well.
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
     * Dispatches the control buttons by view id. Play, pause and stop do nothing until the service
     * is connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first, so play always starts this list, at
                // its current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            // While this playlist is playing, the service moves between tracks; otherwise only the
            // highlighted track in the list moves.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            Playlist.ShuffleMode newMode = null;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
            // mode.
            Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
            Playlist.RepeatMode oldMode = getRepeatMode();
            switch (oldMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the toolbar actions; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position first, so it can be restored after the expanded playlist
                // is shown.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, skipped when it equals
                // the no_track string, plus the uri of a remote current item. Without a service
                // track, buildNowPlayingText describes the playlist's current item. If all of this
                // is empty, the default station text is used.
                String nowPlaying = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0
                            && !currentTrack.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem liveStream = audioService.getCurrentItem();
                    if (liveStream != null && liveStream.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += liveStream.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentTrack);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StringResolver.resolve(this, defaultStationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                ret = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            // These leave ret false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog built around trackInfoView;
     * id 3 is the indeterminate progress shown while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the fetch and removes the dialog, so the next
                                // showDialog(3) recreates it and runs onPrepareDialog again.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it copies the stored track texts into
     * the view, hiding each heading, line and text whose value is empty. For id 3 it starts the
     * fetch for pendingItem, whose result leads to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // After recreation the dialog may be restored before it is wanted; nothing is
                // filled in that case.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                String titleText;
                TextView textView;
                View heading, line;
                // A missing title shows the track_has_no_title string instead of an empty line.
                titleText = (trackTitle != null && trackTitle.length() > 0) ?
                        trackTitle : getString(R.string.track_has_no_title);
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(titleText);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description text has been
                        // laid out.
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
                break;
            }
            case 3: {
                // Picks the fetch by item kind. Live streams use MetadataFetchTask, asset files
                // use AssetInfoTask on an opened file descriptor, and other files use
                // RemoteInfoTask. The task is stored in pendingTask so it can be cancelled.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // If it's a stream...
                    if (audioItem.type.isLive()) {
                        // Don't query the stream again if the HTML hasn't changed.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            AudioLoadCallback callback =
                                    new AudioLoadCallback(this, audioItem);

                            MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(callback);
                            pendingTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // Without a new fetch, the dialog is shown from the item alone;
                            // StreamStatus.empty() makes showTrackInfo skip the listener
                            // statistics.
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        AudioInfoCallback callback =
                                new AudioInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            // It's in the assets folder
                            try {
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set,
                                // so "a.mp3" in folder "music" opens "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // Opening the asset failed. The pending state is cleared, and an
                                // AudioResetRunnable is posted to the handler instead of running a
                                // task.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioResetRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // It's a remote file
                            RemoteInfoTask streamInfoTask =
                                    new RemoteInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Just post an error
                    if (handler != null) {
                        // There is no item to describe, so a TrackInfoErrorRunnable is posted
                        // instead.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Finishes a storage permission request for codes 1 to 3, setting the stored track as the
     * matching sound only if the first result is a grant. Other codes go to the superclass. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds AudioService unless a binding exists or is in flight, binds AudioCacheService,
     * registers the three local receivers, and refreshes the controls. The bind intent carries the
     * service's START action and player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start, because onStop always unbinds it.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Service state, now-playing text, position, track and error broadcasts all go to
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        audioStateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager broadcast receiver
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistFilter);
            }
        }

        // Fills the controls from the service if it is already connected; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist when the manager is idle, cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops the cached views, and stops
     * the blink and refresh animations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only a manager-backed playlist is saved, and not while the manager reports itself busy.
        if (playlistExpandable) {
            if (!Audio358348_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        // Views may be replaced before the next start, so they are looked up again then.
        titleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * On return to a stopped screen with a manager-backed playlist, AdManager.refresh is called
     * and the manager's last status decides what happens. EXPANDED requests a fresh expansion, and
     * SAVED reloads the saved file with a 24 h (86,400,000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio358348_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age in milliseconds. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long expiredMilliSecond) {
        // Look for a saved playlist
        Intent intent = new Intent(
                "com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.action.LOAD",
                null,
                this,
                Audio358348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358348_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiredMilliSecond);
        startService(intent);
    }

    /**
     * Checks the submenu entries for the saved shuffle and repeat modes each time the menu opens.
     * Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        boolean ret = false;
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a manager-backed playlist there is nothing to refresh, so the item is removed;
        // otherwise a spin requested earlier starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater and a flag.
        ret = super.onCreateOptionsMenu(menuInflater, menu, false);
        return ret;
    }

    /**
     * Loads an ad into the content layout again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Puts fetched track info into the dialog fields and shows dialog 2. The pending task and item
     * are cleared at once. The UI work is posted to the handler, so removing the progress dialog
     * and showing dialog 2 happen on the handler's thread.
     */
    protected void showTrackInfo(AudioItem inputItem, StreamStatus trackResult) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = inputItem;
            final StreamStatus result = trackResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText = "";
                    removeDialog(3);
                    // The empty result is recognised by identity with StreamStatus.empty(). In that
                    // case only the item's title is used.
                    if (result == null || result == StreamStatus.empty()) {
                        trackTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        // The stream's current song goes below the item title after a blank line;
                        // for example "Radio", the line separator twice, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + nl + nl +
                                    result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Builds the five-line status block: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate, joined by the
                        // line separator.
                        StringBuilder statusTextBuilder = new StringBuilder();
                        statusTextBuilder.append(getString(result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                        )
                                .append(nl)
                                .append(getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners
                                        )
                                )
                                .append(nl)
                                .append(getString(R.string.metadata_peak_listeners,
                                                result.peakListeners
                                        )
                                )
                                .append(nl)
                                .append(getString(R.string.metadata_max_listeners,
                                                result.maxListeners
                                        )
                                )
                                .append(nl)
                                .append(getString(R.string.metadata_bitrate,
                                                result.bitrate
                                        )
                                )
                        ;
                        shoutcastText = statusTextBuilder.toString();
                    }
                    trackShoutcast = shoutcastText;
                    // These details are not filled by this method, so they are cleared to keep
                    // values from an earlier track from showing.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True only when the service is connected, a playlist exists, and the service holds the same
     * playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Negative positions are ignored; any other row starts playing at that index.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The track position becomes the item id and the group id names
     * the action, which is how onContextItemSelected tells what to do to which track. Only entries
     * whose flags are set are added, and the ringtone entry also needs isNotCellPhone to return
     * true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The track title heads the menu, and track info is offered for any existing item.
                menu.setHeaderTitle(audioItem.title);
                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotCellPhone()) {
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

    /**
     * Runs the chosen track action, with the item id as the track position and the group id as the
     * action. Unknown groups and id -1 go to the superclass. Every handled group returns true,
     * even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemID = menuItem.getItemId();
        if (itemID == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuItemGroupId = menuItem.getGroupId();
        Intent intent = null;
        switch (menuItemGroupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemID);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Set as ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                // Write-settings access is settled first; requestSoundPermission then checks the
                // storage permission.
                if (canWriteSettings()) {
                    requestSoundPermission(1, itemID);
                } else {
                    requestWriteSettingsPermission(1, itemID);
                }
                break;
            case 2:
                // Set as notification sound
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundPermission(2, itemID);
                } else {
                    requestWriteSettingsPermission(2, itemID);
                }
                break;
            case 3:
                // Set as alarm sound
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundPermission(3, itemID);
                } else {
                    requestWriteSettingsPermission(3, itemID);
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        StringResolver.resolve(this, defaultStationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            case 11:
                // Download to the cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemID);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Fresh request codes keep these PendingIntents distinct, since intents
                        // that differ only in extras would otherwise match an existing
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title and a pending load intent. It is
                        // wrapped in a PendingIntent and handed to the cache service along with
                        // the download.
                        intent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.TRACK_INDEX",
                                itemID);
                        intent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.PLAYER_TYPE",
                                0);
                        if (playPlaylist != null) {
                            intent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                    playPlaylist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358348_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.TITLE", title);
                        }
                        // Load intent for the saved playlist file, passed along as its own
                        // PendingIntent.
                        Intent loadIntent = Audio358348_PlaylistManager.createLoadIntent(this,
                                "Audio358348_playlist.json");
                        intent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode,
                                intent, 0
                        );
                        if (pendingIntent != null) {
                            // With the cache bound, the download is requested directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
                            // sent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemID);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                        // Same choice as in group 11, but without autoplay.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Needs the bound cache; cancelling has no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemID);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play this track instead of what's playing now
                playTrackAt(itemID);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null) {
                    // Pause acts only on the track that is current in the playlist the service is
                    // playing.
                    boolean playRQ = playlist.isSameAs(audioService.getPlaylist());
                    if (playRQ && playlist.isCurrentIndex(itemID)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null) {
                    boolean playRQ = playlist.isSameAs(audioService.getPlaylist());
                    if (playRQ && playlist.isCurrentIndex(itemID)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the playing track, the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, and only when
                    // the cache is bound. The list is redrawn if anything was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemID), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        // Cache only
                        cacheService.setProgress2(playlist.getUri(itemID), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemID);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deleted directly when the cache is bound, otherwise through a DELETE
                            // intent.
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart.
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
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, apply the saved modes again, sync the playlist into the service, and
     * redraw. NOT_LOADED falls back to expanding, and ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field changes. The service may adopt the new
                // playlist only if it is connected and either has no playlist or holds the same
                // one as before.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio358348_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes override whatever the loaded playlist carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (updateService) {
                        // updateService is true only when audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused session of this playlist makes the time label blink again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no usable saved playlist, so one is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio358348_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev731714.app806925.Audio358348.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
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
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with zero progress. Stopped
                // resets progress and clears the status text unless it is the no_track string.
                // Playing refreshes everything, which restarts progress updates, and Paused shows
                // play and blinks the time. The list is redrawn afterwards, and valueOf throws for
                // a null or unknown state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position from the service, or 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text is dropped while the
                // service is stopped and the status shows something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                // A message replaces the status text; a broadcast without one leaves the text as
                // it is.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, read on the background thread without a null check, so it must be set
         * before execute.
         */
        Audio358348 activity;

        /**
         * Walks every playlist item, aligns its cache entry with storage and playback, and returns
         * whether any entry changed. With a connected service it also marks the playing item
         * PLAYING, STREAMING or PAUSED, and stops entries that claim to play but are not current.
         * Without a service it only checks downloaded files. isCancelled is tested before each
         * item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                AudioCacheService cache = activity.cacheService;
                if (activity.audioService != null) {
                    AudioService service = activity.audioService;
                    boolean playingThis = activity.playlist.isSameAs(service.getPlaylist());
                    // When the service plays another playlist, isCurrent is computed against
                    // AudioItem.empty() rather than the service's item.
                    AudioItem currentItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (cache.isTracked(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            // A pinned entry keeps its flag only while the cache is enabled and
                            // its file exists.
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    cache.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are resumed only when downloading is allowed and the
                            // item is cacheable and not live.
                            if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    cache.downloadItem(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track mirrors the service: PLAYING or STREAMING while
                        // playing, PAUSED while paused. A stopped service leaves the entry alone,
                        // and that does not count as a change.
                        if (playingThis && isCurrent) {
                            if (service.isPlaying()) {
                                cache.setItemState(uri, service.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            } else {
                                if (!service.isPaused()) {
                                    continue;
                                }
                                cache.setItemState(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only file presence is checked, with the same pinned and
                    // downloaded rules as above but without playback states or queued downloads.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (cache.isTracked(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            if (cacheItem.pinned) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cache.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    cache.setItemFlag(uri, true);
                                } else {
                                    cache.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list when something changed, the task was not
         * cancelled, and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
