/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls, a seek bar and
 * shuffle and repeat indicators. Every command goes to a bound AudioService as a startService
 * intent, and the service reports back through local broadcasts that AudioServiceReceiver turns
 * into UI changes. The playlist is built from resource arrays or comes from
 * Audio358316_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so the service fields are live only in between. Ringtone requests pass through
 * a two-step permission chain that keeps its request in fields until a result callback arrives.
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
 * Implements the adapter's item-click and context-menu callbacks, so a tapped row reaches
 * playTrack and a long-pressed row builds its menu here. Button clicks come through onClick, and
 * context selections through onContextItemSelected.
 */
public class Audio358316 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read again from PodcastPreferences in every onStart. The intents this class builds put the
     * literal 0 in their player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own playlist. PlaylistManagerReceiver replaces it after a load or an expand.
     * onServiceConnected can also swap in the service's instance when isSameAs matches, after
     * which the activity and the service share one object, so changes to index or modes are seen
     * by both.
     */
    private Playlist playlist;

    /**
     * Carry a REQUEST_* code and a row position across the asynchronous permission round trip,
     * from setSoundWithPermission or requestWriteSettingsPermission to onRequestPermissionsResult
     * or onActivityResult. The value -1 means nothing is pending. Every cancel, denial and
     * completed request resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The three sound codes serve both as switch keys in setSoundWithPermission and as runtime
     * permission request codes, so onRequestPermissionsResult can tell which sound type to set.
     * REQUEST_WRITE_SETTINGS is used only as the activity result code for the system settings
     * screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs that showDialog creates through onCreateDialog and refills in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 86,400,000 ms is 24 hours. It is passed as the maximum age when loading the saved playlist
     * file on start or restart; onCreate passes 0 instead when track info is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * "Audio".toLowerCase() gives "audio", so the method returns "audio_event". Its callers drop
     * the result.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One Toast instance is reused by showToast, so a new shuffle or repeat message replaces the
     * one on screen instead of waiting behind it.
     */
    private Toast toast = null;

    /**
     * Initial values only. applyThemeColors overwrites both at the end of onCreate and again in
     * onToolbarSwatchReady, and the indicator methods tint with whatever these hold at that time.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Cached control views, filled lazily by findViewById. onStop nulls trackTitleView and
     * seekBar, and playTrack nulls trackTitleView, so the next lookup finds the view again and
     * updateSeekBar rewrites the title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private LocalBroadcastManager localBroadcaster;

    /**
     * bindRequested is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. onStart checks both so it does not bind twice, and onStop unbinds when either
     * is set.
     */
    private ServiceConnection audioConnection;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The cache service connection is bound in every onStart and unbound in every onStop.
     * audioCacheService stays null until onServiceConnected runs, so every caller checks it first.
     */
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheConnection pendingLoader;
    private CacheSyncTask cacheTask;

    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected, so an
     * item that was added while a flag held true does nothing once it turns false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-row share entry, while shareAvailable decides whether the toolbar
     * share action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareAvailable = true;

    /**
     * The blinker toggles the current time view while playback is paused, and blinkVisible holds
     * the visibility for its next tick. handler is created on the main thread, so runnables posted
     * to it from task callbacks touch views on the UI thread.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    /**
     * Set from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" launch extra, where -1 means none. onServiceConnected or
     * refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoStart;
    /**
     * Set true when a non-configuration instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * playlistExpandable says whether the playlist goes through the playlist manager.
     * needRefreshAction decides whether the refresh menu item stays. startProgressWhenReady
     * remembers a progress request made before the menu existed. All three are saved in the
     * instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Index handed to StringResolver.resolve to fill the share text when neither the service nor
     * the playlist gives one.
     */
    int fallbackIndex = -1;

    /**
     * State of the track info dialog. onSaveInstanceState saves it and onCreate restores it, so an
     * open dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is non-null only between the context selection and the
     * fetch result, and onCreate treats a restored value as an info request still in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. It is written from the
     * fetch task's error callback, hence volatile. isNewHtml compares against it so a failing
     * stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation.
     */
    private String statusText;
    /**
     * Opaque toolbar swatch color, applied as the background of the music controls.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * An opaque color of -1 means no swatch is available, so the controls keep their background.
     * The transparent color is still passed to applyThemeColors, which treats -1 as a request to
     * use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int opaqueColor, int transparentColor) {
        if (opaqueColor != -1) {
            this.toolbarColor = opaqueColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(transparentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the bound service holds a playlist that isSameAs this activity's. Receivers
     * and controls use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stores the scroll position, playback state and current track in the activity-private
     * preferences, which are separate from the getPrefs file that holds the modes.
     * refreshPlaylistView reads listIndex back to restore the scroll. Nothing is written before
     * the layout manager exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // so the position is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (this.playlist != null) {
                        ed.putString("playerState",
                                this.playlist.playbackState.name());
                        ed.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. Because this runs from onPause, the values are
                    // on disk before the activity can be stopped or killed.
                    ed.commit();
                }
            }
        }
    }

    /**
     * First step of the permission chain, used when the app cannot write system settings. The
     * request is stored first, then the user confirms and is sent to the system write settings
     * screen. The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which checks
     * again and continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so the button code decides. Any
                        // code other than positive counts as a refusal and clears the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name is a literal, so it has to equal the app's
                                // package for the settings screen to open on this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of the chain: storage permission. If it is already granted, the sound is set at
     * once and the pending request is cleared. Otherwise a rationale dialog is shown first when
     * the system asks for one, and then the permission is requested with type as the request code.
     * The pending fields stay set so onRequestPermissionsResult knows the row.
     */
    private void setSoundWithPermission(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still equals the type stored
                                        // above, since only the negative or cancel paths reset it
                                        // before this button runs.
                                        ActivityCompat.requestPermissions(Audio358316.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Codes other than the three
            // REQUEST_* values do nothing, but still clear the pending request below.
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel both go to clickListener, and cancelListener covers back presses and outside
     * touches, so every way out of the dialog reaches one of the caller's handlers.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the shared text. For title "Song", album "A", artist "B" and year "1999" it gives
     * "Song (A, B, 1999)". With only an artist and a year it gives "Song (B, 1999)". With no
     * title, the uri is used. A non-empty result goes through R.string.listening_to, and an empty
     * track part gives an empty result.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no album, artist or year the title stays bare, with no empty parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote items get their uri added after a space. For example, "Song (B)" becomes
                // "Song (B) " followed by the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackInfo = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object after onServiceConnected, and shuffles each when turning shuffle on. It then
     * updates the indicator, saves the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                // If hasSameOrder reports the service's playlist in this activity's order, it was
                // shuffled just above, so a second shuffle is skipped.
                if (this.playlist != null) {
                    shuffle = !audioPlaylist.hasSameOrder(this.playlist);
                }
                if (shuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE in the getPrefs file, which getShuffleMode reads for the menu
        // checks, the indicator and new playlists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its setter and the activity's playlist field directly. No
     * reordering is needed, unlike shuffle. The mode is saved under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created once with empty text and then re-texted, so rapid messages reuse one
     * toast. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sequential restores the plain shuffle icon and tints it with inactiveColor. Shuffle keeps
     * the current drawable and tints it with activeColor. Any other mode tints inactive and
     * returns before the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF gets
     * inactiveColor and both active modes get activeColor through the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns a RingtoneManager type into its label for the error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types, as setRingtone's
     * callers do.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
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
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the row is
     * valid and non-null, that the item is not live, and that the device has telephony when a
     * ringtone is requested. Each failed check ends in a long toast. On success SetRingtoneService
     * gets the item, the playlist folder and the type, and reports back by local broadcast.
     */
    private void setRingtone(int position, int type) {
        Intent intent;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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
     * The view is looked up on first use and after onStop cleared the cache. If the controls
     * layout lacks the view, the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays one row: moves the playlist's current index, reads the item through the adapter, gives
     * the playlist to the service and sends the service's play action with TRACK_INDEX. Nothing is
     * sent while the service is not bound or the adapter has no item. The method needs
     * recyclerView to be set, which onCreate does before any caller can run.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Start index 0 and auto-start off stop the service from starting on its own; the
            // TRACK_INDEX extra chooses the track.
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Class serviceClass = this.audioService.getClass();
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, serviceClass);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar write the service's
            // now-playing text for the new track.
            this.trackTitleView = null;
            // If the activity is not bound yet, it binds with the same intent and lets
            // onServiceConnected refresh the seek bar; otherwise the bar is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * True for any non-null uri except the one whose last metadata fetch failed. For example,
     * after a failure on uri U, isNewHtml(U) returns false, and onPrepareDialog shows empty stream
     * info without fetching again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Fills the dialog fields for a live stream and shows the info dialog. It clears the task and
     * pending item at once, and does the dialog work in a runnable posted to handler, so it can be
     * called from a background task callback or from onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                                      String shoutcast;
                                      // Only info that is non-null and not StreamStatus.empty() by
                                      // reference adds the stream details.
                                      if (info != null && info != StreamStatus.empty()) {
                                          String newLine = System.getProperty("line.separator");
                                          // When the stream reports a song title, it goes under
                                          // the item title after a blank line. Otherwise only the
                                          // item title is shown.
                                          trackInfoTitle = info.getSongTitle().length() > 0
                                                  ? (item.title + newLine + newLine + info.getSongTitle())
                                                  : item.title;
                                          // One line each for the online or offline status,
                                          // current and unique listeners, peak listeners, maximum
                                          // listeners and bitrate, joined with the platform line
                                          // separator.
                                          shoutcast =
                                                  getString(info.online != 0
                                                          ? R.string.metadata_status_online
                                                          : R.string.metadata_status_offline)
                                                  + newLine
                                                  + getString(R.string.metadata_current_listeners,
                                                  Integer.valueOf(info.currentListeners),
                                                  Integer.valueOf(info.uniqueListeners))
                                                  + newLine
                                                  + getString(R.string.metadata_peak_listeners,
                                                  Integer.valueOf(info.peakListeners))
                                                  + newLine
                                                  + getString(R.string.metadata_max_listeners,
                                                  Integer.valueOf(info.maxListeners))
                                                  + newLine
                                                  + getString(R.string.metadata_bitrate,
                                                  Integer.valueOf(info.bitrate));
                                      } else {
                                          trackInfoTitle = item.title;
                                          shoutcast = "";
                                      }
                                      trackInfoShoutcast = shoutcast;
                                      // Streams give no artist, album or year, so these are
                                      // cleared, and onPrepareDialog hides their sections because
                                      // they are empty.
                                      trackInfoArtist = "";
                                      trackInfoAlbum = "";
                                      trackInfoYear = "";
                                      trackInfoDescription = item.description;
                                      trackInfoScrollY = 0;
                                      showingTrackInfo = true;
                                      showDialog(DIALOG_TRACK_INFO);
                                      isNewHtml(item.uri);
                                  }
                              }
            );
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. A new expander-based playlist with the saved modes is passed through the
     * manager's static setter before the service starts. The outcome arrives as PLAYLIST_EXPANDED
     * or ERROR, and both paths hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358316_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio358316/playlist_806925_731714_358316";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        Audio358316_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358316_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358316_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358316_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358316_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358316_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time, with this activity as click and context listener, and
     * later only swaps in the new playlist. It restores the saved scroll position, then handles a
     * pending auto-play if the service is bound. The early return covers calls made before
     * recyclerView exists.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio358316
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. The request is consumed either way, so it fires at most once.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoStart = false;
            } else if (this.pendingAutoStart) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (!this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.pendingAutoStart = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which savePreferences uses for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode and defaults to OFF when nothing is stored. Enum.valueOf returns
     * a constant or throws for an unknown name, so the playlist and service fallbacks below run
     * only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
     * returns false, which hides the ringtone menu entry and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws on
     * a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * From API 23 on, the system's per-app write settings grant is checked. Before that, the
     * method returns true without checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is
     * remembered, and onCreateOptionsMenu starts it once the menu is built.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not start a progress that has
     * already ended.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio358316_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Finds the seek bar again on every call, since onStop clears the cache. It enables the bar
     * only while the service plays this playlist and copies duration and position from the
     * service, showing "0:00" when either is -1. While the service is playing it starts the
     * one-second progressUpdater loop, then installs the drag listener and syncs the play and
     * pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                boolean hasTrack = this.audioService.hasTrack();
                if (hasTrack) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // trackTitleView is null only before the first lookup or after playTrack or
                    // onStop cleared it. setTrackTitle caches it again, so the service text is
                    // written once after each reset and does not overwrite later broadcast
                    // updates.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (this.audioService.isPlaying()) {
                        // progressUpdater posts itself again at this interval for as long as the
                        // service reports playing.
                        final long POSITION_UPDATE_INTERVAL_MS = 1000;
                        this.seekBar.postDelayed(this.progressUpdater, POSITION_UPDATE_INTERVAL_MS);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener acts only on user drags. The service seeks only while it plays this
                // playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        final Audio358316 activity = Audio358316.this;
                        if (fromUser && activity.audioService != null) {
                            if (isPlayingPlaylist()) {
                                activity.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });
                updatePlayPauseButtons(this.audioService != null
                        ? this.audioService.isPlaying() : false);
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while the service plays this
     * activity's playlist, so playback of another playlist shows Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingList = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playingList ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playingList ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The blinker may have left the time hidden, so the view is made visible again when blinking
     * stops.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * cache service resolves for it.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Keeps the share action as an always-shown action when shareAvailable, and removes it
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * progress request made before the menu existed is started now. The superclass variant gets
     * the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAvailable) {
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
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shuffle selections leave handled false, so the superclass also sees them after the mode
     * changes. Repeat selections count as handled only when a playlist exists. Refresh saves the
     * scroll state before asking for a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio358316.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // With a loaded track the service's text is used, for example "Song" becomes
                // listening_to("Song"), and a remote item's uri is appended after a space. Without
                // a service track, the playlist's current item goes through buildNowPlayingText.
                // An empty result falls back to the text StringResolver gives for fallbackIndex.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track string is the placeholder title AudioServiceReceiver sets, so
                    // it is left out to avoid sharing it as a song name.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StringResolver.resolve(this, this.fallbackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Class serviceClass = this.audioService.getClass();
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, serviceClass));
                }
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle ones, go to the superclass, and its answer is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the radio
     * groups reflect preferences rather than the last item tapped. Any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistMenu != null) {
            SubMenu submenu = playlistMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving here keeps the scroll position and playback state even when the activity is not
     * restored from its instance state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. pendingItem is saved only while a fetch is running,
     * and onCreate treats its presence as an info request to restore. The dialog's scroll offset
     * is read live from its scroll view, since trackInfoScrollY is otherwise updated only when the
     * dialog is filled.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Play sends the playlist and its current index, or 0 without a playlist, to the service. Prev
     * and next go to the service while it plays this playlist, and otherwise only move the local
     * selection and redraw the rows. The shuffle indicator toggles, and the repeat indicator
     * cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Class serviceClass = this.audioService.getClass();
                        Intent intent = new Intent(
                                this.audioService.getPlayAction(), null,
                                this, serviceClass
                        );
                        int trackIndex = this.playlist != null
                                ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Class serviceClass = this.audioService.getClass();
                        Intent intent = new Intent(
                                this.audioService.getPauseAction(), null,
                                this, serviceClass
                        );
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Class serviceClass = this.audioService.getClass();
                        Intent intent = new Intent(
                                this.audioService.getStopAction(), null,
                                this, serviceClass
                                );
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Class serviceClass = this.audioService.getClass();
                        Intent intent = new Intent(
                                this.audioService.getPrevAction(), null,
                                this, serviceClass
                        );
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Class serviceClass = this.audioService.getClass();
                        Intent intent = new Intent(
                                this.audioService.getNextAction(), null,
                                this, serviceClass
                        );
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action as the group id and the row as the item id, and
     * onContextItemSelected decodes both. Track info is offered only for a non-null item. Ringtone
     * needs telephony as well as ringtoneAllowed. An invalid row or a missing playlist builds no
     * entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(CONTEXT_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(CONTEXT_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for context menu entries. onContextItemSelected switches on them, so every value
     * has to be distinct. The row travels separately in the item id.
     */
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_ALTERNATE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD_BACKGROUND = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * The item id is the row position set in onCreateContextMenu. The handled groups return true
     * even when their checks fail, so a failed action is not passed on to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case CONTEXT_PLAY:
                case CONTEXT_PLAY_ALTERNATE:
                    playTrack(position);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Only records the item and opens the progress dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case CONTEXT_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Pause and stop act only when the service is on this playlist and the row is
                // valid; they do not check which row is playing.
                case CONTEXT_PAUSE:
                    if (this.audioService != null
                            && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isValidIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    } else {
                        return true;
                    }
                case CONTEXT_STOP:
                    if (this.audioService != null
                            && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isValidIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    } else {
                        return true;
                    }
                // On this playlist the service seeks to 0 and the stored progress for the row's
                // uri is reset. On another playlist only the stored progress is reset, which needs
                // a bound cache service. The rows are redrawn only when something changed.
                case CONTEXT_RESTART:
                    if (this.audioService != null
                            && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isValidIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            changed = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position),
                                        0);
                            }
                        } else {
                            changed = false;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(position),
                                        0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // With the system write settings permission, go straight to the storage check;
                // otherwise ask for that permission first. Both paths carry the row so the chain
                // can finish later.
                case CONTEXT_SET_RINGTONE:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    return true;
                case CONTEXT_SET_NOTIFICATION_SOUND:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    return true;
                case CONTEXT_SET_ALARM_SOUND:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    return true;
                // Shares one row's text built by buildNowPlayingText, with the same fallback as
                // the toolbar share. A missing playlist or item shows an error toast instead.
                case CONTEXT_SHARE:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                String message = buildNowPlayingText(item2);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StringResolver.resolve(this, this.fallbackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Downloads a cacheable non-live item and arranges playback when it finishes. A
                // PendingIntent will send AudioService the play action with the row, playlist id,
                // manager prefix and title, plus a nested PendingIntent that reloads the playlist
                // file. The bound cache service gets it directly, or a DOWNLOAD intent with
                // AUTOPLAY carries it.
                case CONTEXT_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null
                                && item2.isCacheable()
                                && !item2.type.isLive()) {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so each gets a fresh request code from IdGenerator to keep one
                            // download's extras from being replaced by another's.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev731714.app806925.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", playlist.id);
                            }
                            final String actionPrefix = Audio358316_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio358316_PlaylistManager.createLoadIntent(
                                    this, "Audio358316_playlist.json"
                            );
                            PendingIntent servicePending = PendingIntent.getService(this,
                                    IdGenerator.next(), playlistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", servicePending);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item2.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Same item checks as CONTEXT_DOWNLOAD but without an auto-play intent; an unbound
                // cache service gets a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_DOWNLOAD_BACKGROUND:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null
                                && item2.isCacheable()
                                && !item2.type.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback, unlike
                // download and delete.
                case CONTEXT_CANCEL_DOWNLOAD:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            this.audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    return true;
                case CONTEXT_DELETE_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    // A group this class does not handle goes to the superclass, as does an item
                    // without a row id.
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The runnables and service connections are created before onStart can
     * bind, and the controls stub is inflated before the buttons get their listeners. The recycler
     * and layout manager exist before any playlist reaches refreshPlaylistView, and saved state is
     * read before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio358316_activity_title);

        // Each tick shows or hides the current time and flips blinkVisible, so the label blinks at
        // the BlinkTimer's rate while paused.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView
                            .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position once per second while playing and stops posting itself once
        // the service reports not playing. A position of -1 shows "0:00".
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            final long POSITION_UPDATE_INTERVAL_MS = 1000;
                            seekBar.postDelayed(progressUpdater, POSITION_UPDATE_INTERVAL_MS);
                        }
                    }
                }
            }
        };

        // On connect, takes the service from the binder's reference, refreshes the seek bar and
        // blinks if paused. If the service holds a non-empty playlist that isSameAs this one, the
        // activity adopts the service's instance so index and state match. If the service has no
        // playlist or an empty one, it gets this one. A different non-empty playlist is left
        // alone. Any pending auto-play is then started.
        audioConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null
                                && audioPlaylist.size() != 0) {
                            if (playlist.isSameAs(audioPlaylist)) {
                                playlist = audioPlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(audioPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                        }
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingAutoStart = false;
                        } else if (pendingAutoStart) {
                            playTrack(0);
                            pendingAutoStart = false;
                        }
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the bound flag is cleared; the service field keeps its last value.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // After binding, the cache service switches to the shared cache file and prefetches this
        // activity's own cache file.
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.prefetch("Audio358316_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Any pending loader is dropped with the lost connection.
                pendingLoader = null;
            }
        };

        // On first creation the id finds the ViewStub, which is replaced by the music_controls
        // layout. NO_ID keeps whatever id the inflated layout declares instead of assigning one.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            View inflated = null;
            stub.setInflatedId(View.NO_ID);
            inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must be found here. playTrack, the receivers and refreshPlaylistView read
        // its adapter, and several of them do not check it for null.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a fetch was still pending.
        // The flag later sets the saved playlist's age limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects and may send new
            // text.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A launch extra can name a row to play once the service is bound and the playlist is
            // ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;

        // While the manager is neither loading nor expanding, an expandable playlist is loaded
        // from its saved file and a fixed one is built straight from the four resource arrays. If
        // the manager is busy, the playlist arrives later through PlaylistManagerReceiver. Then
        // only the flags are set on a fresh start, and progress shows if an expansion is running.
        if (!Audio358316_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio358316_track_types,
                            R.array.Audio358316_track_files
                    );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Bypass the saved playlist's age limit when restoring track info.
                loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo
                        ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Built in place, with the saved modes and this class as owner, then shown at
                // once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio358316/playlist_806925_731714_358316";
                Playlist.PlaylistExpander withResources = pe.withResources(this, R.array.Audio358316_track_files,
                        R.array.Audio358316_track_titles,
                        R.array.Audio358316_track_descriptions,
                        R.array.Audio358316_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio358316_track_types,
                                R.array.Audio358316_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio358316_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * With -1, the active color comes from the toolbar theme's primary text color; any other value
     * is used as the active color as given. The inactive color is the theme's secondary text color
     * derived from the active one, and equals the active color when no toolbar theme resolves.
     * Transport buttons and time labels take the active tint, and the shuffle and repeat
     * indicators start inactive.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = defaultColor;
            }
        } else {
            this.activeColor = defaultColor;
        }
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor
            );
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * The text is stored in statusText before it is shown, so it is saved in the instance state
     * even while the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Managed dialogs are created once per id and cached. That is why the fetch and cancel paths
     * call removeDialog: the next request builds a fresh dialog, and onPrepareDialog still runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running info task and drops the dialog. If no task is
                // running, nothing is reset.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                               @Override
                                               public void onCancel(DialogInterface d) {
                                                   if (infoTask != null) {
                                                       infoTask.cancel(true);
                                                       infoTask = null;
                                                       pendingItem = null;
                                                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                   }
                                               }
                                           }
                );
                return dialog;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so
                            // onSaveInstanceState does not record it as open.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, each of the five sections shows its heading, divider and text only when
     * the field is non-empty. The title instead falls back to a "no title" string. For the
     * progress dialog, this is where the fetch for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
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

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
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

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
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

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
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

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after the new text has been
                                        // laid out, restoring the offset saved across recreation.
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
                }
                break;
            // Live streams fetch stream metadata unless their uri failed last time, in which case
            // empty info is shown. Other items read tags: assets through an AssetInfoTask on an
            // opened file descriptor, and everything else through RemoteInfoTask on the uri. The
            // task is kept in infoTask so a cancel or onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask.ResultListener metadataListener =
                                    new MetadataFetchTask.ResultListener() {
                                        @Override
                                        public void onResult(StreamStatus info) {
                                            showTrackInfo(item, info);
                                        }

                                        @Override
                                        public void onError(String message, int code) {
                                            // The error only records the uri, so the next request
                                            // for this stream shows empty info without fetching
                                            // again.
                                            lastBadHtml = item.uri;
                                        }
                                    };
                            MetadataFetchTask task =
                                    new MetadataFetchTask(metadataListener);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        // Runs when tag reading ends. A null info leaves album, artist and year
                        // null, so those sections are hidden.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The title comes from the item, the tags from the file.
                                String title = item.title;
                                String album = info != null ? info.album : null;
                                String artist = info != null ? info.artist : null;
                                String year = info != null ? info.year : null;
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0
                                        ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(listener);
                            this.infoTask = task;
                            try {
                                String fileName = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    // For example, folder "music" and uri "a.mp3" open
                                    // "music/a.mp3"; an empty folder opens the uri as is.
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              showTrackInfo(item, StreamStatus.empty());
                                                          }
                                                      }
                                    );
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            this.infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after the show that triggered this call has finished.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume() ;
    }

    /**
     * The request code is the REQUEST_* value passed when permission was requested, and the row
     * comes from pendingTrackIndex. For example, a grant for REQUEST_ALARM_SOUND with row 3 calls
     * setRingtone(3, TYPE_ALARM). The pending fields are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The settings screen's result code is not used; the permission is checked again instead. On
     * success, setSoundWithPermission continues the chain with the stored request and row.
     * Otherwise both are cleared.
     */
    @Override
    protected void onActivityResult(int request, int resultCode, Intent data) {
        switch (request) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                        setSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(request, resultCode, data);
    }

    /**
     * Runs when the activity comes back from being stopped. An expanded status in the manager
     * leads to a new expansion, and a saved status reloads the file under the one-day age limit.
     * Other statuses do nothing, as do fixed playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358316_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Binds the audio service with its START action unless a bind is already pending or done, and
     * binds the cache service every time to pair with the unbind in onStop. The three receivers
     * are registered only when their fields are null, since onStop nulls them. If the service is
     * not connected yet, updateSeekBar leaves the bar disabled until onServiceConnected refreshes
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev731714.app806925.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds both services, unregisters the receivers and clears cached views,
     * so the next onStart starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable
                && !Audio358316_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested alone is enough to unbind, which covers a bind that has not connected yet.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The blink stops here; onServiceConnected restarts it if the player is still paused.
        stopBlinking();

        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.LOAD", null,
                this, Audio358316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358316_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE request starts,
     * and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.action.SAVE", null,
                this, Audio358316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358316_playlist.json");
        Audio358316_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops any running info fetch so its callback does not show a dialog for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. A state
     * change also redraws the rows so the playing row's look follows the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar restarts the one-second progress polling that stopped
                        // while paused.
                        updateSeekBar();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped and the title is not the placeholder is replaced with "",
                // matching the stop handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Reacts to the manager's replies. A loaded or expanded playlist replaces the activity's own,
     * keeping the saved modes and the service's current track. A failed load starts an expansion,
     * and an expansion error only hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It compares the service's
                // playlist with the old one, so the new list goes to the service only when it was
                // idle or already on this activity's playlist.
                boolean serviceAvailable = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio358316_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore the selection.
                    restoreSelection(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once, with its restored selection and
                    // modes.
                    savePlaylist();
                    if (serviceAvailable) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded, for example because the file was missing or
                // too old, is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceAvailable = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio358316_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Restore the selection.
                    restoreSelection(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceAvailable) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev731714.app806925.Audio358316.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status text is not a PlaylistStatus name. Only
                // ERROR_EXPANDING changes anything here, by ending the refresh progress.
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

        /**
         * Carries the service's current track over to a freshly loaded or expanded playlist, then
         * gives that playlist to the service. The track is only carried over when the service
         * holds a playlist that is not isEqualTo this activity's old one but matches the new
         * one. If the service's playlist does not match the new one, nothing is copied and the
         * method returns before the service is touched.
         */
        private void restoreSelection(Playlist newPlaylist) {
            if (audioService != null
                    && newPlaylist != null) {
                Playlist currentAudioPlaylist = audioService.getPlaylist();
                if (currentAudioPlaylist != null) {
                    Playlist.checkState();
                    if (!currentAudioPlaylist.isEqualTo(Audio358316.this.playlist)) {
                        if (!currentAudioPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        int index = currentAudioPlaylist.getCurrentIndex();
                        // When the service's playlist has no current index, or that index does not
                        // hold the service's current item, the item is looked up in the new
                        // playlist, first as an item and then by uri. For example, a current item
                        // that sat at index 4 and now sits at index 2 yields index 2.
                        if (index == -1
                                || !AudioItem.areSame(currentAudioPlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem candidate = audioService.getCurrentItem();
                            if (candidate != null) {
                                index = newPlaylist.indexOf(candidate);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(candidate.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Playback state is copied even when the service's playlist isEqualTo the old
                    // one and no index was moved.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records with the files on disk and with the player,
     * off the main thread. It returns whether any record changed, and onPostExecute then redraws
     * the rows. The activity field must be set before execute, since doInBackground dereferences
     * it without a check. onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358316 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Player-dependent states are only applied when the service is on this
                    // playlist; otherwise AudioItem.empty() stands in as the current item, and no
                    // row counts as current.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record loses its flag when caching is off or its file
                                // is gone. A downloaded unpinned record is flagged when its file
                                // exists and reset to NONE otherwise. Both cases count as a
                                // change.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only while NetworkUtils allows
                                // downloading. Live or non-cacheable items stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips
                            // the row through continue.
                            if (playingThisPlaylist && isCurrent) {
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
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the pass finished uncancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
