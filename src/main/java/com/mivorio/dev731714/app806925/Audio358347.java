/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, which it drives by starting that service with play, pause, stop, previous and next
 * intents. The activity hands its Playlist to the service. When both hold the same list, it adopts
 * the service's instance. Service state arriving as local broadcasts is mirrored into the seek
 * bar, time labels, title and play/pause buttons. Loading, expanding and saving the playlist run
 * in Audio358347_PlaylistManager, whose broadcasts replace the activity's playlist and resync the
 * service, while a bound AudioCacheService handles per-item downloads. Context-menu entries set
 * ringtone-type sounds after permission checks, share track text, manage cached downloads, or open
 * a track-info dialog filled by background metadata tasks, and shuffle and repeat choices persist
 * in shared preferences.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so onCreate and refreshAdapter pass this to the views
 * and the adapter.
 */
public class Audio358347
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**
     * Set to -1 by the constructor and read only as the argument to StringResolver.resolve, which
     * supplies the share text used when no track description can be built.
     */
    int listeningIndex;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection.onServiceConnected. Cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlayerType playerType;
    private int toolbarColor;
    private Toast toast;
    /**
     * Request code 1, 2 or 3 of a sound-setting request that is waiting on a permission dialog or
     * the system write-settings screen. Each path resets it to -1 when the request ends.
     */
    private int pendingRequestCode;
    /**
     * Holds the playlist position of the item picked from the context menu, later passed as
     * setRingtone's first argument. It is -1 when no request is pending.
     */
    private int pendingRequestType;
    /**
     * A cache sync task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Color for transport buttons and time labels. applyThemeColors overwrites the constructor
     * default once the themed views exist.
     */
    private int normalColor;
    /**
     * Color for the shuffle and repeat indicators in their inactive state. It starts as
     * normalColor and becomes the theme's secondary text color when a toolbar theme resolves.
     */
    private int activeColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Code that sends actions
     * also checks audioService, which is not cleared on disconnect.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart does not bind
     * a second time and onStop still unbinds a connection that is still pending.
     */
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the playlist and the service are available.
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    /**
     * Remembers a spinner request made before the options menu created refreshItem.
     * onCreateOptionsMenu replays it, and the flag survives rotation through the saved state.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * built by the manager (expandable) rather than straight from resources.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. It is saved and restored so onPrepareDialog
     * refills the dialog after a configuration change, and the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection pendingAction;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the time-label blink. Each titleBlinker tick shows the label when this is true,
     * hides it when false, then flips it.
     */
    private boolean titleBlinkVisible;
    /**
     * A Handler built with no arguments attaches to the looper of the thread constructing the
     * activity, so runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first of
     * refreshAdapter or onServiceConnected that finds both playlist and service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack;
    private View trackInfoView;
    /**
     * Saved scroll offset of the track-info dialog's description, restored by onPrepareDialog
     * after the layout pass.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the track-info dialog shows. onPrepareDialog hides each
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved in the instance state so a recreated
     * activity can tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing. It is written from a task
     * callback and read on the UI thread, and volatile makes each write visible to the other
     * thread. onPrepareDialog skips refetching that same URI.
     */
    volatile String lastBadHtml;
    /**
     * The refresh menu item, which expands as an action view while the playlist is expanding. It
     * is null when the menu has not been created yet or has no refresh action.
     */
    private MenuItem refreshItem;
    private static boolean enabledByDefault;
    /**
     * Shared by every instance to answer isParentReachable.
     */
    private static MivorioActivity.ParentChecker sharedHelper;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the elapsed-time label while playback is paused. It is started when a Paused state is
     * seen and stopped on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer titleBlinker;
    /**
     * Polls the service each second for the position while playing. bindSeekBar and the updater
     * itself post it.
     */
    private Runnable progressUpdater;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a Stopped state blanks the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The constructor only sets defaults and builds the callbacks. Values of -1 mark no pending
     * request, no auto-play track and unknown rotation. playerType is read again from preferences
     * in onStart.
     */
    public Audio358347() {
        this.listeningIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalColor = -536870913;
        this.activeColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Player binding callback. It runs after bindService from onStart or playTrack and
        // reconciles the activity's playlist with whatever the service already holds.
        this.playerConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is expected to be a ServiceBinder whose serviceRef yields the
                // AudioService. Any other binder type would fail the cast here.
                Audio358347.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                Audio358347.this.serviceBound = true;
                // Done first so the seek bar reflects the service's current track before any
                // playlist is swapped.
                Audio358347.this.bindSeekBar();
                // The blinker resumes when the activity reconnects to a service that is already
                // paused.
                if (Audio358347.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio358347.this.titleBlinker != null) {
                    Audio358347.this.titleBlinker.start();
                }
                if (Audio358347.this.playlist != null && Audio358347.this.audioService != null) {
                    Playlist playlist = Audio358347.this.audioService.getPlaylist();
                    // A service with no playlist or an empty one receives the activity's list,
                    // without auto-start, so the play button has something to play.
                    if (playlist == null || playlist.size() == 0) {
                        Audio358347.this.audioService.setPlaylist(Audio358347.this.playlist);
                        Audio358347.this.audioService.startIndex = 0;
                        Audio358347.this.audioService.setAutoStart(false);
                    } else if (Audio358347.this.playlist.isSameAs(playlist)) {
                        Audio358347.this.playlist = playlist;
                        Audio358347.this.audioService.startIndex = 0;
                        Audio358347.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio358347.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A track requested by the launching intent wins over the generic auto-play
                    // flag. Both are cleared so a later reconnect does not start playback again.
                    if (Audio358347.this.autoPlayTrack >= 0) {
                        Audio358347.this.playTrack(Audio358347.this.autoPlayTrack);
                        Audio358347.this.autoPlayTrack = -1;
                        Audio358347.this.autoPlayPending = false;
                    } else if (Audio358347.this.autoPlayPending) {
                        Audio358347.this.playTrack(0);
                        Audio358347.this.autoPlayPending = false;
                    }
                }
                // The indicators are refreshed from stored preferences because a fresh service may
                // report different modes.
                Audio358347.this.updateShuffleIndicator(Audio358347.this.getShuffleModeSetting());
                Audio358347.this.updateRepeatIndicator(Audio358347.this.getRepeatModeSetting());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its reference until onDestroy, so
                // checks of audioService alone still pass.
                Audio358347.this.serviceBound = false;
            }
        };
        // Cache binding callback. It selects and prefetches named cache data files as soon as the
        // cache service is available.
        this.cacheConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio358347.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                Audio358347.this.cacheBound = true;
                Audio358347.this.audioCacheService.switchTo("audio_cache.dat");
                Audio358347.this.audioCacheService.prefetch("Audio358347_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio358347.this.cacheBound = false;
                // A pending cache action is dropped when the cache service goes away.
                Audio358347.this.pendingAction = null;
            }
        };
        // Each tick toggles the elapsed-time label. Starting hidden, the first tick sets it
        // INVISIBLE (4), the next VISIBLE (0), and so on. It does nothing before the label has
        // been found.
        this.titleBlinker = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Audio358347.this.currentTimeView == null) {
                    return;
                }
                if (Audio358347.this.titleBlinkVisible) {
                    Audio358347.this.currentTimeView.setVisibility(0);
                } else {
                    Audio358347.this.currentTimeView.setVisibility(4);
                }
                Audio358347.this.titleBlinkVisible = !Audio358347.this.titleBlinkVisible;
            }
        });
        // Refreshes the seek bar and elapsed time from the service, then reposts itself one second
        // later only while the service reports playing, so the loop ends on its own after a pause
        // or stop.
        this.progressUpdater = new Runnable(){

            @Override
            public final void run() {
                if (Audio358347.this.audioService == null) {
                    return;
                }
                if (Audio358347.this.seekBar == null) {
                    return;
                }
                int n2 = Audio358347.this.audioService.getPosition();
                // -1 from getPosition means no position. The label then shows "0:00" rather than a
                // formatted negative time.
                if (n2 != -1) {
                    Audio358347.this.seekBar.setProgress(n2);
                    Audio358347.this.setCurrentTimeText(TimeFormatter.format(n2));
                } else {
                    Audio358347.this.seekBar.setProgress(n2);
                    Audio358347.this.setCurrentTimeText("0:00");
                }
                if (Audio358347.this.audioService.isPlaying()) {
                    Audio358347.this.seekBar.postDelayed(Audio358347.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
     * album "B" alone gives "Song (B)"; no artist, album or year leaves "Song". A web uri is added
     * after a space. An empty title falls back to the uri alone. Without any text the result is
     * empty, so callers can fall back to the app name.
     */
    private String describeTrack(AudioItem audioItem) {
        String string3 = "";
        if (audioItem != null) {
            String string2 = audioItem.title;
            if (string2 != null && string2.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Each detail counts only when non-null and non-empty. The three flags pick one of
                // the bracket layouts below.
                boolean bl3 = artist != null && artist.length() > 0;
                boolean bl4 = album != null && album.length() > 0;
                boolean bl5 = year != null && year.length() > 0;
                if (bl3 || bl4 || bl5) {
                    String details = string2 + " (";
                    if (bl3) {
                        details = details + artist;
                        if (bl4) {
                            details = details + ", " + album;
                        }
                        if (bl5) {
                            details = details + ", " + year;
                        }
                    } else if (!bl4) {
                        if (bl5) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (bl5) {
                            details = details + ", " + year;
                        }
                    }
                    string2 = details + ")";
                }
                // For a remote item the uri follows the title text after one space. A local item
                // keeps only the title text.
                string3 = audioItem.isRemote() ? (string2.length() > 0 ? string2 + " " : string2) + audioItem.uri : string2;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string3 = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. An empty string passes
        // through unformatted, which is how callers detect the fallback case.
        return string3.length() > 0 ? this.getString(R.string.listening_to, new Object[]{string3}) : "";
    }

    /**
     * Maps a sound type to its display label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws, and setRingtone's shown callers pass only these three.
     */
    private String getRingtoneTypeLabel(int n2) {
        int n3;
        switch (n2) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n2);
            }
            case 1: {
                n3 = R.string.ringtone;
                break;
            }
            case 2: {
                n3 = R.string.notification_sound;
                break;
            }
            case 4: {
                n3 = R.string.alarm_sound;
            }
        }
        return this.getString(n3);
    }

    /**
     * First step of setting a sound: it records the request, then either sets the sound at once
     * when storage permission is already granted or asks for it. The answer returns through
     * onRequestPermissionsResult under request code n2.
     */
    private void requestRingtonePermission(int n2, int n3) {
        int n4 = R.string.file_save_permission_request;
        this.pendingRequestCode = n2;
        this.pendingRequestType = n3;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while write access to
        // external storage is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system wants a rationale, the explanation dialog comes first and the
            // runtime request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(n4), new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialogInterface, int n2) {
                        // The one listener serves both buttons. -1 is the positive button and
                        // falls through to the permission request, -2 is the negative button, and
                        // both the negative button and any other value clear the pending request.
                        switch (n2) {
                            default: {
                                Audio358347.this.pendingRequestCode = -1;
                                Audio358347.this.pendingRequestType = -1;
                                return;
                            }
                            case -2: {
                                Audio358347.this.pendingRequestCode = -1;
                                Audio358347.this.pendingRequestType = -1;
                                return;
                            }
                            case -1: 
                        }
                        // The stored code is used because n2 here is the button value, not the
                        // request code.
                        ActivityCompat.requestPermissions(Audio358347.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio358347.this.pendingRequestCode);
                    }
                }, new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio358347.this.pendingRequestCode = -1;
                        Audio358347.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n2);
            return;
        }
        // Codes 1, 2 and 3 map to sound types 1, 2 and 4 respectively, and n3 is the item
        // position.
        switch (n2) {
            default: {
                break;
            }
            case 1: {
                this.setRingtone(n3, 1);
                break;
            }
            case 2: {
                this.setRingtone(n3, 2);
                break;
            }
            case 3: {
                this.setRingtone(n3, 4);
            }
        }
        // The request was completed synchronously, so nothing is left pending.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Shown when the app may not write system settings. OK opens the system screen for this
     * package, and its return arrives in onActivityResult under request code 50 with the pending
     * request still stored.
     */
    private void requestWriteSettingsPermission(int n2, int n3) {
        int n4 = R.string.write_settings_permission_request;
        this.pendingRequestCode = n2;
        this.pendingRequestType = n3;
        this.showConfirmDialog(this.getString(n4), new DialogInterface.OnClickListener(){

            public final void onClick(DialogInterface dialogInterface, int n2) {
                switch (n2) {
                    default: {
                        Audio358347.this.pendingRequestCode = -1;
                        Audio358347.this.pendingRequestType = -1;
                        return;
                    }
                    case -2: {
                        Audio358347.this.pendingRequestCode = -1;
                        Audio358347.this.pendingRequestType = -1;
                        return;
                    }
                    case -1: 
                }
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                Audio358347.this.startActivityForResult(intent, 50);
            }
        }, new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialogInterface) {
                Audio358347.this.pendingRequestCode = -1;
                Audio358347.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite((Context)this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, as on Wi-Fi-only tablets. A missing
     * manager is treated as a device with phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Validates the request in order: mounted external storage, a playlist, a valid item, a
     * non-live item, and phone service for ringtones. The first failure shows a long toast and
     * stops. The work itself runs in SetRingtoneService.
     */
    private void setRingtone(int n2, int n3) {
        AudioItem audioItem = null;
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(n3)}), (int)1).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
            return;
        }
        if (this.playlist.isValidIndex(n2)) {
            audioItem = this.playlist.getItem(n2);
        }
        if (audioItem == null) {
            Toast.makeText((Context)this, (int)R.string.error_could_not_get_selected_item, (int)1).show();
            return;
        }
        if (audioItem.type.isLive()) {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(n3)}), (int)1).show();
            return;
        }
        // Only the ringtone type (1) needs telephony. Notification and alarm sounds are still
        // allowed on devices without it.
        if (!this.hasPhoneService() && n3 == 1) {
            Toast.makeText((Context)this, (int)R.string.unable_to_set_ringtone_on_wifi, (int)1).show();
            return;
        }
        // The item, its playlist folder and the sound type go to SetRingtoneService, which reports
        // back through the RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent((Context)this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", n3);
        this.startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int n2, String[] arrstring, int[] arrn) {
        switch (n2) {
            default: {
                super.onRequestPermissionsResult(n2, arrstring, arrn);
                break;
            }
            case 1: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingRequestType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingRequestType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingRequestType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onActivityResult(int n2, int n3, Intent intent) {
        // Code 50 is the return from the write-settings screen. If the app may now write settings,
        // the flow continues to the storage permission step with the saved request. Otherwise the
        // request is abandoned.
        if (n2 == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(n2, n3, intent);
    }

    /**
     * One Toast is created once and reused, so a new message replaces the one on screen instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String string2) {
        if (string2 != null && string2.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", (int)0);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)string2);
                this.toast.show();
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and checked by the
     * Stopped handling. The view is looked up lazily because onStop and playTrack clear titleView.
     */
    private void setTrackTitle(String string2) {
        this.statusText = string2;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText((CharSequence)string2);
        }
    }

    private void setCurrentTimeText(String string2) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)string2);
        }
    }

    private void setTotalTimeText(String string2) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence)string2);
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * activity's playlist. Passing true while the service plays another list still shows the play
     * button. GONE is 8 and VISIBLE is 0.
     */
    private void updatePlayPauseButtons(boolean bl2) {
        bl2 = bl2 && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (bl2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (bl2) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * Named preference file holding the shuffle and repeat choices. The list position and playback
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
    }

    /**
     * A missing key yields OFF. A stored name is turned into the enum by valueOf, which throws
     * IllegalArgumentException for a name that is not a constant. The playlist and service are
     * consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            String string2 = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(string2);
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same resolution as getRepeatModeSetting, with SEQUENTIAL as the default when the
     * PLAYLIST_MODE key is missing.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            String string2 = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(string2);
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Lower-cases the type name, so it returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SHUFFLE tints the icon with normalColor. SEQUENTIAL and any other mode reset the shuffle
     * icon and tint it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n2;
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    n2 = this.normalColor;
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n2 = this.activeColor;
                }
            }
            imageButton.setColorFilter(n2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. After the switch, ALL_TRACKS and ONE_TRACK end up
     * tinted with normalColor, while OFF and the default tint the plain repeat icon with
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n2;
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    n2 = this.normalColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n2 = this.normalColor;
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n2 = this.activeColor;
                }
            }
            imageView.setColorFilter(n2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the activity's playlist, the
     * indicator and the REPEAT_MODE preference. It then shows the optional message, and null or
     * empty text means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string2) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatModeSetting reads the new
                // value.
                editor.commit();
            }
        }
        if (string2 != null && string2.length() > 0) {
            this.showToast(string2);
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, reshuffling each
     * when switching to SHUFFLE. It also updates the indicator, stores PLAYLIST_MODE and shows the
     * optional message. Turning shuffle off changes only the mode field and does not reorder
     * anything.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string2) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Skipped when hasSameOrder reports that the service list follows the activity's list,
            // which was just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (string2 != null && string2.length() > 0) {
            this.showToast(string2);
        }
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by the button value.
     * The cancel listener covers back-press dismissal.
     */
    private void showConfirmDialog(String string2, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(string2).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Starts playback of position n2. It marks the index on the playlist, gives the playlist to
     * the service without auto-start, and sends the service's play action with TRACK_INDEX.
     * Nothing happens when the adapter has no item at n2 or the service is not connected yet.
     */
    private void playTrack(int n2) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n2);
        }
        // The item comes from the adapter rather than the playlist, so recyclerView must already
        // be set, as onCreate does.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(n2) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", n2);
            this.startService(intent);
            // Clearing titleView makes bindSeekBar fetch the now-playing text again, since it sets
            // the title only when no title view is cached.
            this.titleView = null;
            // Flag 1 is Context.BIND_AUTO_CREATE. When no connection exists yet, bindSeekBar runs
            // later from onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                super.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.bindSeekBar();
        }
    }

    /**
     * The transport buttons, the receivers and the seek bar act only when this is true, that is,
     * when the service's playlist isSameAs the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The MAX_AGE_MILLISECS extra
     * limits how old it may be. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long l2) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.action.LOAD", null, (Context)this, Audio358347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358347_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", l2);
        this.startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. It registers an empty
     * playlist shell with the current modes and key as the manager's current playlist, then starts
     * the EXPAND action and the refresh spinner. PLAYLIST_EXPANDED later delivers the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio358347_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same key as the resource-built playlist in onCreate.
        playlistExpander.key = "Audio358347/playlist_806925_731714_358347";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleModeSetting();
        playlistExpander.repeatMode = this.getRepeatModeSetting();
        playlistExpander.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        // The shell is handed over through a static on the manager before the service starts,
        // since the intent carries only resource ids and the file name.
        Audio358347_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358347_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358347_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358347_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358347_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358347_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Publishes the activity's playlist through the manager's static slot, then starts the SAVE
     * action that writes it under the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.action.SAVE", null, (Context)this, Audio358347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358347_playlist.json");
        Audio358347_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Writes to the activity's private preferences the first fully visible row, the playlist's
     * playback state and its current track. No visible row (-1) is stored as 0. refreshAdapter
     * reads listIndex back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int n2 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        int n3 = n2 == -1 ? 0 : n2;
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", n3);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * n2 of -1 means no toolbar swatch color. The normal color then comes from the toolbar theme's
     * primary text color when that theme attribute resolves, otherwise the previous value stays.
     * activeColor is the theme's secondary text color derived from normalColor, or equals
     * normalColor when no theme resolves. The colors are then applied to each control that exists.
     */
    private void applyThemeColors(int n2) {
        if (n2 != -1) {
            this.normalColor = n2;
        } else {
            int n3 = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
            if (n3 != 0) {
                this.normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext((Context)this, n3));
            }
        }
        this.activeColor = this.normalColor;
        n2 = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
        if (n2 != 0) {
            this.activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext((Context)this, n2), this.normalColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.normalColor);
        }
        TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.normalColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.normalColor);
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, and
     * restores the saved scroll row. It then performs any pending auto-play once a service is
     * connected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358347);
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int n2 = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n2);
            }
        }
        // Without a playlist or a service, the pending auto-play requests are kept for
        // onServiceConnected.
        if (this.playlist == null || this.audioService == null) return;
        if (this.autoPlayTrack >= 0) {
            boolean bl2 = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Playback starts only when the service is stopped, or is paused on a different
            // playlist. A service paused on this same list keeps its position, and a playing
            // service is never interrupted. The requested track is dropped either way.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !bl2) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean bl3 = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !bl3) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * If the menu item is not there yet, the request is stored in startProgress for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgress = false;
            return;
        }
        this.startProgress = true;
    }

    /**
     * Also clears a stored request, so a menu created later does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgress = false;
    }

    /**
     * Looks up the seek bar again and enables it only while the service plays this activity's
     * playlist. The bar's maximum is the track duration and its progress the current position,
     * labels show both, and the one-second updater starts when playing. The play/pause buttons are
     * set as well.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // A position or duration of -1 is shown as "0:00" rather than formatted.
                int n2 = this.audioService.getPosition();
                if (n2 != -1) {
                    this.seekBar.setProgress(n2);
                    this.setCurrentTimeText(TimeFormatter.format(n2));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                n2 = this.audioService.getDuration();
                if (n2 != -1) {
                    this.setTotalTimeText(TimeFormatter.format(n2));
                } else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags (fromUser true) seek, and only while this playlist is the one
            // playing. Progress changes made in code do not feed back into the service.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                public final void onProgressChanged(SeekBar seekBar, int n2, boolean bl2) {
                    if (bl2 && Audio358347.this.audioService != null) {
                        if (Audio358347.this.isPlayingThisPlaylist()) {
                            Audio358347.this.audioService.seekTo(n2);
                        }
                        Audio358347.this.setCurrentTimeText(TimeFormatter.format(n2));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
    }

    /**
     * Fills the track-info fields from an item and optional stream status and shows dialog 2,
     * after closing progress dialog 3. It is called from task callbacks, so the work is posted to
     * the UI handler. A null status is treated like the empty one.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        // The fetch is finished, so nothing pending is saved in the instance state.
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler == null) return;
        this.handler.post(new Runnable(){

            public final void run() {
                String string2;
                Audio358347.this.removeDialog(3);
                // StreamStatus.empty() is compared by identity as the "no data" result. Then only
                // the item's title and description appear.
                if (streamStatus != null && streamStatus != StreamStatus.empty()) {
                    String separator = System.getProperty("line.separator");
                    Audio358347.this.trackInfoTitle = streamStatus.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamStatus.getSongTitle() : audioItem.title;
                    string2 = new StringBuilder()
                            .append(Audio358347.this.getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                            .append(Audio358347.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners)})).append(separator)
                            .append(Audio358347.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamStatus.peakListeners)})).append(separator)
                            .append(Audio358347.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamStatus.maxListeners)})).append(separator)
                            .append(Audio358347.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamStatus.bitrate)})).toString();
                } else {
                    Audio358347.this.trackInfoTitle = audioItem.title;
                    string2 = "";
                }
                Audio358347.this.trackInfoShoutcast = string2;
                // Artist, album and year are cleared because a stream's status carries none of
                // them.
                Audio358347.this.trackInfoArtist = "";
                Audio358347.this.trackInfoAlbum = "";
                Audio358347.this.trackInfoYear = "";
                Audio358347.this.trackInfoDescription = audioItem.description;
                Audio358347.this.trackInfoScrollY = 0;
                Audio358347.this.showingTrackInfo = true;
                Audio358347.this.showDialog(2);
                Audio358347.this.differsFromLastBad(audioItem.uri);
            }
        });
    }

    /**
     * True when the URI is non-null and differs from the last stream that returned no metadata. A
     * null URI gives false.
     */
    private boolean differsFromLastBad(String string2) {
        return string2 != null && !string2.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the service's current track when it plays the same playlist as the one just loaded.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds the activity's current playlist, only the player
                // state is copied. Otherwise it must be the same playlist by isSameAs, or the
                // service is left untouched.
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own current index is kept when the item at that index is still
                    // its current item. Otherwise the current item is searched in the new list,
                    // first as an item and then by URI. If the item is found at position 2, the
                    // loaded list's current index becomes 2, and an invalid index leaves the
                    // loaded list unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied in both branches so the adapter shows the service's real playback state
                // on the new instance.
                playlist.playbackState = this.audioService.getState();
            }
            // Even a service with no playlist receives the loaded one, playing from index 0 as
            // startIndex.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio358347_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared helper with the "material" argument to decide whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio358347.sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int n2) {
        if (n2 < 0) {
            return;
        }
        this.playTrack(n2);
        Audio358347.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int n2 = view.getId();
        if (n2 == R.id.play) {
            if (this.audioService == null) return;
            // Play always hands the activity's playlist to the service first, so pressing play
            // also switches the service over from another list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
            // Plays the playlist's current index, or index 0 when there is no playlist.
            n2 = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", n2);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio358347.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (n2 == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
            return;
        }
        if (n2 == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
            return;
        }
        if (n2 == R.id.prev) {
            // While another list is playing, or nothing is, previous only steps the local current
            // index and redraws the rows. Playback is not started.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, (Context)this, this.audioService.getClass()));
                return;
            } else {
                if (this.playlist == null) {
                    Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
                    return;
                }
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
        }
        if (n2 == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass()));
                return;
            } else {
                if (this.playlist == null) {
                    Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
                    return;
                }
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
        }
        if (n2 == R.id.indicator_shuffle) {
            // A two-state toggle: anything other than SEQUENTIAL, SHUFFLE included, turns shuffle
            // off.
            if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
        }
        if (n2 != R.id.indicator_repeat) return;
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The ALL_TRACKS
        // case falls out of the switch to the final OFF call, and any other value does nothing.
        switch (this.getRepeatModeSetting()) {
            default: {
                return;
            }
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: 
        }
        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance((Context)this);
        this.setToolbarTitle(R.string.Audio358347_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own root id in place.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean bl2 = false;
        if (bundle != null) {
            // bl2 becomes true when the track-info dialog was open or a fetch was pending. Either
            // case makes the playlist load below accept a cached file of any age.
            bl2 = false | (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            bl2 |= this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // Only a fresh start honors AutoPlayTrack. On recreation with a saved bundle the track was
        // already handled.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not busy, the playlist is either loaded from its saved file
        // (expandable) or built at once from the four resource arrays.
        if (!Audio358347_PlaylistManager.isBusyLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio358347_track_types, R.array.Audio358347_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A restored activity with track info in play passes 0
                // instead of that limit.
                long l2 = !this.showingTrackInfo && !bl2 ? 86400000L : 0L;
                this.loadPlaylist(l2);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio358347/playlist_806925_731714_358347";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources((Context)this, R.array.Audio358347_track_files, R.array.Audio358347_track_titles, R.array.Audio358347_track_descriptions, R.array.Audio358347_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleModeSetting();
                trackExpander.repeatMode = this.getRepeatModeSetting();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshAdapter();
            }
        } else {
            // The manager is still loading from an earlier instance, so its broadcast will deliver
            // the playlist. A fresh start only needs to compute whether the refresh action
            // applies.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio358347_track_types, R.array.Audio358347_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio358347_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme, since the toolbar swatch
        // is not known yet.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int n2) {
        switch (n2) {
            default: {
                return super.onCreateDialog(n2);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    // Both closing paths clear the flag so the dialog is not reopened after
                    // recreation.
                    public final void onClick(DialogInterface dialogInterface, int n2) {
                        Audio358347.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio358347.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog((Context)this);
        progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog cancels the running fetch and forgets the item,
                // so no info dialog follows. A cancel with no task leaves the dialog as is.
                if (Audio358347.this.pendingTask != null) {
                    Audio358347.this.pendingTask.cancel(true);
                    Audio358347.this.pendingTask = null;
                    Audio358347.this.pendingTrackItem = null;
                    Audio358347.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a manager-built playlist. A spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone service, matching setRingtone's check for type 1.
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and progress dialog 3 is shown. onPrepareDialog then
        // starts the matching fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a sound after two permission steps. The write-settings screen comes
        // first when needed, and otherwise the storage permission check runs, with the group id as
        // the request code.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Share sends plain text through an ACTION_SEND chooser-less intent. Missing items or
            // playlists show a long toast instead.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeTrack(audioItem);
                            // An empty description falls back to listening_to with
                            // StringResolver.resolve.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{StringResolver.resolve(this, this.listeningIndex)}) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText((Context)this, (int)R.string.error_could_not_get_selected_item, (int)1).show();
                        }
                    } else {
                        Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download-then-play. The play intent is wrapped in a PendingIntent carrying the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads the playlist, and the cache service fires it when the download finishes.
            // Live and non-cacheable items do nothing.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, (Context)this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358347_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio358347_PlaylistManager.createLoadIntent(this, "Audio358347_playlist.json");
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // when intent and request code match, so each wrapper gets its own request
                        // code from IdGenerator.next().
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText((Context)this, (int)R.string.error_unable_to_start_audio_service, (int)1).show();
                            return true;
                        }
                        // Without a bound cache service, the same download-with-autoplay request
                        // goes as a DOWNLOAD intent to a started AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        Audio358347.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Download only. It uses the bound cache service when present, else a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling a download needs a bound cache service. Without one the entry does
            // nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14: 
            case 15: {
                this.playTrack(itemId);
                Audio358347.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (group 17) act only on the row that is the current item of the
            // playlist the service is playing. Other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Resets playback progress to 0. For the current row of the playing list the service
            // also seeks to 0, and the cache service's stored progress is zeroed when it is bound.
            // The list redraws only if something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the item's cached file through the bound cache service, or through a DELETE
            // intent when unbound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl2;
        switch (menuItem.getItemId()) {
            default: {
                bl2 = false;
                break;
            }
            case R.id.share: {
                String string2 = "";
                // From the service: the now-playing text in listening_to form, skipped when it
                // equals no_track, plus the uri of a remote current item. Without a track, the
                // playlist's current item is described instead.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string2 = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (string2.length() > 0) {
                            string2 = string2 + " ";
                        }
                        string2 = string2 + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string2 = this.describeTrack(this.playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with StringResolver.resolve.
                String shareText = string2.length() == 0 ? this.getString(R.string.listening_to, new Object[]{StringResolver.resolve(this, this.listeningIndex)}) : string2;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                bl2 = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
                bl2 = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is replaced, so refreshAdapter
                // can restore it afterwards.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio358347.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                bl2 = true;
                break;
            }
            case R.id.goto_current_track: {
                // This menu entry always reports that there is no current track.
                bl2 = true;
                Toast.makeText((Context)this, (int)R.string.no_current_track, (int)1).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl2 = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl2 = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl2 = true;
                    break;
                }
                bl2 = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl2 = true;
                    break;
                }
                bl2 = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl2 = true;
                    break;
                }
                bl2 = false;
            }
        }
        if (bl2) return true;
        if (super.onOptionsItemSelected(menuItem)) return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int n2, Dialog dialog) {
        super.onPrepareDialog(n2, dialog);
        if (n2 == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                titleText.setText((CharSequence)(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream-status and description sections each show or hide
            // their heading, divider and text as a group.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText((CharSequence)this.trackInfoArtist);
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText((CharSequence)this.trackInfoAlbum);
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText((CharSequence)this.trackInfoYear);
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText((CharSequence)this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The scroll is posted so it runs after the dialog's layout pass, when the
                    // scroll view has a measured content height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            public final void run() {
                                scrollView.scrollTo(0, Audio358347.this.trackInfoScrollY);
                            }
                        });
                    }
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
            return;
        }
        if (n2 != 3) return;
        final AudioItem item = this.pendingTrackItem;
        if (item == null) {
            // With no pending item the progress dialog has nothing to wait for. Its removal is
            // posted so it happens outside this prepare callback.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    public final void run() {
                        Audio358347.this.removeDialog(3);
                    }
                });
            }
            return;
        }
        // Live streams are fetched for status unless the same URI came back empty last time. In
        // that case the empty status is shown at once without another network request.
        if (item.type.isLive()) {
            if (this.differsFromLastBad(item.uri)) {
                this.pendingTrackItem = item;
                MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener(){

                    public final void onError(String message, int code) {
                    }

                    // A cancelled task delivers no result.
                    public final void onResult(StreamStatus streamStatus) {
                        // The URI is remembered as empty when the fetch returns null or the empty
                        // status, and cleared on success, so the next request for it fetches
                        // again.
                        if (streamStatus == null || streamStatus == StreamStatus.empty()) {
                            Audio358347.this.lastBadHtml = item.uri;
                        } else {
                            Audio358347.this.lastBadHtml = null;
                        }
                        Audio358347.this.showTrackInfo(item, streamStatus);
                    }
                };
                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamListener);
                this.pendingTask = metadataFetchTask;
                metadataFetchTask.execute(new String[]{item.uri});
                return;
            }
            this.showTrackInfo(item, StreamStatus.empty());
            return;
        }
        this.pendingTrackItem = item;
        TrackInfoListener fileListener = new TrackInfoListener(){

            // A cancelled task delivers no result. The tags' artist, album and year are shown.
            public final void onTrackInfo(TrackInfo trackInfo) {
                new Audio358347TrackInfoLoadedListener(Audio358347.this, item).onTrackInfo(trackInfo);
            }
        };
        // Packaged assets are read through an AssetFileDescriptor. Other non-live items go to
        // RemoteInfoTask with their URI.
        if (item.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
            this.pendingTask = assetInfoTask;
            try {
                String uri = item.uri;
                String folder = this.playlist != null ? this.playlist.folder : null;
                // A non-empty folder is prefixed, so folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.pendingTask = null;
                this.pendingTrackItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable(){

                        public final void run() {
                            Audio358347.this.showTrackInfo(item, null);
                        }
                    });
                }
                return;
            }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
        this.pendingTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{item.uri});
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus status = Audio358347_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status != PlaylistStatus.SAVED) return;
        this.loadPlaylist(86400000L);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType((Context)this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with player type 0 only brings the service up through binding.
            // Playback starts later through play intents.
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, (Context)this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            super.bindService(intent, this.playerConnection, 1);
        }
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Shows state right away when the service was already bound. Otherwise onServiceConnected
        // does it.
        this.bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio358347_PlaylistManager.isBusySaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even when the connection has not arrived yet, so a pending bind does not outlive
        // the activity.
        if (this.serviceBound || this.serviceBinding) {
            super.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        // The blinker may have left the label hidden, so it is made visible again before the
        // screen is left.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(0);
        }
        // The cached views are dropped so they are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int n2, int n3) {
        LinearLayout linearLayout;
        if (n2 != -1) {
            this.toolbarColor = n2;
            linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n3);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Set once when the class loads and shared by every instance.
        enabledByDefault = true;
        sharedHelper = new MivorioActivity.ParentChecker();
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Each broadcast is ignored unless the
     * service is playing this activity's playlist, so another list's events do not alter this
     * screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio358347.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    // Preparing: the title shows the new now-playing text, the pause button
                    // appears, blinking stops and progress resets to 0 before playback begins.
                    case Preparing: {
                        if (Audio358347.this.audioService != null) {
                            Audio358347.this.setTrackTitle(Audio358347.this.audioService.getNowPlayingText());
                        }
                        Audio358347.this.updatePlayPauseButtons(true);
                        if (Audio358347.this.titleBlinker != null && Audio358347.this.currentTimeView != null) {
                            Audio358347.this.titleBlinker.stop();
                            Audio358347.this.currentTimeView.setVisibility(0);
                        }
                        if (Audio358347.this.seekBar != null) {
                            Audio358347.this.seekBar.setProgress(0);
                        }
                        Audio358347.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing: bindSeekBar reads the new duration and starts the once-a-second
                    // position updater.
                    case Playing: {
                        Audio358347.this.bindSeekBar();
                        Audio358347.this.updatePlayPauseButtons(true);
                        if (Audio358347.this.titleBlinker != null && Audio358347.this.currentTimeView != null) {
                            Audio358347.this.titleBlinker.stop();
                            Audio358347.this.currentTimeView.setVisibility(0);
                            break;
                        }
                        break;
                    }
                    // Paused: the play button returns and the elapsed time starts blinking.
                    case Paused: {
                        Audio358347.this.updatePlayPauseButtons(false);
                        if (Audio358347.this.titleBlinker == null) break;
                        Audio358347.this.titleBlinker.start();
                        break;
                    }
                    // Stopped: progress and time reset and blinking ends. The title is blanked
                    // unless it already shows no_track.
                    case Stopped: {
                        if (Audio358347.this.seekBar == null) {
                            Audio358347.this.seekBar = (SeekBar)Audio358347.this.findViewById(R.id.seekbar);
                        }
                        if (Audio358347.this.seekBar != null) {
                            Audio358347.this.seekBar.setProgress(0);
                        }
                        Audio358347.this.setCurrentTimeText("0:00");
                        Audio358347.this.updatePlayPauseButtons(false);
                        if (Audio358347.this.titleBlinker != null && Audio358347.this.currentTimeView != null) {
                            Audio358347.this.titleBlinker.stop();
                            Audio358347.this.currentTimeView.setVisibility(0);
                        }
                        if (Audio358347.this.statusText == null) break;
                        if (Audio358347.this.statusText.equals(Audio358347.this.getString(R.string.no_track))) break;
                        Audio358347.this.setTrackTitle("");
                    }
                }
                // Each state change redraws the rows, so the adapter can show which row is
                // playing.
                RecyclerView.Adapter adapter = Audio358347.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            // A missing SEEK_POSITION extra reads as 0.
            if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio358347.this.seekBar == null) return;
                int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                Audio358347.this.seekBar.setProgress(position);
                Audio358347.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. A real text is blanked when the service is
            // stopped and the title is not no_track, so a stale track name does not linger after a
            // stop.
            if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio358347.this.audioService != null && Audio358347.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio358347.this.statusText != null
                            && !Audio358347.this.statusText.equals(Audio358347.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio358347.this.getString(R.string.no_track);
                }
                Audio358347.this.setTrackTitle(text);
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) return;
            // A player error message replaces the track title. A missing message changes nothing.
            String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Audio358347.this.setTrackTitle(errorMessage);
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Load and expand adopt the manager's current playlist with
     * the preference modes and resync the service. A missing saved file triggers an expansion, and
     * an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided from the old playlist before it is replaced: the service is given the
                // new list afterwards only if it holds no playlist or the same list as the
                // activity did.
                boolean syncService = true;
                if (Audio358347.this.audioService == null || Audio358347.this.audioService.getPlaylist() != null && !Audio358347.this.audioService.getPlaylist().isSameAs(Audio358347.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio358347.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio358347.this.getShuffleModeSetting();
                Playlist loaded = Audio358347_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio358347.this.playlist = loaded;
                    // The stored preferences override whatever modes the loaded file carried.
                    Audio358347.this.playlist.repeatMode = repeatMode;
                    Audio358347.this.playlist.shuffleMode = shuffleMode;
                    Audio358347.this.syncServicePlaylist(Audio358347.this.playlist);
                    Audio358347.this.refreshAdapter();
                    Audio358347.this.updateShuffleIndicator(Audio358347.this.getShuffleModeSetting());
                    Audio358347.this.updateRepeatIndicator(Audio358347.this.getRepeatModeSetting());
                    // The freshly loaded list is written back, which renews the saved copy.
                    Audio358347.this.savePlaylist();
                    if (syncService) {
                        Audio358347.this.audioService.setPlaylist(Audio358347.this.playlist);
                        Audio358347.this.audioService.startIndex = 0;
                    }
                    Audio358347.this.bindSeekBar();
                    if (Audio358347.this.audioService != null && Audio358347.this.isPlayingThisPlaylist() && Audio358347.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio358347.this.titleBlinker != null) {
                        Audio358347.this.titleBlinker.start();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from resources.
            if ("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio358347.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (Audio358347.this.audioService == null || Audio358347.this.audioService.getPlaylist() != null && !Audio358347.this.audioService.getPlaylist().isSameAs(Audio358347.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio358347.this.getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = Audio358347.this.getShuffleModeSetting();
                Playlist expanded = Audio358347_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio358347.this.playlist = expanded;
                    Audio358347.this.playlist.repeatMode = repeatMode;
                    Audio358347.this.playlist.shuffleMode = shuffleMode;
                    Audio358347.this.syncServicePlaylist(Audio358347.this.playlist);
                    Audio358347.this.refreshAdapter();
                    Audio358347.this.updateShuffleIndicator(Audio358347.this.getShuffleModeSetting());
                    Audio358347.this.updateRepeatIndicator(Audio358347.this.getRepeatModeSetting());
                    if (syncService) {
                        Audio358347.this.audioService.setPlaylist(Audio358347.this.playlist);
                        Audio358347.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist arrived.
                Audio358347.this.stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts are inspected. PLAYLIST_SAVED and other statuses do nothing.
            if (!"com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app806925.Audio358347.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio358347.this.stopRefreshSpinner();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * All state is read through this activity reference, which must be set before execute.
         */
        Audio358347 activity;

        @Override
        protected final Object doInBackground(Object[] arrobject) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Pinned and downloaded items count as present only when caching is enabled and
                // the file exists on disk.
                boolean storageReady = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for no current
                    // item, so no row matches as current.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int n3 = 0; n3 < count && !this.isCancelled(); ++n3) {
                        AudioItem audioItem = this.activity.playlist.getItem(n3);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A pinned item whose file is gone, or whose caching is off, loses its
                            // flag. A downloaded unpinned item is flagged when its file exists and
                            // is otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when downloads are allowed, provided
                            // they are cacheable and not live. A PLAYING or STREAMING record on a
                            // row other than the current playing one is set to STOPPED.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    this.activity.audioCacheService.downloadItem(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row of the playing list gets STREAMING, PLAYING or PAUSED
                        // from the service. A stopped service leaves it unchanged.
                        if (playingThis && isCurrent) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                audioCacheService = this.activity.audioCacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int n4 = 0; n4 < count && !this.isCancelled(); ++n4) {
                        AudioItem audioItem = this.activity.playlist.getItem(n4);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.isTracked(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean)object;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
