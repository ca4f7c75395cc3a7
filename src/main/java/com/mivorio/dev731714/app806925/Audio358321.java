/*
 * Runs a playlist screen for audio: it gets a playlist from resources or from the playlist manager
 * service, lists it, and drives a bound AudioService by starting it with action intents. onStart
 * binds the player and cache services and registers three local broadcast receivers, and onStop
 * undoes all of that, so the service connections hold only between the two calls.
 * PlaylistManagerReceiver swaps in loaded or expanded playlists and shares them with the service,
 * while AudioServiceReceiver keeps the seek bar, times, title and buttons in step with playback.
 * Shuffle and repeat modes live in shared preferences. Context menu actions set sounds after
 * permission steps, share, show track info or drive the cache.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so a row tap reaches onItemClick and a long press reaches
 * onCreateContextMenu with the row position.
 */
public class Audio358321 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose info is being fetched for progress dialog 3. It is set before showDialog(3), read
     * in onPrepareDialog, and cleared when a result arrives, on cancel or on failure. It is also
     * written to the saved instance state and read back in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it once a live result is in.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose lookup reported an error; isNewHtml compares against it so
     * that uri is not fetched again and empty info is shown at once. Being volatile, a write to it
     * is seen by every thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's scroll view, saved while the dialog shows and applied
     * after the description text is set; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * True while info dialog 2 is meant to be up; its OK button and cancel clear it.
     * onPrepareDialog fills the dialog only while it is set, and onCreate passes a max age of 0 to
     * loadPlaylist when it is.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Receiver for the playlist manager's load, save, expand and error broadcasts; non-null only
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that aligns the cache service's records with the files on disk and with
     * playback; onStop cancels it and drops the reference.
     */
    private Audio358321.CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and a stopped player compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Whether the track resources can be expanded by the playlist manager. When true the playlist
     * is loaded from and saved to a JSON file by that service; when false onCreate builds it in
     * place.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * Refresh action item, null while the menu is not built or has no refresh action; the refresh
     * animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was asked for before the menu existed, so onCreateOptionsMenu
     * can start it once refreshItem is found; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheConnection pendingTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These views are looked up lazily and cached by the methods that use them. onStop clears
     * titleView and seekBar so they are found again when the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int rotation;
    /**
     * String resource id handed to StringResolver for the share text when no label can be built
     * from an item; the constructor starts it at -1.
     */
    int fallbackId;
    /**
     * Texts shown in info dialog 2. showTrackInfo or the file-tag listener sets them,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them so a recreated dialog shows
     * the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True from the player connection's onServiceConnected until disconnect or onStop.
     * serviceStarting marks a bind asked for but not yet connected; either flag means onStop must
     * unbind, and onStart binds only when both are false.
     */
    private boolean serviceBound;
    private View trackInfoView;
    /**
     * Track index from the AutoPlayTrack intent extra to play once both the playlist and the
     * service are ready, or -1 for none. Whichever of onServiceConnected and refreshPlaylistView
     * sees both first plays it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Request to play track 0 once playlist and service are ready; it is served the same way as
     * autoPlayTrack but only when no autoPlayTrack is pending.
     */
    private boolean playFromStart;
    private AudioCacheService cacheService;
    /**
     * These flags decide which context menu actions are offered and honoured: ringtone,
     * notification and alarm start off, share starts on. onContextItemSelected checks them again,
     * so a disabled group does nothing even if selected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the options menu keeps the share action; when false onCreateOptionsMenu removes it.
     */
    private boolean shareVisible;
    /**
     * Tint for control icons and the title and time texts, and for the shuffle and repeat
     * indicators when their mode is on; inactiveColor tints those indicators when off.
     * applyThemeColors sets both from the toolbar theme or swatch.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Context menu group awaiting permission (1 ringtone, 2 notification, 3 alarm), with its row
     * index in pendingTrackIndex; both are -1 when nothing waits. They carry a request across the
     * settings screen and the runtime permission prompt, and every exit path resets them.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * Visibility the next blink tick gives the current-time text; it flips on each tick.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();
    /**
     * Timer that makes the current time flash while playback is paused; it is started on the
     * Paused state and stopped on any other state and in onStop.
     */
    private BlinkTimer blinker;
    private boolean serviceStarting;
    /**
     * Local broadcast manager for the three receivers; onCreate sets it before onStart uses it.
     */
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets the -1 values that mean no track, rotation or pending request, the default context menu
     * permissions, and builds the runnables and service connections, which all refer back to this
     * activity.
     */
    public Audio358321() {
        this.fallbackId = -1;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.toast = null;
        this.playerType = PlayerType.STREAM;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        // Ticks once a second while the service plays: it copies the service position into the
        // seek bar and current time, then reposts itself on the seek bar only while still playing,
        // so the loop ends by itself on pause or stop. updateSeekBar starts it, and it does
        // nothing once onStop has cleared seekBar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio358321.this.audioService != null) {
                    if(Audio358321.this.seekBar == null) {
                        return;
                    }

                    int position = Audio358321.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted time.
                    if(position != -1) {
                        Audio358321.this.seekBar.setProgress(position);
                        Audio358321.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio358321.this.seekBar.setProgress(position);
                        Audio358321.this.setCurrentTimeText("0:00");
                    }

                    if(Audio358321.this.audioService.isPlaying()) {
                        Audio358321.this.seekBar.postDelayed(Audio358321.this.progressUpdater, 1000L);
                    }

                }
            }
        };
        // Takes the service from the binder, refreshes the seek bar and restarts the blink if
        // playback is paused. It then reconciles playlists: if the service holds a non-empty
        // playlist that isSameAs the shown one, the service's object replaces ours and feeds the
        // adapter, keeping its position and state; if the service has none or an empty one, ours
        // is handed to it. A pending auto-play request runs last.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // serviceRef is dereferenced with get(); the cast holds because this connection is
                // only bound with AudioService intents in onStart and playTrack.
                Audio358321.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio358321.this.serviceBound = true;
                Audio358321.this.updateSeekBar();
                if(Audio358321.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Audio358321.this.blinker != null) {
                        Audio358321.this.blinker.start();
                    }
                }

                if(Audio358321.this.playlist != null && Audio358321.this.audioService != null) {
                    Playlist servicePlaylist = Audio358321.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the playlists differ neither side changes, so the service keeps
                        // playing its own list and isPlayingCurrentPlaylist stays false for this
                        // screen.
                        if(Audio358321.this.playlist.isSameAs(servicePlaylist)) {
                            Audio358321.this.playlist = servicePlaylist;
                            Audio358321.this.audioService.startIndex = 0;
                            Audio358321.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio358321.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio358321.this.audioService.setPlaylist(Audio358321.this.playlist);
                        Audio358321.this.audioService.startIndex = 0;
                        Audio358321.this.audioService.setAutoStart(false);
                    }

                    // autoPlayTrack takes priority over playFromStart, and both flags are cleared
                    // so the request runs only once. Example: AutoPlayTrack 3 in the intent plays
                    // index 3 here unless refreshPlaylistView has already done so.
                    if(Audio358321.this.autoPlayTrack >= 0) {
                        Audio358321.this.playTrack(Audio358321.this.autoPlayTrack);
                        Audio358321.this.autoPlayTrack = -1;
                        Audio358321.this.playFromStart = false;
                    } else if(Audio358321.this.playFromStart) {
                        Audio358321.this.playTrack(0);
                        Audio358321.this.playFromStart = false;
                    }
                }

                // The indicators are read from preferences rather than the service, so they show
                // the stored choice.
                Audio358321.this.updateShuffleIndicator(Audio358321.this.getShuffleMode());
                Audio358321.this.updateRepeatIndicator(Audio358321.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference, and onDestroy
                // drops it.
                Audio358321.this.serviceBound = false;
            }
        };
        // Stores the cache service and points it at its data files as soon as it connects;
        // CacheSyncTask and the cache context actions use it only while it is bound.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio358321.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio358321.this.cacheBound = true;
                Audio358321.this.cacheService.switchTo("audio_cache.dat");
                Audio358321.this.cacheService.prefetch("Audio358321_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The pending task reference goes with the connection.
                Audio358321.this.cacheBound = false;
                Audio358321.this.pendingTask = null;
            }
        };
        // Each BlinkTimer tick toggles the current-time text between VISIBLE (0) and INVISIBLE
        // (4), so it flashes while paused. Code that stops the blinker sets the view back to
        // VISIBLE so it is never left hidden.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio358321.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if(Audio358321.this.blinkVisible) {
                        view = Audio358321.this.currentTimeView;
                        visibility = 0;
                    } else {
                        view = Audio358321.this.currentTimeView;
                        visibility = 4;
                    }

                    view.setVisibility(visibility);
                    Audio358321.this.blinkVisible = !Audio358321.this.blinkVisible;
                }

            }
        });
    }

    /**
     * Builds the share text for one item. The title is followed by any artist, album and year in
     * brackets, then by the uri when the item is a shareable link. With no title, the uri alone is
     * used. Example: title "Intro", artist "Band" and year "Y" give "Intro (Band, Y)". A non-empty
     * label passes through listening_to, and an empty one gives an empty result.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: an empty artist, album "A" and year "Y" give "Intro (A, Y)"; no artist,
                // album or year leaves the title as it is.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if(item.isRemote()) {
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    label = title;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
    }

    /**
     * Sets a sound for request group 1, 2 or 3 once external storage write permission is held. If
     * it is held, setRingtone runs at once with type 1, 2 or 4 and the pending fields reset. If
     * not, the pending fields keep the request; when the platform says a rationale should be
     * shown, a confirm dialog explains it first, otherwise the system prompt opens at once with
     * requestType as request code, and onRequestPermissionsResult finishes the job.
     */
    private void ensureWriteStoragePermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive; OK asks the system with
                        // the stored request code, while Cancel or any other button drops the
                        // request.
                        switch(which) {
                            case -2: {
                                Audio358321.this.pendingPermissionRequest = -1;
                                Audio358321.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio358321.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio358321.this.pendingPermissionRequest);
                                return;
                            }
                        }

                        Audio358321.this.pendingPermissionRequest = -1;
                        Audio358321.this.pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio358321.this.pendingPermissionRequest = -1;
                        Audio358321.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
        } else {
            // Group numbers map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification) and 3
            // to 4 (alarm), the codes getRingtoneTypeName accepts. Any other group sets nothing
            // but still clears the pending fields.
            switch(requestType) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, 4);
                    break;
                }
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the playlist JSON file, passing maxAgeMillis as an
     * extra; onCreate passes 24 hours (86400000 ms) or 0 while track info is showing or being
     * fetched. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter leads to an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.LOAD", (Uri)null, this, Audio358321_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358321_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns a live-stream lookup result into info dialog 2. It clears the running task and pending
     * item at once, then, in a runnable posted to the handler, removes progress dialog 3, fills
     * the dialog fields and shows dialog 2. Artist, album and year are blanked because a stream
     * lookup supplies none of them.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Audio358321.this.removeDialog(3);
                    // StreamStatus.empty() is compared by reference. It is the value passed when no
                    // lookup was made.
                    if(info != null && info != StreamStatus.empty()) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        String lineSeparator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            Audio358321.this.trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio358321.this.trackTitle = item.title;
                        }

                        // A nonzero info.online picks the online text; the listener counts, peak,
                        // maximum and bitrate then go through their format strings, one per line.
                        shoutcastText = new StringBuilder()
                                .append(Audio358321.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Audio358321.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                                .append(Audio358321.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                                .append(Audio358321.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                                .append(Audio358321.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else {
                        Audio358321.this.trackTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio358321.this.trackShoutcast = shoutcastText;
                    Audio358321.this.trackArtist = "";
                    Audio358321.this.trackAlbum = "";
                    Audio358321.this.trackYear = "";
                    Audio358321.this.trackDescription = item.description;
                    Audio358321.this.trackInfoScrollY = 0;
                    Audio358321.this.showingTrackInfo = true;
                    Audio358321.this.showDialog(2);
                    Audio358321.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive colour; SHUFFLE keeps the current
     * icon and tints it with the active colour. Any other value gets the sequential look and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the shown and the service playlists, then updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows an optional toast. The service's playlist
     * is reshuffled only when its order differs from ours, so when both fields hold one object it
     * is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no shown playlist, the service list is shuffled whenever SHUFFLE is chosen.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value at once, so the next toggle's getShuffleMode reads the
                // new mode.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive colour, ONE_TRACK the repeat-one icon with the
     * active colour, ALL_TRACKS the repeat icon with the active colour; any other value falls back
     * to the OFF look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the shown playlist, updates the indicator and
     * stores the mode name under REPEAT_MODE, which getRepeatMode reads first; a null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must tell them apart by its which
     * argument; dismissal by back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this screen's
     * playlist; otherwise play shows. Hidden buttons use GONE (8), visible ones VISIBLE (0).
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    // Files inside the cache service's folder.
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to skip a live
     * lookup that already failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and asks, through a confirm dialog, to open the system screen for
     * modifying system settings. onActivityResult for request code 50 then checks canWriteSettings
     * and, if allowed, continues to the storage permission step with the saved group and row.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2: {
                        Audio358321.this.pendingPermissionRequest = -1;
                        Audio358321.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        // The package uri opens the settings page for this package; the result
                        // comes back to onActivityResult as request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        Audio358321.this.startActivityForResult(intent, 50);
                        return;
                    }
                }

                Audio358321.this.pendingPermissionRequest = -1;
                Audio358321.this.pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio358321.this.pendingPermissionRequest = -1;
                Audio358321.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    // Points the service at the loaded playlist, keeping the track it is already on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds a playlist isEqualTo the shown one, only the state
                // is copied. If it holds another that isSameAs the new one, the new one takes the
                // service's current index: the service list's own index when it points at the
                // service's current item, else the item is looked up in the new list by identity,
                // then by uri. A service playlist matching neither leaves the method without any
                // hand-over.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so savePlaybackState stores the real
                // player state for this list.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // The start index is reset on every hand-over, as it is wherever setPlaylist is called
            // in this class.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is made once with short length (0) and then only its
     * text changes.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With -1, the active colour is the primary text colour of the toolbar theme, when that
     * attribute resolves; otherwise the given colour is used. The inactive colour is the theme's
     * secondary text colour derived from the active one, or the active colour when no theme
     * resolves. Controls and texts get the active tint and the shuffle and repeat indicators the
     * inactive one, until their own update methods run.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }

    }

    /**
     * Hands one row to SetRingtoneService with the playlist folder and ringtone type, after checks
     * that each end in a long toast: external storage must be mounted, a playlist must exist, the
     * index must be valid, the item must not be a live stream, and type 1 (ringtone) needs a phone
     * radio. The result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLive()) {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4, so callers
                        // must pass one of those.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), 1).show();
                    } else if(!this.hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), 1).show();
        }
    }

    /**
     * Looks the total-time view up once and caches it; does nothing while the layout lacks that
     * view.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the current-time view, which the blink also toggles.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the playlist and, if the adapter has an item there and the service
     * is known, hands the playlist to the service and starts its play action with that index.
     * titleView is cleared so updateSeekBar looks it up again and fills in the now-playing text. A
     * bind is made if none is active, otherwise the seek bar is refreshed now. With no service
     * nothing plays, though the playlist's current index has moved.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                this.startService(intent);
                this.titleView = null;
                if(!this.serviceBound) {
                    this.serviceStarting = true;
                    this.bindService(intent, this.playerConnection, 1);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone type 2, 4 and 1 to the notification, alarm and ringtone labels. Any other
     * value throws IllegalArgumentException naming it; example: 3 gives "Invalid type: 3".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder();
                builder.append("Invalid type: ");
                builder.append(ringtoneType);
                throw new IllegalArgumentException(builder.toString());
            }
        }

        return this.getString(resId);
    }

    /**
     * Records the text in statusText even when the title view is missing, so it survives
     * recreation and onCreate can show it again.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Builds an automatic playlist carrying the stored shuffle and repeat modes and this class
     * name, makes it the manager's current playlist, and starts the manager's expand action with
     * the resource arrays for files, titles, descriptions and types, asking it to save afterwards.
     * The manager answers with PLAYLIST_EXPANDED or an error, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio358321_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358321/playlist_806925_731714_358321";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio358321_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358321_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358321_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358321_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358321_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358321_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls back to the row saved
     * by savePlaybackState, then serves any pending auto-play. A request plays only when the
     * service is stopped, or paused on a different playlist, so a playing or paused session on
     * this list is not restarted; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358321);
            this.recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both playlist and service the requests stay pending, and onServiceConnected
        // serves them later.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.playFromStart) {
                    return;
                }

                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }

            this.playFromStart = false;
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat modes, opened private (0); list position
     * and player state go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE from getPrefs, with OFF when nothing is stored; the playlist, then the
     * service, then OFF are used only when no mode was read. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if(preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if(preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible and -1
     * is reported, plus the playlist's state name and current index, in the activity's
     * preferences. It runs in onPause and before a refresh so refreshPlaylistView can restore the
     * scroll.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and its playlist isSameAs the shown one. Controls and
     * AudioServiceReceiver check it so playback started from another list does not drive this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so it returns true; from
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True unless the telephony service reports phone type 0 (PHONE_TYPE_NONE); a missing service
     * also yields true. It hides the ringtone context item and refuses type 1 in setRingtone on
     * devices without a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if(this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }

        this.startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view and drops any deferred start, so a later menu build does not start
     * the animation again.
     */
    private void stopRefreshAnimation() {
        if(this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. While the service plays this
     * screen's playlist, it enables the bar, sets its max to the track duration, shows position
     * and total time (0:00 for -1), starts progressUpdater if playing and installs a listener for
     * user drags. Otherwise the bar is disabled. Max and progress share one unit, as both come
     * from the service.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each call; it acts only on changes with fromUser true,
                // so progressUpdater's setProgress calls never feed back into seekTo.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio358321.this.audioService != null) {
                            // The time text follows the drag in every case, but the service seeks
                            // only while it is on this playlist.
                            if(Audio358321.this.isPlayingCurrentPlaylist()) {
                                Audio358321.this.audioService.seekTo(progress);
                            }

                            Audio358321.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Makes the shown playlist the manager's current one and starts its save action for the JSON
     * file; the reply comes as PLAYLIST_SAVED or ERROR. It runs from onStop unless a save or
     * expand is under way, and after every load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.action.SAVE", (Uri)null, this, Audio358321_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358321_playlist.json");
        Audio358321_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only with a phone
     * radio), 2 notification, 3 alarm and 4 share, each only when allowed. An invalid position
     * gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio358321_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request 50 is the return from the settings screen opened by requestWriteSettingsPermission.
     * If writing is now allowed and a request is pending, the flow continues with the storage
     * permission; if not, the pending request is dropped. Every code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1) {
                    if(this.pendingTrackIndex != -1) {
                        this.ensureWriteStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop become action intents to the service; prev
     * and next go to the service only while it plays this playlist. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles through its three modes, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play: {
                    if(this.audioService != null) {
                        // Play always hands this screen's playlist to the service first, then
                        // plays its current index (0 without a playlist) with player type 0, so
                        // tapping play moves playback onto this list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if(this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }

                    return;
                }
                case R.id.pause: {
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                        return;
                    }

                    return;
                }
                case R.id.stop: {
                    if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                        return;
                    }

                    return;
                }
                case R.id.prev: {
                    // Without the service on this list, prev only moves the playlist's current
                    // index and redraws the list; no playback starts. Next works the same way with
                    // a manual advance.
                    if(this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                        return;
                    }

                    if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                case R.id.next: {
                    if(this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                        return;
                    }

                    if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                // Example: from SEQUENTIAL a tap turns shuffle on with the shuffle_is_on toast;
                // from SHUFFLE it goes back to SEQUENTIAL.
                case R.id.indicator_shuffle: {
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }

                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch(mode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                    }

                    return;
                }
            }

        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group chooses the action.
     * Groups 1 to 3 pass the system settings gate, then the storage permission, before setting the
     * sound; group 4 shares the row's label. Group 6 starts the info lookup through dialog 3, and
     * groups 11 to 19 drive the cache and player for the row. An item id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            int groupId = menuItem.getGroupId();
            if(groupId != 6) {
                Intent intent = null;
                switch(groupId) {
                    case 1: {
                        if(!this.ringtoneAllowed) {
                            break;
                        }

                        // Each sound group runs two gates in order, system settings access and
                        // then external storage permission; when the settings screen is needed,
                        // onActivityResult resumes the chain with the saved group and row.
                        if(this.canWriteSettings()) {
                            this.ensureWriteStoragePermission(1, itemId);
                            return true;
                        }

                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    case 2: {
                        if(!this.notificationAllowed) {
                            break;
                        }

                        if(this.canWriteSettings()) {
                            this.ensureWriteStoragePermission(2, itemId);
                            return true;
                        }

                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    case 3: {
                        if(!this.alarmAllowed) {
                            break;
                        }

                        if(this.canWriteSettings()) {
                            this.ensureWriteStoragePermission(3, itemId);
                            return true;
                        }

                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    case 4: {
                        if(!this.shareAllowed) {
                            break;
                        }

                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if(item != null) {
                                String shareText = this.formatTrackLabel(item);
                                // An empty label, as for an item with neither title nor uri, falls
                                // back to listening_to with the string from fallbackId.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, StringResolver.resolve(this, this.fallbackId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }

                        break;
                    }
                    default: {
                        switch(groupId) {
                            // Download then play: for a cacheable, non-live row it builds a play
                            // intent for that index with the playlist id, manager prefix, title
                            // and a pending intent that reloads the playlist file, wraps it in a
                            // PendingIntent and hands it with the uri to the cache service. When
                            // the cache service is not bound, the same request goes out as a
                            // DOWNLOAD intent.
                            case 11: {
                                if(this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null && item.isCacheable() && !item.type.isLive()) {
                                        // A fresh request code per call keeps the pending intent
                                        // from matching an earlier one with the same action, whose
                                        // extras would otherwise be reused since flags are 0.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                                        if(currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358321_PlaylistManager.getActionPrefix());
                                        if(title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio358321_PlaylistManager.createLoadIntent(this, "Audio358321_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if(autoplayIntent != null) {
                                            if(this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, autoplayIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }

                                return true;
                            }
                            case 12: {
                                // Plain download of a cacheable, non-live row, through the bound
                                // cache service or, when unbound, a DOWNLOAD intent with AUTOPLAY
                                // false.
                                if(this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null && item.isCacheable() && !item.type.isLive()) {
                                        if(this.cacheService != null) {
                                            this.cacheService.downloadItem(item.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                        return true;
                                    }
                                }

                                return true;
                            }
                            // Cancelling a download needs the bound cache service; without it
                            // nothing happens.
                            case 13: {
                                if(this.playlist != null && this.cacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null) {
                                        this.cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }

                                return true;
                            }
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause applies only when the service plays this playlist and the row
                            // is its current track; startIndex and auto-start are reset before the
                            // pause action is sent.
                            case 16: {
                                if(this.audioService != null && this.playlist != null) {
                                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                    if(isCurrent) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoStart(false);
                                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                                        return true;
                                    }
                                }

                                return true;
                            }
                            // Stop follows the same rule as pause: only for the current track of
                            // this playlist.
                            case 17: {
                                if(this.audioService != null && this.playlist != null) {
                                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                    if(isCurrent) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoStart(false);
                                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                                        return true;
                                    }
                                }

                                return true;
                            }
                            // Rewinds a row: the current track seeks to 0, and the cache service's
                            // stored progress for the row's uri is set to 0 whether or not it is
                            // playing; the list then redraws.
                            case 18: {
                                if(this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                    if(isCurrent) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.seekTo(0);
                                        if(this.cacheService != null) {
                                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }

                                        changed = true;
                                    } else if(this.cacheService != null) {
                                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }

                                    if(changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }

                                return true;
                            }
                            // Deletes the row's cached copy through the bound cache service, or
                            // through a DELETE intent when it is not bound.
                            case 19: {
                                if(this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if(item != null) {
                                        if(this.cacheService != null) {
                                            this.cacheService.deleteItem(item.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
                                        this.startService(intent);
                                        return true;
                                    }
                                }

                                return true;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }

                        buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if(this.playlist != null) {
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog starts the
                // lookup for pendingItem.
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    item.type.isLive();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick and sets up the list;
     * saved state restores the info dialog fields, title text and menu flags. The playlist then
     * comes one of three ways: a load by the manager when the resources are expandable, a playlist
     * built in place when not, or, while the manager is already loading or expanding, its later
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio358321_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps whatever id the inflated layout gives its
            // root.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set when a saved pending item shows a lookup was in progress; together with
        // showingTrackInfo it makes the playlist load pass a max age of 0.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // The AutoPlayTrack extra picks a track to play once service and playlist meet; -1
            // means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFromStart = false;
        if(!Audio358321_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358321_track_types, R.array.Audio358321_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead while the info dialog is showing or
                // being fetched.
                long maxAge = 86400000L;
                if(this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Resources that cannot be expanded are built into a playlist and shown at once,
                // with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358321/playlist_806925_731714_358321";
                expander = expander.withResources(this, R.array.Audio358321_track_files, R.array.Audio358321_track_titles, R.array.Audio358321_track_descriptions, R.array.Audio358321_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load or expand the flags are worked out again;
            // after recreation they come from the saved state.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358321_track_types, R.array.Audio358321_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio358321_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout whose fields onPrepareDialog fills; OK and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running lookup and removes the dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio358321.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio358321.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The task is cancelled with interruption, and the dialog is removed only
                        // when a task was running.
                        if(Audio358321.this.metadataTask != null) {
                            Audio358321.this.metadataTask.cancel(true);
                            Audio358321.this.metadataTask = null;
                            Audio358321.this.pendingItem = null;
                            Audio358321.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps the share item always in the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removes it,
     * and keeps the refresh item only when needRefreshAction is set, starting a deferred refresh
     * animation now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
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

    /**
     * Cancels a running info lookup and drops the pending item and the service reference before
     * the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and expands again; repeat items need a playlist; share
     * builds text from the service's now-playing text and remote uri, or from the playlist's
     * current item when the service has no track. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist == null) {
                    handled = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist == null) {
                    handled = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist == null) {
                    handled = false;
                } else {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared; a remote current item adds its uri
                    // after a space, so a remote track with no text shares just its uri.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackLabel(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StringResolver.resolve(this, this.fallbackId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false after applying the mode lets the superclass also see the shuffle
                // item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }

        if(!handled) {
            if(super.onOptionsItemSelected(menuItem)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * line and text only when non-empty and hides all three otherwise; an empty title shows
     * track_has_no_title. Nothing is filled while showingTrackInfo is false.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackArtist != null && this.trackArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackYear != null && this.trackYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackDescription != null && this.trackDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted to the scroll view so it runs after the new
                            // description text is in place; an earlier scroll could be lost to the
                            // text change.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio358321.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }

                return;
            }
        } else if(id == 3) {
            // A live stream is looked up by MetadataFetchTask, unless this uri failed before, in
            // which case empty info is shown at once. An asset goes to AssetInfoTask with its file
            // descriptor, and anything else to RemoteInfoTask with its uri. Every result goes to
            // showTrackInfo, which closes this dialog.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLive()) {
                    if(this.isNewHtml(item.uri)) {
                        // pendingItem is kept while the task runs so onSaveInstanceState can store
                        // it.
                        this.pendingItem = item;
                        MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public final void onResult(StreamStatus info) {
                                Audio358321.this.showTrackInfo(item, info);
                            }

                            // The task follows an error with onResult(StreamStatus.empty()), which
                            // shows the empty info.
                            @Override
                            public final void onError(String message, int code) {
                                if(item.uri != null) {
                                    Audio358321.this.lastBadHtml = item.uri;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamListener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                this.pendingItem = item;
                // The tags read from a file carry no stream status, so the dialog shows the item's
                // own texts with the tags' artist, album and year.
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        new Audio358321TrackInfoLoadedListener(Audio358321.this, item).onTrackInfo(info);
                    }
                };
                // Asset paths get the playlist folder in front when it is non-empty; example:
                // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                // opens "a.mp3".
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio358321.this.removeDialog(3);
                                    Toast.makeText(Audio358321.this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the dialog is closed with an error toast instead of starting a
            // lookup.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio358321.this.removeDialog(3);
                        Toast.makeText(Audio358321.this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; repeat falls back to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the groups passed by ensureWriteStoragePermission; a first result
     * of 0 (PERMISSION_GRANTED) sets the sound for the pending row with type 1, 2 or 4. A denial
     * or an empty result sets nothing, and the pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0) {
                    if(grantResults[0] == 0) {
                        this.setRingtone(this.pendingTrackIndex, 1);
                    }
                }

                break;
            }
            case 2: {
                if(grantResults.length > 0) {
                    if(grantResults[0] == 0) {
                        this.setRingtone(this.pendingTrackIndex, 2);
                    }
                }

                break;
            }
            case 3: {
                if(grantResults.length > 0) {
                    if(grantResults[0] == 0) {
                        this.setRingtone(this.pendingTrackIndex, 4);
                    }
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, re-reads the manager's status on return: EXPANDED starts a new
     * expand and SAVED a load with a 24-hour max age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358321_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the dialog only while it shows; otherwise no scroll is
     * written and onCreate falls back to 0. pendingItem is written only when a lookup is in
     * progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless it is bound or binding, binds the cache service, registers
     * receivers for player state, ringtone results and playlist manager results, then refreshes
     * the seek bar. Receivers are made only when null, which matches onStop unregistering and
     * clearing them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The player bind uses the START action with player type 0 and flag 1
            // (BIND_AUTO_CREATE), so the service is created if it is not running.
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, 1);
        }
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, stops the blink with the time
     * shown, and clears cached views so updateSeekBar and setTrackTitle look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio358321_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The unbind is needed even while only starting, because bindService registers the
        // connection before it connects; clearing both flags lets the next onStart bind again.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The blink stops here; onServiceConnected restarts it if the player is still paused.
        if(this.blinker != null) {
            this.blinker.stop();
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setVisibility(0);
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background other than -1 also colours the control bar; the foreground colour, or -1 for
     * the theme default, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR broadcasts; it reads the broadcast's action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the shown
     * one, takes the stored shuffle and repeat modes, is synced with the service and shown with
     * fresh indicators; NOT_LOADED starts an expand; an ERROR carrying ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the swap, against the old playlist: the service
                // gets the new list only when it exists and holds no playlist or one that isSameAs
                // the old one. Example: a service playing another screen's list is left alone.
                if(Audio358321.this.audioService == null || Audio358321.this.audioService.getPlaylist() != null && !Audio358321.this.audioService.getPlaylist().isSameAs(Audio358321.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio358321.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio358321.this.getShuffleMode();
                Playlist loadedPlaylist = Audio358321_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio358321.this.playlist = loadedPlaylist;
                    Audio358321.this.playlist.repeatMode = repeatMode;
                    Audio358321.this.playlist.shuffleMode = shuffleMode;
                    Audio358321.this.syncServicePlaylist(Audio358321.this.playlist);
                    Audio358321.this.refreshPlaylistView();
                    Audio358321.this.updateShuffleIndicator(Audio358321.this.getShuffleMode());
                    Audio358321.this.updateRepeatIndicator(Audio358321.this.getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved straight back
                    // through the manager.
                    Audio358321.this.savePlaylist();
                    if(updateService) {
                        Audio358321.this.audioService.setPlaylist(Audio358321.this.playlist);
                        Audio358321.this.audioService.startIndex = 0;
                    }

                    Audio358321.this.updateSeekBar();
                    // A paused player on this list restarts the time blink, which onStop had
                    // stopped.
                    if(Audio358321.this.audioService != null && Audio358321.this.isPlayingCurrentPlaylist() && Audio358321.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio358321.this.blinker != null) {
                            Audio358321.this.blinker.start();
                        }
                    }
                }

                return;
            }

            if("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio358321.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio358321.this.audioService == null || Audio358321.this.audioService.getPlaylist() != null && !Audio358321.this.audioService.getPlaylist().isSameAs(Audio358321.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio358321.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio358321.this.getShuffleMode();
                Playlist expandedPlaylist = Audio358321_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Audio358321.this.playlist = expandedPlaylist;
                    Audio358321.this.playlist.repeatMode = repeatMode;
                    Audio358321.this.playlist.shuffleMode = shuffleMode;
                    Audio358321.this.syncServicePlaylist(Audio358321.this.playlist);
                    Audio358321.this.refreshPlaylistView();
                    Audio358321.this.updateShuffleIndicator(Audio358321.this.getShuffleMode());
                    Audio358321.this.updateRepeatIndicator(Audio358321.this.getRepeatMode());
                    if(updateService) {
                        Audio358321.this.audioService.setPlaylist(Audio358321.this.playlist);
                        Audio358321.this.audioService.startIndex = 0;
                    }
                }

                Audio358321.this.stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED needs no step, and only ERROR reads the status; ERROR_SAVING and
            // ERROR_LOADING leave things as they are, and valueOf throws for an unknown status
            // name.
            if(!"com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev731714.app806925.Audio358321.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio358321.this.stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring all of them while the service is on
     * another playlist. STATE_CHANGED drives buttons, seek bar, times and blink and then redraws
     * the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * puts its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio358321.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name in the extra.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already counts as playing for the buttons, and the position resets
                    // to 0:00 with the blink stopped.
                    case Preparing: {
                        if(Audio358321.this.audioService != null) {
                            Audio358321.this.setTrackTitle(Audio358321.this.audioService.getNowPlayingText());
                        }

                        Audio358321.this.updatePlayPauseButtons(true);
                        if(Audio358321.this.blinker != null && Audio358321.this.currentTimeView != null) {
                            Audio358321.this.blinker.stop();
                            Audio358321.this.currentTimeView.setVisibility(0);
                        }

                        if(Audio358321.this.seekBar != null) {
                            Audio358321.this.seekBar.setProgress(0);
                        }

                        Audio358321.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets bar and time, shows play and stops the blink; the title is
                    // blanked unless it is the no_track placeholder.
                    case Stopped: {
                        if(Audio358321.this.seekBar == null) {
                            Audio358321.this.seekBar = (SeekBar)Audio358321.this.findViewById(R.id.seekbar);
                        }

                        if(Audio358321.this.seekBar != null) {
                            Audio358321.this.seekBar.setProgress(0);
                        }

                        Audio358321.this.setCurrentTimeText("0:00");
                        Audio358321.this.updatePlayPauseButtons(false);
                        if(Audio358321.this.blinker != null && Audio358321.this.currentTimeView != null) {
                            Audio358321.this.blinker.stop();
                            Audio358321.this.currentTimeView.setVisibility(0);
                        }

                        if(Audio358321.this.statusText != null && !Audio358321.this.statusText.equals(Audio358321.this.getString(R.string.no_track))) {
                            Audio358321.this.setTrackTitle("");
                        }

                        break;
                    }
                    // updateSeekBar restarts progressUpdater, which stopped posting itself when
                    // playback was not playing.
                    case Playing: {
                        Audio358321.this.updateSeekBar();
                        Audio358321.this.updatePlayPauseButtons(true);
                        if(Audio358321.this.blinker != null && Audio358321.this.currentTimeView != null) {
                            Audio358321.this.blinker.stop();
                            Audio358321.this.currentTimeView.setVisibility(0);
                        }

                        break;
                    }
                    // Paused shows play and starts the time blink.
                    case Paused: {
                        Audio358321.this.updatePlayPauseButtons(false);
                        if(Audio358321.this.blinker != null) {
                            Audio358321.this.blinker.start();
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = Audio358321.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio358321.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    Audio358321.this.seekBar.setProgress(position);
                    Audio358321.this.setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    // While stopped, a new now-playing text is replaced by an empty title unless
                    // the title currently shows no_track; an empty or missing text becomes
                    // no_track.
                    if(Audio358321.this.audioService != null && Audio358321.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio358321.this.statusText != null && !Audio358321.this.statusText.equals(Audio358321.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio358321.this.getString(R.string.no_track);
                }

                Audio358321.this.setTrackTitle(text);
                return;
            }

            // Only ERROR needs a step here; a missing message leaves the title unchanged.
            if(!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio358321.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and aligns the cache service's record for each tracked
     * uri with files and playback. Pinned items whose file is missing, or whose cache is not
     * usable, get setItemFlag false; unpinned DOWNLOADED items get setItemFlag true when the file
     * exists and state NONE when not. With the player known it also starts QUEUED downloads when
     * allowed and records the current item's playback state. The list redraws if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, as
         * doInBackground dereferences it.
         */
        Audio358321 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.cacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the walk
                    // between items.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    if(!(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if(isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playbackState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record and the walk moves on.
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playbackState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemState(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; each tracked item that is
                    // pinned, or unpinned and DOWNLOADED, gets its record updated unless a pinned
                    // file is present and usable.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    if(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheUsable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the walk; a cancelled task or no change skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
