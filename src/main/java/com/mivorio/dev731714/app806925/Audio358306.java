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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Registers itself as the click listener of the transport and mode buttons in onCreate, and passes
 * itself for the first three constructor arguments of the PlaylistAdapter built in refreshAdapter,
 * so row taps reach onItemClick and row menus reach onCreateContextMenu.
 */
public class Audio358306 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with this
     * activity and the key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Background color last reported by onToolbarSwatchReady and applied to the music-controls
     * bar; it changes only when a color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * The receivers are created and registered with the LocalBroadcastManager in onStart and
     * unregistered and nulled in onStop; the null checks in onStart keep each one registered at
     * most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop, so its onPostExecute skips the list refresh after the
     * activity has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog: showTrackInfo resets it to 0,
     * onSaveInstanceState captures it while the dialog is showing, onCreate restores it, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the rows of the track-info dialog; fillTrackInfo sets them, they survive
     * recreation through the saved-instance bundle, and an empty or null value hides its row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the info dialog; set before showDialog(3), saved
     * under GettingTrackInfo, and cleared when showTrackInfo runs, when the fetch is cancelled, or
     * when an asset cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track details; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops the reference once results are being shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error; hasNewHtml compares
     * against it, so that stream is then shown with an empty status instead of being fetched
     * again. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; then the playlist
     * is loaded from or saved to the JSON file, the refresh action is offered, and onRestart and
     * onStop resync it. When false, onCreate builds the playlist directly from the arrays.
     */
    private boolean playlistExpandable;

    /**
     * When true, asks for track 0 to be played once playlist and service are both available;
     * onServiceConnected and refreshAdapter clear it after that attempt.
     */
    private boolean autoPlayFirst;

    /**
     * String resource handed to StringResolver.resolve for the share text when no now-playing text
     * can be built; the constructor sets it to -1.
     */
    int shareFallbackRes;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, used as a progress indicator by expanding and collapsing its action view;
     * null before the menu is built or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is found; saved in the bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and track index carried from
     * onContextItemSelected through the write-settings and storage-permission steps to setAsSound;
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode;

    /**
     * One Toast object reused by showToast, with its text replaced on each call.
     */
    private Toast toast;
    /**
     * Tint for the controls and for indicators that are on; inactiveColor tints indicators that
     * are off. Both start at the constructor value and are recomputed by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set once a bindService call for the playback service has been issued, so onStart does not
     * bind a second time before the connection arrives; cleared together with serviceBound in
     * onStop after unbinding.
     */
    private boolean bindPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; compared with the no_track string to decide whether the title should be
     * blanked.
     */
    private String statusText;

    /**
     * True while the track-info dialog is meant to be visible: showTrackInfo sets it, the dialog's
     * OK and cancel handlers clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Switches for the context-menu actions; onCreateContextMenu offers an action and
     * onContextItemSelected carries it out only when its switch is on. The constructor leaves
     * ringtone, notification and alarm off and share on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * Keeps the share item in the options menu as an always-shown action with an icon; when false
     * the item is removed.
     */
    private boolean shareMenuShown;

    /**
     * Phase of the blink: each blinker tick shows the time label when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * The playlist this screen lists; after onServiceConnected it may be the very object the
     * service holds, so index and state changes are then shared with the player.
     */
    private Playlist playlist;
    /**
     * Track to play once playlist and service are ready, from the AutoPlayTrack intent extra; -1
     * means none, and it is reset to -1 after the first attempt.
     */
    private int autoPlayTrack;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy;
     * onServiceDisconnected and onStop leave the reference in place, so most uses test it for null
     * rather than serviceBound.
     */
    private AudioService audioService;

    /**
     * Bound cache service; while it is null the download and delete actions fall back to starting
     * the cache service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cleared together with cacheBound when the cache service disconnects; cacheBound is also
     * cleared in onStop after unbinding.
     */
    private CacheConnection cacheBinding;
    private boolean cacheBound;

    /**
     * View references fetched lazily with findViewById; onStop nulls seekBar and titleView so they
     * are looked up again after a restart, and playTrackAt nulls titleView so setupSeekBar reloads
     * the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to the playback service, bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the calls below go straight
            // to that object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is set up now because its range and position come from the service.
            setupSeekBar();
            // A service already paused when the activity connects gets the blinking time label
            // that a Paused broadcast would otherwise have started.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the playlists: if the service holds a non-empty playlist that isSameAs
            // this one, the activity adopts the service's object and the adapter shows it; a
            // different non-empty service playlist is left untouched, and isCurrentPlaylistActive
            // then stays false for this screen.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps current index and playback state in one
                    // place for both sides.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one takes this screen's list, with
                    // startIndex 0 and auto-start off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested through the intent wins over autoPlayFirst; both are cleared
                // so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even when the playlist is still null, since it reads the persisted modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both file names are passed unchanged on each connection.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358306_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time label has been looked up do nothing and leave the
            // phase unchanged.
            if (currentTimeView != null) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the hidden label keeps its space
                // and the neighbouring controls do not shift while it blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service once a second, rescheduling itself
     * through seekBar.postDelayed only while the service reports playing, so the chain ends by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 serves as the none value for the pending request, shareFallbackRes, the display rotation
     * and the auto-play track.
     */
    public Audio358306() {
        shareFallbackRes = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playbackMode = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareMenuShown = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the share text for an item. With a title and any of artist, album, year, those follow
     * in parentheses, comma-separated in that order: title Song, artist A, empty album, year 1999
     * gives Song (A, 1999); year alone gives Song (1999). Without a title the URI alone is used. A
     * non-empty result is wrapped in the listening_to string; otherwise the empty string is
     * returned, which callers treat as the signal to use shareFallbackRes.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String s2 = audioitem.title;
            if (s2 != null && s2.length() > 0) {
                String s3 = audioitem.artist;
                String s4 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                String s6;
                if (s3 != null && s3.length() > 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (s4 != null && s4.length() > 0) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                if (s5 != null && s5.length() > 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                if (flag || flag1 || flag2) {
                    s6 = (new StringBuilder()).append(s2).append(" (").toString();
                    if (flag) {
                        s6 = (new StringBuilder()).append(s6).append(s3).toString();
                        if (flag1) {
                            s6 = (new StringBuilder()).append(s6).append(", ").append(s4).toString();
                        }
                        if (flag2) {
                            s6 = (new StringBuilder()).append(s6).append(", ").append(s5).toString();
                        }
                    } else if (flag1) {
                        s6 = (new StringBuilder()).append(s6).append(s4).toString();
                        if (flag2) {
                            s6 = (new StringBuilder()).append(s6).append(", ").append(s5).toString();
                        }
                    } else if (flag2) {
                        s6 = (new StringBuilder()).append(s6).append(s5).toString();
                    }
                    s6 = (new StringBuilder()).append(s6).append(")").toString();
                } else {
                    s6 = s2;
                }
                if (audioitem.isRemote()) {
                    String s7 = s6;
                    // s6 is non-empty here because the title was non-empty, so a remote item
                    // titled T with URI u gives T u.
                    if (s6.length() > 0) {
                        s7 = (new StringBuilder()).append(s6).append(" ").toString();
                    }
                    s = (new StringBuilder()).append(s7).append(audioitem.uri).toString();
                } else {
                    s = s6;
                }
            } else {
                String s1 = audioitem.uri;
                if (s1 != null && s1.length() > 0) {
                    s = audioitem.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, new Object[]{
                s
        }) : "";
    }

    /**
     * Storage step of setting a sound: stores the request, then acts at once if
     * WRITE_EXTERNAL_STORAGE is already granted (checkSelfPermission returns 0,
     * PERMISSION_GRANTED). Otherwise it asks, through a rationale dialog when the platform says
     * one should be shown, using the request kind as the permission request code so
     * onRequestPermissionsResult can finish the job.
     */
    private void applyWithStoragePermission(int i, int j) {
        pendingRequestCode = i;
        pendingRequestArg = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int l) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE;
                        // showConfirmDialog hands this one listener to both buttons.
                        switch (l) {
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            case -1:
                                // The stored kind (1, 2 or 3) becomes the request code, matched by
                                // the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio358306.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;

                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
            }
        } else {
            // Request kinds map to the sound types used by setAsSound and getSoundTypeName: 1 to 1
            // (ringtone), 2 to 2 (notification), 3 to 4 (alarm). Other kinds do nothing here.
            switch (i) {
                case 1:
                    setAsSound(j, 1);
                    break;

                case 2:
                    setAsSound(j, 2);
                    break;

                case 3:
                    setAsSound(j, 4);
                    break;
            }
            // Cleared on this granted path; the asking paths keep the request for the permission
            // callback.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist from its JSON file, passing how old, in
     * milliseconds, the saved file may be; the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long l) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.action.LOAD", null, this, Audio358306_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358306_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * The empty StreamStatus is compared by reference; any other instance is shown as listener
     * statistics. Artist, album and year are always cleared, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioitem, StreamStatus trackinfo) {
        String s;
        if (trackinfo != null && trackinfo != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and the
            // song: an item titled Radio whose stream reports Tune gives Radio, two line
            // separators, then Tune.
            trackInfoTitle = trackinfo.getSongTitle().length() > 0
                    ? audioitem.title + lineSeparator + lineSeparator + trackinfo.getSongTitle() : audioitem.title;
            // Five lines, joined by the line separator: online or offline status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each from a
            // formatted string resource.
            s = (new StringBuilder())
                    .append(getString(trackinfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, new Object[]{
                            Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)
                    })).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, new Object[]{
                            Integer.valueOf(trackinfo.peakListeners)
                    })).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, new Object[]{
                            Integer.valueOf(trackinfo.maxListeners)
                    })).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, new Object[]{
                            Integer.valueOf(trackinfo.bitrate)
                    })).toString();
        } else {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Shows the filled track-info dialog for an item; it can be called from fetch callbacks
     * because the dialog work is posted to handler.
     */
    void showTrackInfo(final AudioItem audioitem, final StreamStatus trackinfo) {
        // Cleared first so the progress dialog's cancel listener, which checks pendingTask, no
        // longer cancels a task whose result is already being shown.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards progress dialog 3 before info dialog 2 is filled and
                    // shown.
                    removeDialog(3);
                    fillTrackInfo(audioitem, trackinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioitem.uri);
                }

            });
        }
    }

    /**
     * Tints the shuffle indicator: the active color for SHUFFLE, and for SEQUENTIAL or any other
     * mode the shuffle drawable in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shufflemode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imagebutton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, persists it and
     * optionally toasts. SHUFFLE reorders the activity's playlist first; the service's playlist is
     * shuffled only when hasSameOrder reports its order differs from the activity's, or when the
     * activity has no playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist1 = null;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                boolean flag;
                if (playlist != null) {
                    flag = playlist1.hasSameOrder(playlist);
                } else {
                    flag = false;
                }
                if (!flag) {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            // Stored as the enum name, which loadPlaylistMode reads back with valueOf; commit
            // writes synchronously.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button toggles show a toast.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Picks icon and tint for the repeat indicator: repeat-one drawable in the active color for
     * ONE_TRACK, repeat drawable in the active color for ALL_TRACKS, repeat drawable in the
     * inactive color otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatmode) {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, persists it
     * as REPEAT_MODE and toasts a non-empty message. The service gets the mode through
     * setRepeatMode, not through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument;
     * the cancel listener covers back-press or outside-touch dismissal, which presses no button.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but counts as playing only when this screen's
     * playlist is the service's; with another playlist active the play button is shown. Visibility
     * 8 is View.GONE, so only one of the two takes space.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1;
        if (flag && isCurrentPlaylistActive()) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty file name; the service maps the name to a path,
     * and the file must exist there.
     */
    private boolean isCachedFileAvailable(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; with lastBadHtml null every
     * non-null URI passes.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Write-settings step of setting a sound: stores the request and asks for confirmation. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there; Cancel, any other button or dismissal drops the
     * request.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingRequestCode = i;
        pendingRequestArg = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int l) {
                switch (l) {
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }

        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; when the service has no playlist
        // yet, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The field playlist already refers to newPlaylist when the receiver calls this,
                // so an equal service playlist skips index recovery and only its playback state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is not the same list is left in place: the method
                    // returns without giving the new playlist to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Recovers the service's current track in the new list: the service's index is
                    // kept if it still points at the service's current item; otherwise the item is
                    // searched with indexOf, then by URI. Example: the current track sat at index
                    // 2 but the reloaded list has it at 5, so the search yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so anything reading
                // playbackState from it matches the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // startIndex is reset to 0 whenever a playlist is handed to the service, as at the
            // other hand-over sites.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Recomputes active and inactive tints and applies them to the control bar. i is a color, or
     * -1 to take the primary text color of the theme named by the toolbar_theme attribute; if that
     * attribute resolves to 0 the previous activeColor stays. The inactive color is the theme's
     * secondary text color relative to activeColor, or activeColor itself when no theme is found.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (j != 0) {
                i = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, j));
                activeColor = i;
            }
        } else {
            activeColor = i;
        }
        inactiveColor = activeColor;
        int k = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (k != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), activeColor);
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here whatever their mode; updateShuffleIndicator
        // and updateRepeatIndicator apply the mode-specific tints.
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as the given sound type (1 ringtone, 2 notification, 4
     * alarm). It needs mounted external storage, a playlist, a valid index and a non-live item,
     * and a ringtone also needs telephony. Each refusal shows a long toast naming the reason; the
     * service's answer comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int i, int j) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem obj;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    obj = playlist.getItem(i);
                } else {
                    obj = null;
                }
                if (obj != null) {
                    if (obj.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getSoundTypeName(j)
                        }), 1).show();
                    } else if (hasTelephony() || j != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", obj);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getSoundTypeName(j)
            }), 1).show();
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Plays the track at index i through the service. The playlist's current index moves even when
     * no service is bound, but the play intent is sent only when the adapter returns an item and
     * the service exists.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem obj;
        if (adapter != null) {
            obj = (AudioItem) adapter.getItem(i);
        } else {
            obj = null;
        }
        if (obj != null && audioService != null) {
            // The playlist object is handed over before the play intent, so the index in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The service's own play action and class are used for the intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", i);
            startService(intent);
            // Forces setupSeekBar to reload the title text from the service.
            titleView = null;
            // When not bound yet, the activity binds with the same intent (flag 1 is
            // BIND_AUTO_CREATE); onServiceConnected then sets up the seek bar.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, 1);
            } else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name; only 1, 2 and 4 are accepted and any other value
     * throws IllegalArgumentException, so request kind 3 must be translated to type 4 first.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: " + i);

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * without the arrays but with the fixed id, automatic source, persisted modes and this class
     * name goes into the manager's static slot first; the arrays travel as resource ids, with
     * SAVE_AFTER_EXPANDING set. The refresh animation runs until PLAYLIST_EXPANDED or an expanding
     * error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358306_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio358306/playlist_806925_731714_358306";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358306_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358306_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358306_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358306_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358306_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358306_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and may start auto-play. The first call creates the
     * adapter with this activity as its listeners; later calls swap the playlist in. The list then
     * scrolls to the row savePlaylistState stored under listIndex, or 0 if none.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358306));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play needs both playlist and service; without a service it is left to
        // onServiceConnected. It starts only when the service is stopped, or paused on a different
        // playlist, so a playing service is left alone. Example: service playing another list,
        // autoPlayTrack 3: nothing plays, yet autoPlayTrack is reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request the method ends here.
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, opened in private mode (0);
     * savePlaylistState uses the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF when none is stored; an unknown stored
     * name makes valueOf throw IllegalArgumentException. The fallbacks to the playlist's or
     * service's mode apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatmode = null;
        }
        if (repeatmode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.ShuffleMode shufflemode;
        if (sharedpreferences != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shufflemode = null;
        }
        if (shufflemode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences; refreshAdapter scrolls back to listIndex. Called from
     * onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for instance in an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds this screen's playlist by Playlist.isSameAs; it gates the seek
     * bar, the play/pause display, prev/next routing and the playback receiver.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the label visible after stopping, since the timer may have left it hidden mid-blink;
     * nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so it returns true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A phone type other than 0 (PHONE_TYPE_NONE) counts as telephony; a missing TelephonyManager
     * is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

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
     * Also clears any remembered request, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ties the seek bar to the service. It is enabled only when the service holds this screen's
     * playlist; then range and progress come from the service, both time labels are set, the
     * once-a-second updater starts if playing, and the play/pause buttons are synced. Otherwise
     * the bar is disabled and left as it is.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only after playTrackAt or onStop has nulled titleView,
                    // so a routine refresh keeps text set by broadcasts.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String s;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the active one;
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
     * Saves the current playlist to the JSON file through the playlist manager, passing the object
     * through its static slot; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.action.SAVE", null,
                this, Audio358306_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358306_playlist.json");
        Audio358306_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reads the persisted modes rather than the playlist's fields, so the indicators reflect what
     * the user last chose.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored; any other position plays through playTrackAt.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with group 6 for track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. Nothing is added for an invalid index, and the info entry only when
     * the item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358306_activity_title);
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
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is still pending,
     * the flow moves on to the storage step with the same kind and track; otherwise the request is
     * dropped. Every result still goes to super.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or 0 without a playlist, so pressing play switches the
                // service to this screen's list. Nothing happens until the service is bound.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }
        // Previous and next go to the service when this playlist is active; otherwise only the
        // local current index moves and the list is redrawn to show it, without starting playback.
        if (i == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        if (i == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast for the
        // new state.
        if (i == R.id.indicator_shuffle) {
            if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        if (i == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatmode = loadRepeatMode();
            switch (repeatmode) {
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

    /**
     * Runs the action for a row's context-menu entry. Every handled group returns true whether or
     * not the action could run; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Items without an id are passed on. For this activity's items the id is the track index
        // and the group selects the action; onCreateContextMenu follows the same scheme.
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLive();
                    // Stores the item and opens progress dialog 3; its onPrepareDialog starts the
                    // fetch that ends in showTrackInfo.
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm entries check the write-settings grant
                    // first; without it the user goes through requestWriteSettingsPermission, and
                    // onActivityResult later resumes with applyWithStoragePermission.
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String s = buildNowPlayingText(item);
                            // An empty built text falls back to listening_to with the string
                            // resolved from shareFallbackRes.
                            String text = s.length() == 0
                                    ? getString(R.string.listening_to, StringResolver.resolve(this, shareFallbackRes)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download and then play, for cacheable non-live items: builds a PendingIntent that
            // starts AudioService on this track with the playlist id, the manager's action prefix,
            // the title and a nested PendingIntent that reloads the playlist file, and passes it
            // as the download's auto-play intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        // Request codes come from IdGenerator.next(); PendingIntents under one
                        // request code whose intents differ only in extras would be treated as the
                        // same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358306_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio358306_PlaylistManager.createLoadIntent(this, "Audio358306_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download goes through it directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI and
                            // auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                }
                return true;

            // Download only, with AUTOPLAY false on the intent path; live or non-cacheable items
            // are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;

            // Both groups play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the index is valid;
            // the service then gets its own pause or stop action, and the intent carries no track
            // index.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Rewind: with this playlist active the player seeks to 0 and, if the cache service is
            // bound, the cached progress for the row is reset; with another playlist only the
            // cached progress is reset, and only with a bound cache service. The list is redrawn
            // when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Deletes the cached file for the row through the bound cache service, or with a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * Sets up the screen and decides where the playlist comes from: restored state, a manager
     * request already running, a load from the JSON file, or a build straight from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358306_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewstub.setInflatedId(-1);
            // A stub that yields no view is hidden (8 is View.GONE).
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(8);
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
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // Restores dialog, refresh and title state. restoringTrackInfo is true when the info
        // dialog was showing or a fetch was in progress, which makes the playlist load below use a
        // max age of 0 instead of a day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The title is restored before the service connects, so the last text stays visible
            // meanwhile.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack from the launching intent is consumed once the playlist and service are
        // both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent and the result
        // is expected as a broadcast to PlaylistManagerReceiver. Expandability is recomputed only
        // on a fresh start, since a restored bundle already holds it.
        if (Audio358306_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio358306_track_types, R.array.Audio358306_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expanding, not loading, shows the refresh animation.
            if (Audio358306_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358306_track_types, R.array.Audio358306_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000).
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the persisted modes and shown at once; no playlist file is read or written for
                // it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio358306/playlist_806925_731714_358306";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio358306_track_files,
                        R.array.Audio358306_track_titles, R.array.Audio358306_track_descriptions,
                        R.array.Audio358306_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadPlaylistMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info alert built around trackInfoView, 3 the
     * indeterminate progress shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int k) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // dialog so it is rebuilt next time; once showTrackInfo has cleared
                        // pendingTask, cancelling does nothing here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return dialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction holds; a refresh animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the item and service references before the activity goes
     * away.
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
     * Handles the options menu; items left unhandled, including the shuffle entries after their
     * mode is applied, go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;

            // Saves the list position before expanding, so refreshAdapter can scroll back once the
            // new playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries need a playlist; without one they pass to super.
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

            // Share text prefers what the service is playing: its now-playing text unless it
            // equals no_track, plus the URI of a remote current item. Without a service track the
            // playlist's current item is described instead, and an empty result falls back to
            // shareFallbackRes.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Example: now-playing text Tune on a remote item with URI u gives
                    // listening_to filled with Tune, then a space and u.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, StringResolver.resolve(this, shareFallbackRes)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Stores the list position and current track on every pause, so refreshAdapter can restore the
     * scroll position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown: for 2 it copies the stored texts into the
     * view, for 3 it starts the fetch that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Rows are filled only while showingTrackInfo holds and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider line and text become visible for a non-empty value and GONE (8)
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last row, so returning here skips no other row.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (i == 3) {
            // For dialog 3 the fetch depends on the item: live streams get stream metadata, assets
            // and other items get their tag details.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose last fetch failed goes straight to the dialog with an
                    // empty status instead of being fetched again.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamStatus trackinfo) {
                                showTrackInfo(item, trackinfo);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Records the URI so the next request for this stream skips the
                                // fetch.
                                lastBadHtml = item.uri;
                            }
                        });
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                // The dialog shows the tags' artist, album and year, blank when they can't be read.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackinfo) {
                        new Audio358306TrackInfoLoadedListener(Audio358306.this, item).onTrackInfo(trackinfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The path is the playlist folder plus the URI when a folder is set:
                        // folder music and URI a.mp3 give music/a.mp3; a null or empty folder
                        // leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        // An asset that cannot be opened still gets a dialog, built from the item
                        // alone with an empty status.
                        ioexception.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other item is fetched from its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the progress dialog is removed instead of being left up.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is shown; OFF and any other repeat mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applyWithStoragePermission. A grant (result 0,
     * PERMISSION_GRANTED) sets the pending track as the mapped sound type, with 3 mapped to alarm
     * type 4; a denial or empty result does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        switch (i) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestArg, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestArg, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingRequestArg, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, permissions, grantResults);
                break;
        }
        // The pending request is dropped after every result, including ones passed to super.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Resyncs an expandable playlist when the activity comes back: an expanded one is expanded
     * again from the arrays, a saved one is reloaded with a one-day max age, and other manager
     * states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio358306_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, under the same keys. The scroll offset is read from the
     * live dialog only while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a fetch still in progress stores its item.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The playback service is bound at most once per start; the flags keep an earlier bind
        // from being repeated. The START intent with player type 0 serves only for binding here.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // stay paired.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs with whatever audioService holds now; onServiceConnected calls it again when the
        // connection arrives.
        setupSeekBar();
    }

    /**
     * Releases what onStart acquired and saves an expandable playlist unless the manager is
     * already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio358306_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending at stop is unbound too.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the views are looked up again after a restart and setupSeekBar reloads the
        // title.
        titleView = null;
        seekBar = null;
        // Collapses the refresh indicator and forgets any remembered request.
        stopRefreshAnimation();
    }

    /**
     * i becomes the controls' background and j the control tint; a -1 for i leaves the background
     * unchanged, and a -1 for j makes applyThemeColors take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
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
     * Reacts to the playlist manager's results. Loaded and expanded playlists replace the
     * activity's, take the persisted modes, and are synced to the service and the list; NOT_LOADED
     * falls back to expanding from the arrays; an ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            // updateService is decided before the playlist is replaced: it stays true only when
            // the service exists and either has no playlist or holds one isSameAs the current
            // list. This also keeps audioService.setPlaylist below from running on a null service.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadPlaylistMode();
                // The loaded object comes from the manager's static slot; a null slot leaves
                // everything unchanged.
                Playlist loadedPlaylist = Audio358306_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist, with the persisted modes applied, is written back to
                    // the file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();
                    // Resumes the blinking label when the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the playlist is rebuilt from the resource
            // arrays.
            if ("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as for a load, without saving; the refresh animation stops whether or
            // not a playlist arrived.
            if ("com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadPlaylistMode();
                Playlist expandedPlaylist = Audio358306_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts carrying a status are inspected; PLAYLIST_SAVED needs no
            // action.
            if (!"com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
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

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored while the service
     * holds a different playlist, so playback started from another list does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and clears progress and time before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-runs setupSeekBar so range, position and the once-a-second
                    // updater follow the new track.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label directly; a missing extra counts as 0.
            if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text shows no_track. While the service is stopped and the title
            // shows something other than no_track, incoming text is blanked instead, so a stopped
            // player shows no track name.
            if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts with a message change the title; TRACK_CHANGED changes nothing
            // here.
            if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; every read in doInBackground goes
         * through this reference off the main thread.
         */
        Audio358306 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the service bound, active tells whether it holds this playlist; when it
                    // does not, currentItem is AudioItem.empty(), and the per-row player-state
                    // update below also requires active.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only URIs the cache service tracks have their entries reconciled.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry whose file is missing, or whose cache is
                                // disabled, gets setItemFlag false. An unpinned DOWNLOADED entry
                                // gets setItemFlag true when its file exists and is reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries start downloading when downloads are allowed and
                                // the item is cacheable and not live; PLAYING or STREAMING entries
                                // that are not the service's current track on this playlist become
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; any other player
                            // state leaves its entry as it is.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the flag and DOWNLOADED reconciliation runs; every
                    // tracked row counts as changed except pinned rows whose file is present and
                    // unpinned rows that are not DOWNLOADED.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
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
         * Redraws the list only when something changed and the task was not cancelled, for example
         * by onStop.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
