/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mostly by starting that service with action intents such as play, pause, stop, previous and
 * next. The Playlist comes from one of two places: it is built at once from resource arrays, or
 * the Audio357295_PlaylistManager service loads, expands or saves it and reports back by local
 * broadcast to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three local receivers, and onStop undoes both. Whenever the service connects or a list arrives,
 * the activity's and the service's lists are reconciled, and any pending auto-play starts then.
 * Context-menu actions use shared pending state: ringtone, notification and alarm requests wait in
 * pendingPermissionGroup and pendingPermissionItem through the permission steps, and the
 * track-info texts are staged in the trackInfo fields for onPrepareDialog.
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

public class Audio357295 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable passes it this
     * activity and the tag "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Last toolbar color reported to onToolbarSwatchReady, used as the background of the music
     * controls; it keeps 0 until a color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Created in onCreate. Its adapter is set on the first refreshPlaylistView, so getAdapter()
     * can return null until a playlist has been built or loaded.
     */
    protected RecyclerView playlistView;
    /**
     * Used by refreshPlaylistView to scroll back to the saved row and by savePlaylistPosition to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's list. It is null until it is built from resources in onCreate or delivered by
     * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and onServiceConnected may replace it with
     * the service's own object when both describe the same list.
     */
    private Playlist playlist;

    /* package */ int trackInfoScrollY;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /* package */ AudioItem pendingItem;
    /* package */ TrackInfoTask pendingTask;
    /* package */ boolean showingTrackInfo;
    /* package */ volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and it is
     * compared with R.string.no_track to decide whether a stopped service should blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after onStop has unbound it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service, or null. Download, delete and progress actions fall back to starting
     * AudioCacheService with intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Content view of dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * position; it is replaced each time onCreateDialog builds dialog 2.
     */
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /* package */ int fallbackTextSource = -1;

    /**
     * Context-menu group waiting for a permission (1 ringtone, 2 notification sound, 3 alarm
     * sound), paired with the playlist index below. -1 in both means nothing is pending, and each
     * dialog button, cancel, activity result and permission result resets them to -1 once it has
     * been handled.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast and then reused, so every status message goes through one
     * Toast object whose text is replaced.
     */
    private Toast toast = null;

    /**
     * Tints for the controls: applyTheme sets the active tint for buttons and times and the
     * inactive tint for the shuffle and repeat indicators, and the indicator updaters switch
     * between the two by mode.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set as soon as bindService is called, before onServiceConnected. onStart and playTrack use
     * it to avoid binding twice, and onStop uses it to decide whether unbindService is needed.
     */
    private boolean bindRequested = false;

    /**
     * These three flags gate both sides of the sound entries: the items added in
     * onCreateContextMenu and the handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Gates the share entry in the row context menu (group 4) and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareInMenu = true;

    /**
     * Refresh action from the options menu. It is null before the menu exists and whenever refresh
     * is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for the refresh animation made while refreshItem was null.
     * onCreateOptionsMenu starts the animation when it sees the flag, and the flag is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * True when the toolbar menu should keep the refresh item; set for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * Whether the track arrays describe a list the manager must expand. It decides between loading
     * through the manager and building directly, and whether onStop and onRestart save, expand or
     * reload.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the list and the service are both ready;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever of onServiceConnected and refreshPlaylistView first has both a list and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread, where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Phase of the blink: each tick shows the time view when this is true and hides it when false,
     * then flips the flag.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // stopBlinking forces the view visible without resetting this flag, so a later
                // blink cycle can start from either phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection trackInfoLoader;

    /**
     * Obtained in onCreate. All three receivers register on it, so they only get broadcasts sent
     * through LocalBroadcastManager, and those are delivered on the main thread.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Asks the manager service to read Audio357295_playlist.json, accepting it only up to maxAge
     * milliseconds old. The answer comes later as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.LOAD", null, this, Audio357295_PlaylistManager.class);
        load.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357295_playlist.json");
        load.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once; nothing here waits for the load.
        startService(load);
    }

    /**
     * Builds the share text: the title, then album, artist and year in brackets joined by commas,
     * then the uri after a space. Example: title "Intro", artist "Band", year "1999", no album
     * gives "Intro (Band, 1999)", plus a space and the uri when isRemote(). Without a title only the
     * uri is used. A null item gives empty inner text. A non-empty result goes through
     * R.string.listening_to; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            // Build the text that will be filled into the share action
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Brackets are added only when at least one part exists. Example: title "Intro",
                // album "Live", artist "Band", no year gives "Intro (Live, Band)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    String text = title + " (";
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveArtist)
                            text += ", " + artist;
                        if (haveYear)
                            text += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        text += artist;
                        if (haveYear)
                            text += ", " + year;
                    }
                    else if (haveYear)
                        text += year;
                    title = text + ")";
                }
                // On this branch title is non-empty, so remote items get the title, a space and
                // then the uri, while local items get the title alone.
                if (item.isRemote())
                    shareText = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    shareText = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    shareText = item.uri;
            }
        }

        // Callers test for the empty result and then build their own text from fallbackTextSource.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is already set; SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it inactive. Layouts without the indicator
     * are skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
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
     * Applies the mode to this activity's list and to the service's list, repaints the indicator,
     * stores the mode, and toasts statusText when it is non-empty. Both lists are handled because
     * they can be separate objects; when they are one object, the first shuffle already reorders
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        // Set the shuffle mode on the playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set the shuffle mode on the playlist in the service
        // (also reshuffle if necessary)
        Playlist target = null;
        if (audioService != null)
            target = audioService.getPlaylist();
        if (target != null)
        {
            target.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when it does not already share the order of
                // this activity's freshly shuffled list. Example: when target is the object
                // already shuffled above, hasSameOrder holds and a second, different shuffle is
                // avoided.
                if (playlist == null || !target.hasSameOrder(playlist))
                    target.shuffle();
            }
        }

        // Set the shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getShuffleMode turns back into a constant with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread before the toast is shown.
                editor.commit();
            }
        }

        // Show status message about shuffle mode on or off
        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; ALL_TRACKS and OFF share the plain
     * repeat drawable and differ only by active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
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
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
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
     * The service gets the mode through its setRepeatMode method rather than through a field on
     * its playlist, as setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        // Set the repeat mode on the playlist service
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set the repeat mode on the playlist object
        if (playlist != null)
            playlist.repeatMode = mode;

        // Set the repeat mode indicator
        updateRepeatIndicator(mode);

        // Save the repeat mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name so that getRepeatMode can read it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show status message about repeat mode
        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * Exactly one of play and pause stays visible. Pause shows only when playing is true and the
     * service's list is this screen's list, so a service playing some other list leaves this
     * screen showing play.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean play = playing && isPlayingThisPlaylist();
        // Both buttons are looked up lazily and cached; a layout without them is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * lastBadHtml holds the uri whose metadata fetch last reported an error. Example: after an
     * error on uri A, hasNewBadHtml(A) is false and onPrepareDialog shows A's dialog with
     * StreamStatus.empty() instead of fetching again; null is never new.
     */
    private boolean hasNewBadHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Runs from CacheSyncTask on a worker thread. It needs a bound cache service and a non-empty
     * key, and it checks the disk path that the cache service maps the key to.
     */
    private boolean isCachedFile(String key)
    {
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * Path for API 23+ when Settings.System.canWrite is false. The request is stored first; OK
     * opens this app's entry in the system write-settings screen, while Cancel, back or any other
     * button drops it.
     */
    private void setRingtoneWithWriteSettings(int type, int item)
    {
        pendingPermissionGroup = type;
        pendingPermissionItem = item;

        // Show a dialog explaining permission needs with OK and Cancel buttons
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent write = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        write.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        // Request code 50 is the one onActivityResult checks before continuing
                        // with setSoundWithPermission.
                        startActivityForResult(write, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), click, cancel);
    }

    /**
     * Second step of assigning a sound, after write-settings access. With storage permission
     * already granted it calls setRingtone at once and clears the pending request. Otherwise it
     * asks for the permission, passing the group number (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can map the grant back to a sound type.
     */
    private void setSoundWithPermission(int type, int item)
    {
        pendingPermissionGroup = type;
        pendingPermissionItem = item;

        // Check if we have permission
        int statusCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When not granted, either a rationale dialog or the system request is shown. Both return
        // with the pending fields still set for the permission callback.
        if (statusCheck != PackageManager.PERMISSION_GRANTED)
        {
            // No, we do not have permission yet...
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Yes, show an explanation to the user.
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            // pendingPermissionGroup still holds the group stored on entry, so the
                            // request code matches case 1, 2 or 3 of onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes, request permission to write to external file storage
                                ActivityCompat.requestPermissions(Audio357295.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), click, cancel);
                return;
            }

            // No, show the system permission request dialog...
            // The callback will come on the UI thread, not here
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            // The grant arrives later in onRequestPermissionsResult, which reads
            // pendingPermissionItem.
            return;
        }

        // Permission is already granted!
        // Call directly from here
        switch (type)
        {
            case 1:
                setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(item, RingtoneManager.TYPE_ALARM);
                break;
            // Other types assign nothing but still clear the pending request below.
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog by back or by touching outside it calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
    {
        // Show a dialog explaining permission needs with OK and Cancel buttons
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, click)
            .setNegativeButton(android.R.string.cancel, click)
            .setOnCancelListener(cancel)
            .create()
            .show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Create toast if it has not been created yet
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                // Set text and show the toast
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means: use the primary text color of the theme named by the toolbar_theme
     * attribute; without that attribute activeColor keeps its previous value. The inactive tint
     * comes from getSecondaryTextColor of that theme and activeColor, or equals activeColor when
     * there is no theme. onCreate calls this with -1, and onToolbarSwatchReady calls it with the
     * swatch color.
     */
    private void applyTheme(int color)
    {
        // Apply the color to the widget elements that need it
        if (color == -1)
        {
            // Find the toolbar_theme from the current activity
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                // Get the primary color from that theme and use it as the color of the tinted icons
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        // Get the inactive color by blending in the toolbar theme
        inactiveColor = activeColor;

        // Find the toolbar_theme from the current activity
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        // Apply colors to player controls, but only if they are present in this layout
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Set the track to a ringtone with the specified type.<br>
     * The type can be the following:
     * <ul>
     * <li>{@link android.media.RingtoneManager#TYPE_ALARM Alarm sound}</li>
     * <li>{@link android.media.RingtoneManager#TYPE_NOTIFICATION Notification sound}</li>
     * <li>{@link android.media.RingtoneManager#TYPE_RINGTONE Phone ringtone}</li>
     * </ul>
     *
     * @param track The index of the track in the playlist
     * @param type Constant indicating the type
     */
    private void setRingtone(int track, int type)
    {
        // Check if the external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks run in order: storage mounted, list present, index valid with an item, item
            // not live, and a phone present for TYPE_RINGTONE (notification and alarm skip that
            // check). Each failure shows its own long toast. Only when every check passes is
            // SetRingtoneService started; its result returns as a RINGTONE_SET or ERROR broadcast.
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                if (item != null)
                {
                    // Ringtones can only be assigned from an actual file, so live streams are excluded
                    if (item.type.isLive())
                    {
                        // getRingtoneTypeName throws for values other than the three
                        // RingtoneManager types, so callers here pass only those.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A phone ringtone can only be set on a device with a phone
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start the set ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item and the playlist folder travel as extras, so the service
                            // receives everything it needs from this intent.
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            // Cannot set the ringtone, as there is no phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Could not find the item at the selected track
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage is not available
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the string to show as the total play time of the current track.
     *
     * @param total The string to set for total play time.
     */
    private void setTotalTime(String total)
    {
        // The view is looked up once and cached; layouts without it ignore the call.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(total);
    }

    /**
     * Makes track current in this list, hands the list to the service, and starts it with the play
     * action and TRACK_INDEX. If the service is not bound, which can happen after onStop while
     * audioService is still set, it rebinds and returns, and onServiceConnected refreshes the seek
     * bar. Without a service, or without an adapter item at that index, nothing plays, but the
     * current index has already moved.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(track);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", track);
            startService(play);
            // Clearing the cached title view makes the next updateSeekBar find the view again and
            // fill it with the service's now-playing text.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Set the string to show as the current play position.
     *
     * @param time The string to set as the current play position.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Get the name of a ringtone, notification or alarm sound type.
     *
     * @param type Constant indicating the type of ringtone or sound
     *
     * @return The selected type name
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Set the string to show as the title of the current track.
     *
     * @param title The string to set as the title of the current track.
     */
    private void setTrackTitle(String title)
    {
        // Kept separately from the view so the text survives recreation through
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Rebuilds the list from the four resource arrays through the manager service and asks it to
     * save the result to Audio357295_playlist.json. The refresh animation starts here;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist()
    {
        // Expand the original abbreviated playlist
        Intent expand = new Intent("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio357295_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio357295/playlist_806925_731714_357295";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService, because the expand intent carries only resource ids and file
        // names and no playlist of its own.
        Audio357295_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio357295_track_files);
        expand.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio357295_track_titles);
        expand.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio357295_track_descriptions);
        expand.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio357295_track_types);
        expand.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357295_playlist.json");
        expand.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current list, scrolls to the row saved by savePlaylistPosition,
     * then runs at most one pending auto-play. It is called after the list is built in onCreate
     * and after each loaded or expanded broadcast.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        // Update the playlist
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357295));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Go to the place in the list last viewed previously
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is kept in this activity's getPreferences file, not in the getPrefs file
            // that holds the modes.
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }

        // Start any pending automatic playback
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // An explicit AutoPlayTrack starts only when the service is stopped or is paused
                // on another list (&& binds before ||), and the request is used up either way.
                // Example: service paused on this same list gives no playTrack, and autoPlayTrack
                // becomes -1.
                boolean samePlayList = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped or paused on another list, so a list that is
                // playing is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlayList)
                    playTrack(autoPlayTrack);
                // Reset even when nothing played, so a later broadcast does not retry the request.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request nothing more is done, and autoPlayPending keeps its
                // value.
                if (!autoPlayPending)
                    return;
                boolean samePlayList = playlist.isSameAs(audioService.getPlaylist());
                // Here track 0 starts when the service is playing, or paused on another list; a
                // stopped service is left alone.
                if (audioService.isPlaying() || audioService.isPaused() && !samePlayList)
                    playTrack(0);
            }
            // Reached after either branch has acted, so each auto-play request is used at most
            // once.
            autoPlayPending = false;
        }
    }

    /**
     * A named file, unlike getPreferences, so the repeat and shuffle modes are stored under a
     * fixed name that does not depend on the class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Retrieve repeat mode from preferences
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeat == null)
        {
            // Try to get repeat mode from playlist
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Retrieve shuffle mode from preferences
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffle == null)
        {
            // Try to get shuffle mode from playlist
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row and, when there is a list, its playbackState name and
     * current index. Called from onPause and before a refresh, so refreshPlaylistView can scroll
     * back.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Save the current position in the list
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example when the list is empty;
            // 0 is stored then.
            if (currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;

            // Save the index of the first visible row in the list and the name of the current play state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentPosition);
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

    /**
     * Compares the lists by isSameAs, whatever the playback state. Buttons use it to choose
     * between driving the service and only moving the local index, and AudioServiceReceiver uses
     * it to ignore broadcasts about other lists.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The timer is stopped only when the time view exists. The view is then forced visible, so a
     * blink never leaves it hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Zeroes the bar and shows "0:00"; used when the service stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so older devices take the
     * storage-permission path directly.
     */
    private boolean canWriteSettings()
    {
        // Writing system settings needs a separate permission on API level 23 and higher
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which
        // hides the ringtone entry and blocks TYPE_RINGTONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item may not exist yet because the menu is built after onCreate; the flag then
     * makes onCreateOptionsMenu start the animation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Hands the current list to the manager and asks it to write Audio357295_playlist.json. The
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.action.SAVE", null, this, Audio357295_PlaylistManager.class);
        save.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio357295_playlist.json");
        Audio357295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Gives the service newPlaylist while keeping the service's current track. Callers assign
     * newPlaylist to playlist first, so isEqualTo compares the service list with the new one. When
     * the two differ but isSameAs says they describe one list, the index moves across; when the
     * service holds some other list, this returns and the service is left untouched. The playback
     * state is copied before the swap.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept only when it points at the item the
                    // service is playing. Otherwise the playing item is searched in newPlaylist,
                    // first by indexOf and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // Example: the service list has index 3 on item X while the service plays Y,
                    // and newPlaylist.indexOf(Y) is 5, so 5 becomes current. If Y is found by
                    // neither search, -1 fails isValidIndex and newPlaylist keeps its own index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied even when the lists are equal, so the new object reports the service's
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs whenever there is a service and a new list, whether or not the service already
            // had one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. Only info that is not the
     * StreamStatus.empty() instance (compared by reference) adds the listener block. Artist, album
     * and year are always blanked. Example: title "Radio" with note "Live now" gives "Radio", two
     * line separators, then "Live now".
     */
    private void showTrackInfo(AudioItem item, StreamStatus info)
    {
        // Set texts
        String text;
        if (info != null && info != StreamStatus.empty())
        {
            // The platform line separator separates the title from the song and each status line
            // from the next.
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // An online value of 0 reads as offline, anything else as online.
            text = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item for every kind of item, so onPrepareDialog shows
        // that section whenever the description is non-empty.
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch results, possibly before the UI thread is free. The pending task and item
     * are cleared first, so a later cancel of dialog 3 finds no task. The dialog switch is posted
     * to the main thread: remove progress dialog 3, stage the texts, and show dialog 2, whose
     * onPrepareDialog fills the view.
     */
    void showTrackInfoRequest(final AudioItem item, final StreamStatus info)
    {
        // Dispatch showing the dialog onto the event loop, this makes it run a little later
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cancel the progress dialog and show the track info
                    removeDialog(3);
                    showTrackInfo(item, info);
                    // Each newly shown item starts at the top instead of reusing the scroll
                    // position of the last dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateSeekBar()
    {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The bar is looked up again on each call, because onStop clears the cached reference.
        if (seekBar != null)
        {
            // Enabled only while the service holds this screen's list; otherwise it is disabled
            // and play/pause are left as they were.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Only set up playing time related settings if the current track is prepared
                if (audioService.hasTrack())
                {
                    // Set the maximum position in the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // Fills the title only when the cached view was cleared, as after playTrack or
                    // onStop.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the current position in the seek bar
                    int time = audioService.getPosition();
                    String timeString;
                    // A position of -1 is shown as 0 and "0:00".
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // progressRunnable reposts itself while playing, so this single post starts
                    // the once-a-second update loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser is false for the loop's own setProgress calls, so only user
                        // drags seek. The time label follows the drag, but seekTo is sent only
                        // when the service plays this list.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // Enable the play or pause button depending on playing
                updatePlayControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Runs on the main thread through the seek bar's message queue. It stops reposting once the
     * service is no longer playing, and does nothing after onDestroy clears audioService.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            // onStop clears seekBar, which also ends the loop.
            if (seekBar != null)
            {
                // Get the current track position
                int time = audioService.getPosition();
                if (time != -1)
                {
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
                else
                {
                    seekBar.setProgress(time);
                    setCurrentTime("0:00");
                }

                // Repeat this runnable after a second while the audio is playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Runs on the main thread after bindService. It takes the service from the binder's
     * serviceRef, refreshes the seek bar, and starts blinking when paused. Then it reconciles the
     * lists and starts a pending auto-play without checking the service's state, unlike
     * refreshPlaylistView.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist listItem = audioService.getPlaylist();
                // A service list that is non-empty but describes some other list is left in place,
                // and this screen keeps its own list.
                if (listItem != null && listItem.size() != 0)
                {
                    // The service already has a playlist, use it if it matches this one
                    if (playlist.isSameAs(listItem))
                    {
                        // Adopting the service's object means both sides then change one list,
                        // such as its shuffle order and current index.
                        playlist = listItem;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(listItem);
                    }
                }
                else
                {
                    // The service has no playlist yet, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Start the track requested in the intent, if any
                if (autoPlayTrack >= 0)
                {
                    // The request is consumed here, so refreshPlaylistView will not start it a
                    // second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both indicators are repainted from stored preferences whether or not a list was
            // present.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to audio_cache.dat and asked to prefetch
     * Audio357295_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio357295_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    public void onItemClick(int track)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0)
            return;

        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Each entry uses the row index as its item id, which onContextItemSelected reads
                // back as the playlist index. The track-info entry is added only when an item
                // exists at that index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio357295_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the system settings screen for writing settings
        if (requestCode == 50)
        {
            // Only request 50 is handled here. If writing is now allowed and a request is still
            // pending, the flow continues to the storage-permission step; otherwise the request is
            // dropped. super runs for every request code.
            if (canWriteSettings())
            {
                // User has allowed the settings to be written to
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
                    setSoundWithPermission(pendingPermissionGroup, pendingPermissionItem);
            }
            else
            {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        // Call the base implementation
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    // Play hands this screen's list to the service and starts it at the list's
                    // current index, or at 0 without a list.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    // When the service holds this list, prev and next move the service. Otherwise
                    // only this list's current index moves and the rows are redrawn, without
                    // starting playback; with no list a toast explains why.
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                case R.id.indicator_shuffle:
                    // Check current shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode currentRepeat = getRepeatMode();
                    switch (currentRepeat)
                    {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The item id is the playlist index set in onCreateContextMenu, and the group id is the
        // action; an id of -1 goes to super.
        if (id == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // The item is staged in pendingItem, and showDialog(3) triggers onPrepareDialog, which
        // starts the fetch for it.
        if (groupId == 6)
        {
            // Show the track info for the selected item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
                // Groups 1 to 3 act only when their allow flag is set. canWriteSettings chooses
                // between the storage-permission step and the write-settings step, both of which
                // end in setRingtone.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, id);
                    else
                        setRingtoneWithWriteSettings(1, id);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, id);
                    else
                        setRingtoneWithWriteSettings(2, id);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, id);
                    else
                        setRingtoneWithWriteSettings(3, id);
                    return true;
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent send = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            // An empty share text gets the listening_to template filled with the
                            // fallbackTextSource string.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, StringResolver.resolve(this, fallbackTextSource));
                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (send != null)
                    {
                        startActivity(send);
                        return true;
                    }
                }
                break;
            // Download, then play. The play intent names the index, the list id, the manager
            // prefix, the title and a PendingIntent that reloads the saved list; it is wrapped in
            // a PendingIntent with a fresh IdGenerator request code and given to the cache service
            // as the autoplay action.
            case 11:
                // Download the item and play it when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since getService returns an existing PendingIntent for the same
                        // code and an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", id);
                        play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (current != null)
                            play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", current.id);
                        play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio357295_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            play.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                        Intent load = Audio357295_PlaylistManager.createLoadIntent(this, "Audio357295_playlist.json");
                        play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
                        // Without a PendingIntent no download starts, and the error toast is shown
                        // instead.
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, service);
                        else
                        {
                            Intent download = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", service);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download only. Like group 11, this needs a cacheable item that is not live.
            case 12:
                // Download the item
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent download = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                        download.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                // Cancel the download of the item
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when the service holds this list and the chosen row is its current
            // track.
            case 16:
                // Pause the item if it is the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop the item if it is the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // For the service's current track of this list it also seeks to 0; for other rows only
            // the stored cache progress is reset, which needs the cache service. The rows are
            // redrawn when anything changed.
            case 18:
                // Reset the play position of the item
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded item
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
                        startService(delete);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups handled in the switch reach here when they decline, so the menu event counts as
        // consumed; only unknown groups and id -1 go to super.
        return true;
    }

    /**
     * Inflates and wires the control bar, sets up the list, and restores the dialog, title and
     * refresh state from the bundle. It then reads AutoPlayTrack and gets a list: expandable lists
     * are requested from the manager, while others are built at once from the resource arrays. The
     * theme is applied last, with the toolbar theme's colors.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio357295_activity_title);

        // Attach on-click handlers to the playback control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id already carried by the root of the inflated layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the playlist recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on the row contents.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (state != null)
        {
            // Read the saved state
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            // Dialog 2 showing, or a fetch saved as GettingTrackInfo, counts as pending track
            // info; that state changes the maximum age used by the load below.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString("LastBad7Html");

            // Check if a track info retrieval was in progress before the activity was halted
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            // Read the track info before the dialog is restored
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            // A restored title is written straight to the view.
            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        // Get the track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no new request is started and the pending broadcast
        // delivers the list. The expandable flags are recomputed only on a fresh start, because a
        // restore already read them from the bundle.
        if (!Audio357295_PlaylistManager.isLoading(this))
        {
            // Load operation not in progress
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio357295_track_types, R.array.Audio357295_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // Normally the saved file may be up to 86400000 ms (one day) old; 0 is passed when
                // the track-info dialog was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio357295/playlist_806925_731714_357295";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio357295_track_files, R.array.Audio357295_track_titles, R.array.Audio357295_track_descriptions, R.array.Audio357295_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Built synchronously from the four arrays, with the stored modes. The service is
                // usually not bound yet here, so auto-play waits for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Load operation in progress
            if (state == null)
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio357295_track_types, R.array.Audio357295_track_files);
            // If the work in progress is an expansion, the spinner resumes; it starts once the
            // menu exists.
            if (Audio357295_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Ensure user can control audio volume using volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 uses the toolbar theme until onToolbarSwatchReady supplies a swatch color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info, dialog 3 the progress while getting it
        switch (id)
        {
            case 2:
                // A fresh view per creation. Dialog 2 is not removed after use, so this runs again
                // only after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so onSaveInstanceState will not
                            // reopen dialog 2.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling acts only while a fetch task is running: the task is
                        // interrupted and the dialog removed, so the next showDialog(3) builds a
                        // new dialog.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle the action for sharing
        if (shareInMenu)
        {
            // When shareInMenu is set, the share item is forced to show as an action with the
            // share icon.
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
        }
        else
            menu.removeItem(R.id.share);

        // Handle the possible refresh item
        if (refreshAvailable)
        {
            // Kept only when refresh is offered; a spin requested earlier starts now that the item
            // exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running fetch is cancelled with interruption, so its result cannot open a dialog on
        // a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.share:
            {
                // Build the text that will be filled into the share action
                String shareText = "";
                // With a prepared track, the service's now-playing text is used, except the
                // no_track placeholder, followed by the uri for remote items; otherwise the text
                // is built from this list's current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // Example: now-playing "Song", remote uri U gives the listening_to text for
                    // "Song", a space, then U; an empty title gives U alone.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = buildNowPlayingText(playlist.getCurrentItem());

                // Use the fallback text if nothing else is available
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StringResolver.resolve(this, fallbackTextSource));
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(send);
                handled = true;
                break;
            }
            // Both shuffle items apply the mode and then pass the item on to super, because
            // handled stays false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position in the list
        savePlaylistPosition();

        // This is no longer a retained instance
        retainedInstance = false;
    }

    /**
     * Dialog 2 fills the view from the staged trackInfo texts. Dialog 3 starts a fetch for
     * pendingItem, choosing by kind: live streams use MetadataFetchTask unless the uri last
     * failed, assets use AssetInfoTask on the file, and all others use RemoteInfoTask. pendingTask
     * is kept so that cancelling or onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // If dialog 2 is prepared without staged info, for example after recreation with the
            // flag false, the view is left as it was.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View divideHeader = trackInfoView.findViewById(R.id.artist_heading);
                View divideLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, stream status, description)
                // shows its heading, divider and text only when its text is non-empty, and hides
                // all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                divideHeader = trackInfoView.findViewById(R.id.album_heading);
                divideLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                divideHeader = trackInfoView.findViewById(R.id.year_heading);
                divideLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                divideHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                divideLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                divideHeader = trackInfoView.findViewById(R.id.description_heading);
                divideLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.VISIBLE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; scrolling earlier would be
                        // clamped to a view that has not been measured yet.
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (divideHeader != null)
                        divideHeader.setVisibility(View.GONE);
                    if (divideLine != null)
                        divideLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Start the task getting the track info for the pending item
            final AudioItem item = pendingItem;
            // With no item, dialog 3 is removed below, without a fetch.
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A uri that failed last time skips the network and goes straight to
                    // StreamStatus.empty(), which leaves the stream-status section empty.
                    if (hasNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamStatus info)
                            {
                                showTrackInfoRequest(item, info);
                            }

                            @Override
                            public void onError(String message, int code)
                            {
                                // Only the failing uri is recorded; the progress dialog stays
                                // until the user cancels it.
                                lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        // The task gets the uri as its single argument and reports back through
                        // the listener.
                        task.execute(new String[] {item.uri});
                        return;
                    }
                    // Same path as a successful fetch, but with the empty status instance.
                    showTrackInfoRequest(item, StreamStatus.empty());
                    return;
                }

                // Non-live items get their tags through a TrackInfoListener instead of a
                // stream-status fetch.
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // Tags carry no stream status, so their artist, album and year are
                        // shown with the item's own title and description.
                        new TrackInfoLoadedListener(Audio357295.this, item).onTrackInfo(info);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        // Add the folder name to the uri
                        String fileName = item.uri;
                        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
                        // null or empty folder opens the uri as given.
                        String playListFolder = playlist.folder;
                        if (playListFolder != null && !"".equals(playListFolder))
                            fileName = playListFolder + "/" + fileName;

                        // Read the file
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // The removal is posted because dialog 3 is still being prepared at this
                        // point.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Download the track information from the remote server
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // No item to get the track info for
            if (uiHandler != null)
            {
                // Posted for the same reason: the progress dialog cannot be removed while it is
                // being prepared.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get the shuffle mode menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleMenuItems = shuffleMenu.getSubMenu();
            if (shuffleMenuItems != null)
            {
                // Set the checked state for the menu item depending on shuffle mode
                MenuItem selection = shuffleMenuItems.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                // The checked item follows the stored mode: SEQUENTIAL checks shuffle off, and any
                // other mode checks shuffle on.
                if (selection != null)
                    selection.setChecked(true);
            }
        }

        // Get the repeat mode menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatMenuItems = repeatMenu.getSubMenu();
            if (repeatMenuItems != null)
            {
                // Get selected repeat ID
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // OFF and any unknown mode check repeat off.
                int selectedId = R.id.repeat_mode_off;
                switch (currentRepeat)
                {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                // Set the checked state for the menu item for the selected id
                MenuItem selection = repeatMenuItems.findItem(selectedId);
                if (selection != null)
                    selection.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1 to 3 are the groups that setSoundWithPermission passed in. On a
            // grant, the stored item gets the matching sound; empty results mean the request was
            // interrupted.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are handled. An EXPANDED status expands again, SAVED reloads the
        // file with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Expand or reload the playlist depending on its status
            PlaylistStatus status = Audio357295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so that onCreate treats track info as pending.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the state of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while dialog 2 shows; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect on return to the screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only once per start cycle. The cache service below is bound
        // on every onStart, matching the unconditional unbind in onStop.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent started = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
            started.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(started, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when absent; onStop unregisters it and
        // resets it to null.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the seekbar if this activity is the current service user
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it is expandable and not already being saved
        if (playlistExpandable && !Audio357295_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync task is cancelled so it stops touching cache state after the activity has
        // stopped.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, so that bind is
        // undone too.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // Cached views are dropped, so the next onStart and updateSeekBar look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int swatchColor)
    {
        // Use the toolbar color as background for the music controls
        if (rgbColor != -1)
        {
            // -1 means no color; the controls then keep their background, but applyTheme below
            // still runs.
            toolbarColor = rgbColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Always apply the theme
        applyTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's replies on the main thread. Loaded and expanded lists replace playlist
     * and are synced to the service; NOT_LOADED falls back to expanding; an ERROR_EXPANDING error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // sameList is computed from the old list before it is replaced: true when a service
            // exists and has no list or the same list. Example: no service gives false; a service
            // without a list gives true; a service playing another list gives false.
            if ("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it has none or the same one
                boolean sameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio357295_PlaylistManager.getCurrentPlaylist();
                // Nothing changes when the manager holds no current playlist.
                if (loaded != null)
                {
                    playlist = loaded;
                    // The stored modes override whatever the loaded file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with the stored modes applied, is written back to the file.
                    savePlaylist();
                    // Only a service with no list or the same list receives the new object
                    // directly.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved file makes the list rebuild from resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except the save, since the expand request already
                // asked the manager to save.
                boolean sameList = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio357295_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh action
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, valueOf throws on a STATUS string that is
            // not a PlaylistStatus name.
            if (!"com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev731714.app806925.Audio357295.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorType = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (errorType != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion errors end the refresh animation; load and save errors
                        // leave it as it is.
                        case ERROR_EXPANDING:
                            // Stop the refresh action
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored while the service holds another list. STATE_CHANGED maps states
     * to the controls, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is ignored while the seek bar is not cached, as after onStop.
                    int time = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is hidden while the service is
                // stopped, unless no_track is what the title already shows.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    // Do not show the text while the service is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                // Also updates statusText, which the next broadcast compares against.
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message only when the message
            // is present.
            if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Runs on a worker thread and reconciles each playlist item's cache entry with the files on
     * disk and with the service's playback, returning whether anything changed so onPostExecute
     * can redraw the rows. It reads activity fields from that thread, so the activity field must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must refer to the activity before execute; doInBackground and onPostExecute dereference
         * it without a check.
         */
        Audio357295 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean statusChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Without cache keeping, itemExists is always false, so pinned items are unpinned
                // and downloaded ones reset to NONE.
                boolean keepCacheOnExit = NetworkUtils.isCacheEnabled();
                boolean enableQueueing = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean currentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used so that no
                    // row counts as the playing item.
                    AudioItem currentItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Stop the sync if the cancel state was set
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentItemMatches = item.isSameAs(currentItem);

                            // Update the cache item download state
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Pinned entries are checked first; an unpinned DOWNLOADED entry
                                // is pinned when its file exists and reset to NONE otherwise.
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item if its file no longer exists
                                    boolean itemExists = keepCacheOnExit && activity.isCachedFile(cacheItem.key);
                                    if (!itemExists)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Pin the downloaded item if its file exists, otherwise reset it
                                    boolean itemExists = keepCacheOnExit && activity.isCachedFile(cacheItem.key);
                                    if (itemExists)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    statusChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when downloads are allowed, but
                                // only for cacheable items that are not live.
                                if (enableQueueing && state == CacheItem.CacheState.QUEUED)
                                {
                                    // If queueing is enabled download a queued item now
                                    if (item.isCacheable() && !item.type.isLive())
                                        activity.cacheService.downloadItem(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentTrack || !currentItemMatches))
                                {
                                    // The item is marked as playing but the audio service is not playing it
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    // An entry marked PLAYING or STREAMING that the service is not
                                    // playing is set to STOPPED.
                                    statusChanged = true;
                                }
                            }

                            // Mark the current item with the playing state of the audio service
                            if (currentTrack && currentItemMatches)
                            {
                                // The item the service is on gets STREAMING or PLAYING while
                                // playing and PAUSED while paused.
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playState = CacheItem.CacheState.STREAMING;
                                    else
                                        playState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused is left
                                    // unchanged.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, playState);
                                statusChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the pin and file checks run; each continue
                    // skips the change flag for items that stayed the same.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Stop the sync if the cancel state was set
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item if its file no longer exists
                                    boolean itemExists = keepCacheOnExit && activity.isCachedFile(cacheItem.key);
                                    // Example: a pinned item whose file exists is skipped; a
                                    // missing file unpins it and counts as a change.
                                    if (!itemExists)
                                        activity.cacheService.setItemFlag(uri, false);
                                    else
                                        continue;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Pin the downloaded item if its file exists, otherwise reset it
                                    boolean itemExists = keepCacheOnExit && activity.isCachedFile(cacheItem.key);
                                    if (itemExists)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                // Reached only when an entry was unpinned, pinned or reset.
                                statusChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return statusChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The rows are redrawn only when the task was not cancelled and it reported a change.
         */
        @Override
        protected void onPostExecute(Boolean flagsChanged)
        {
            // Refresh the list if any cache flags changed
            if (!isCancelled() && flagsChanged && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
