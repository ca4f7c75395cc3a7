/*
 * Shows one fixed playlist of audio tracks in a list, with play, pause, previous and next buttons,
 * a seek bar, shuffle and repeat controls, and a per-track context menu for setting sounds,
 * sharing, showing track info and cache actions. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio358317_PlaylistManager, whose replies come back
 * as local broadcasts to PlaylistManagerReceiver. Playback runs in AudioService and caching in
 * AudioCacheService, both bound in onStart and unbound in onStop. The service's broadcasts reach
 * AudioServiceReceiver, which updates the title, seek bar and buttons. Most controls check
 * playerService and playlist for null, because binding and loading finish asynchronously after
 * onCreate.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio358317 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string when the
     * service reports Stopped or new now-playing text.
     */
    private String statusText;
    /**
     * Background colour of the music controls, taken from onToolbarSwatchReady only when that
     * callback gets a colour other than -1.
     */
    private int swatchColor;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy. It stays set after
     * onStop and onServiceDisconnected, which lets onStart fill the controls before the next
     * connection callback arrives.
     */
    private AudioService playerService;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in cacheConnection. The cache context-menu actions call it directly when
     * it is set and otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState records it while
     * that dialog is shown, onCreate restores it, onPrepareDialog applies it, and showTrackInfo
     * resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * These six texts feed the track info dialog (id 2). onPrepareDialog hides the heading, line
     * and text of any section whose value is null or empty, and all six are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown. A non-null value
     * restored in onCreate marks a fetch as pending. It is cleared when the fetch finishes, fails
     * to open an asset, or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Fetch task that is running now; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch called onError. isNewHtml returns false for
     * it, so the next request for that stream skips the fetch and shows empty status. Being
     * volatile, the write in onError is visible to every thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It chooses the load
     * path in onCreate, the save in onStop and the reload in onRestart, and it survives rotation
     * through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held across permission
     * prompts, with -1 meaning nothing pending. Every outcome of those prompts resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, by
     * refreshList or by onServiceConnected, whichever has both a playlist and a service first, and
     * then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track is started once playlist and service
     * are both available.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    private TextView titleView;
    /**
     * Visibility that the blink runnable gives the current-time text on its next tick, flipped on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the looper of that thread; dialog
     * removal and display from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh entry of the options menu, null until onCreateOptionsMenu runs or when no refresh
     * action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu expands the item when it finds this set. Saved across rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist has to be loaded
     * through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be open; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's own playlist object in
     * onServiceConnected, or by the manager's playlist when a load or expand finishes.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before each
     * bindService call, so onStart does not bind twice and onStop unbinds even when the connection
     * has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver receiver;
    private CacheConnection cacheTask;
    /**
     * Created in onCreate. savePlaybackState reads the first fully visible row from it and
     * refreshList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Capability flags that decide which context-menu entries are added and whether the matching
     * selections act; ringtone also requires hasPhone().
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareOption = true;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcast;
    /**
     * Tint for active controls and for the inactive mode indicators. applyThemeColors replaces
     * both starting values from the toolbar theme or the swatch foreground.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private View trackInfoView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Value given to StringResolver.resolve to build the fallback share text when no track text is
     * available.
     */
    int accentColor = -1;

    private static boolean enabled = true;
    /**
     * One checker shared by all instances, used by isParentReachable with the argument "material".
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Builds "title (album, artist, shoutcast) url", leaving out empty parts, and falls back to
     * the url alone without a title. For example, title "Song", artist "Band" and shoutcast
     * "Radio" give "Song (Band, Radio)". A non-empty text is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            text += shoutcast;
                        }
                    }
                    text += ")";
                }
                // The uri is appended only on this titled branch and only for remote items. For
                // example, title "Song", artist "Band", year "Radio" and a remote uri give "Song
                // (Band, Radio)" followed by a space and the uri. An untitled item yields its uri
                // alone, remote or not.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text (null item, or no title and no uri) returns "" without the listening_to
        // wrapper, so callers can detect it and use their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * If the menu already exists, the refresh action view is expanded now. Otherwise the flag asks
     * onCreateOptionsMenu to expand it once the item is created.
     */
    private void showRefreshItem() {
        boolean immediate;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            immediate = false;
        } else {
            immediate = true;
        }
        startProgressWhenActionReady = immediate;
    }

    /**
     * Collapses the refresh item if the menu has one and drops any deferred expand request, so a
     * menu built later will not show progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing j as the maximum
     * age in milliseconds. The outcome arrives as PLAYLIST_LOADED, which installs the playlist, or
     * as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long j) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.action.LOAD",
                null, this, Audio358317_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358317_playlist.json");
        intent.putExtra(
                "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS",
                j
        );
        startService(intent);
    }

    private void bindPlayerUi() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only when the service is playing from this same playlist; for
            // any other list it is disabled and left unchanged.
            if (playerService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // titleView is null only after playTrack or onStop clear it, so the title is
                    // read again from the service only in those cases.
                    if (titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    String timeText;
                    int pos = playerService.getPosition();
                    // A position of -1 means the service has no position to report; the bar goes
                    // to 0 and the label to "0:00". The same -1 rule applies to the duration just
                    // below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    pos = playerService.getDuration();
                    timeText = "0:00";
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    }
                    setTotalTimeText(timeText);
                    if (playerService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater posts itself
                        // again for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only if it still plays this
                        // playlist, but the label always follows the thumb; for example, dragging
                        // to 65000 on a bar whose maximum is the duration sends seekTo(65000) and
                        // shows the formatted time.
                        if (fromUser && playerService != null) {
                            if (isServiceOnThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Shows pause while playing and play otherwise; updatePlayPauseButtons checks
                // again that the service is on this playlist.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts a fresh expansion of the track resources. An empty playlist carrying the key, source,
     * stored modes and owner class is built and placed in the manager's current-playlist slot
     * before the EXPAND request is sent. The request names the four resource arrays and the json
     * file, and asks for a save afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later
     * collapses the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio358317_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358317/playlist_806925_731714_358317";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio358317_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358317_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358317_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358317_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358317_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358317_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void refreshList() {
        // Nothing can be shown before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }
        // The first call builds the adapter with this activity as owner and as click and
        // context-menu listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358317)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved under "listIndex" by savePlaybackState, or the top when none
            // was saved.
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        if (playlist != null && playerService != null) {
            boolean sameList;
            // An explicit track from the intent takes priority over the plain auto-play request.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(playerService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service paused on this playlist is
                // left alone.
                if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing started, so a later refresh does not start the track
                // again.
                autoPlayTrack = -1;
            } else {
                // No auto-play request, so the method ends without touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                sameList = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences file, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist, service
     * and OFF fallbacks are used only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (playerService != null) {
                return playerService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * valueOf behaviour for an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (playerService != null) {
                return playerService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * This named file holds the shuffle and repeat modes; list position and playback state go to
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Checks are made in order and each failure shows its own toast: external storage mounted, a
     * playlist present, a valid index with an item, not a live stream, and for ringtones a
     * phone-capable device. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type. The service reports back through the RINGTONE_SET and
     * ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Live streams have no fixed file to set, so they are refused using the sound
                    // type's display name.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName(type)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        } else {
            // soundTypeName throws for any type other than ringtone, notification or alarm, so
            // callers pass only those three.
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0 so the next refresh scrolls to
            // the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Playback state and current index are stored only when a playlist exists; the
                    // list position is always stored.
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it. The
     * stored value is what loadRepeatMode reads on the next click or menu preparation, so the
     * cycle in onClick moves on from it. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turning shuffle on, then on the
     * service's own playlist object. That object is reshuffled only when there is no local
     * playlist or when its order matches the local one after the local shuffle. Finally the
     * indicator is updated and the mode stored for loadShuffleMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regenerateList = true;
                if (playlist != null) {
                    regenerateList = serviceList.hasSameOrder(playlist);
                }
                if (regenerateList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate grant checked here; on earlier
        // releases the install-time permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as a phone; only a phone type of NONE makes this
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the track as ringtone (1), notification sound (2) or alarm sound (3)
     * once the storage permission is granted; the type doubles as permission request code.
     */
    private void ensureStorageThenSet(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted already: the sound is set at once and the pending pair cleared, since no
        // callback will follow. Types other than 1 to 3 do nothing.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system wants a rationale, the request is made only after the user confirms;
            // any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType still equals type here, so the request
                                        // code is 1, 2 or 3, matching the cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio358317.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        }
    }

    /**
     * Explains the need for the write-settings grant, then opens the system screen for this
     * package with request code 50. onActivityResult checks the grant again and continues with
     * ensureStorageThenSet using the pending type and index.
     */
    private void askWriteSettingsThenSet(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; closing the
     * dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Marks the track as current, then asks the service to play it. The item is checked through
     * the adapter, so an index it cannot resolve starts nothing. The service gets this playlist
     * before the play action carrying TRACK_INDEX is sent, and the activity binds if it is not yet
     * bound. titleView is cleared so bindPlayerUi reads the title again from the service. Without
     * a bound service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                playerService.setAutoStart(false);
                String action = playerService.getPlayAction();
                Intent intent = new Intent(action, null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                // Binding with the same play intent; onServiceConnected then refreshes the
                // controls. When already bound they are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindPlayerUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * The time and title setters look their view up once and reuse it; a layout without the view
     * makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    private void setTrackTitle(String title) {
        // Stored before the view check so the text still survives rotation when no title view
        // exists.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the same toast instead
     * of queuing another; null or empty messages are ignored.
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

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active tint applied after the switch. Any
     * other value returns early with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        Drawable d;
        Resources res = getResources();
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint = activeColor;
            switch (mode) {
                case OFF:
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    tint = inactiveColor;
                    indicator.setImageDrawable(d);
                    break;
                case ONE_TRACK:
                    d = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(d);
                    break;
                case ALL_TRACKS:
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    d = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL and any other
     * value show the plain shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the stored modes, which setRepeatMode and setPlaylistMode write
     * before updating them.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private static String analyticsEvent() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyThemeColors(int mainColor) {
        // -1 means no colour was supplied, so the toolbar theme's primary text colour is used. If
        // the theme attribute resolves to 0, activeColor keeps its earlier value.
        if (mainColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mainColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = mainColor;
            }
        } else {
            activeColor = mainColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary text colour,
        // derived from activeColor, when the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView img;
        // Playback buttons and time and title texts take the active colour. The two mode
        // indicators take the inactive colour here until updateRepeatIndicator and
        // updateShuffleIndicator tint them by mode.
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the single static checker shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358317_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no swatch colour, so the controls' background stays as it was. The foreground
        // is always passed on, and applyThemeColors treats -1 as a request to derive colours from
        // the theme.
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout elem = (LinearLayout) findViewById(R.id.music_controls);
            if (elem != null) {
                elem.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which starts
        // nothing when the adapter has no item there.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index, which onContextItemSelected reads back with
        // getItemId. An invalid index gives an empty menu, and an index with no item gets the
        // generic title and no track-info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code from askWriteSettingsThenSet. The result code is not read; the
        // grant is checked again directly. If still denied the pending request is dropped, and if
        // granted it continues with the storage permission step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        ensureStorageThenSet(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands this playlist to the service and plays from the playlist's current index,
                // or from 0 when there is no playlist, with player type 0. Nothing happens until
                // the service is bound.
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    String action = playerService.getPlayAction();
                    intent = new Intent(action, null, this, playerService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    String action = playerService.getPauseAction();
                    intent = new Intent(action, null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    String action = playerService.getStopAction();
                    intent = new Intent(action, null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                String action;
                // While the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local current index moves and the list is redrawn.
                if (isServiceOnThisPlaylist()) {
                    action = playerService.getPrevAction();
                    intent = new Intent(action, null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                String action;
                if (isServiceOnThisPlaylist()) {
                    action = playerService.getNextAction();
                    intent = new Intent(action, null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles according to the stored mode: SEQUENTIAL switches to SHUFFLE and
                // anything else to SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode nextMode = loadShuffleMode();
                if (nextMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two clicks
                // from OFF leave ALL_TRACKS stored and shown.
                switch (curMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, so -1 marks an entry without a track and goes to
        // the superclass. Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19
        // handle cache and playback actions.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                // The label lets the inner switch leave the outer switch with "break groups",
                // which reaches the final return true. A plain break inside the inner switch
                // instead reaches the shared return true after it.
                groups:
                switch (groupId) {
                    case 1:
                        // Without the write-settings grant the user is first sent to the system
                        // screen; with it, the storage permission step follows at once. A disabled
                        // capability falls through to return true without acting.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                ensureStorageThenSet(1, index);
                            } else {
                                askWriteSettingsThenSet(1, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                ensureStorageThenSet(2, index);
                            } else {
                                askWriteSettingsThenSet(2, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                ensureStorageThenSet(3, index);
                            } else {
                                askWriteSettingsThenSet(3, index);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (canShare) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // describeTrack returns "" when the item has neither title nor
                                    // uri; the fallback text is then built from accentColor.
                                    String text = describeTrack(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(
                                                R.string.listening_to,
                                                StringResolver.resolve(this, accentColor)
                                        );
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads the track and plays it when done. A PLAY intent for
                            // AudioService, carrying the index, player type, playlist id, manager
                            // prefix, title and a pending playlist-load intent, is wrapped in a
                            // PendingIntent handed to the cache download. Separate IdGenerator
                            // request codes stop the two PendingIntents from being matched to one
                            // another. Live and non-cacheable items are skipped.
                            case 11: // download to cache, then play
                                if (playlist != null) {
                                    AudioItem item1 = playlist.getItem(index);
                                    if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
                                        int notificationId = IdGenerator.next();
                                        Playlist list = playlist;
                                        String title = item1.title;
                                        Intent intent = new Intent(
                                                "com.mivorio.dev731714.app806925.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class
                                        );
                                        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                                        if (list != null) {
                                            intent.putExtra(
                                                    "com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                                    list.id
                                            );
                                        }
                                        intent.putExtra(
                                                "com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio358317_PlaylistManager.getActionPrefix()
                                        );
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
                                        }
                                        Intent playlistIntent =
                                                Audio358317_PlaylistManager.buildLoadIntent(
                                                        this,
                                                        "Audio358317_playlist.json"
                                                );
                                        intent.putExtra(
                                                "com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0)
                                        );
                                        PendingIntent completeIntent = PendingIntent.getService(
                                                this,
                                                notificationId,
                                                intent,
                                                0
                                        );
                                        if (completeIntent != null) {
                                            // A bound cache service takes the download directly;
                                            // otherwise AudioCacheService is started with a
                                            // DOWNLOAD intent carrying the uri and the autoplay
                                            // PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.download(
                                                        item1.uri,
                                                        false,
                                                        true,
                                                        completeIntent
                                                );
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                            downloadIntent.putExtra(
                                                    "com.mivorio.dev731714.app806925.extra.FROM_URI",
                                                    item1.uri
                                            );
                                            downloadIntent.putExtra(
                                                    "com.mivorio.dev731714.app806925.extra.AUTOPLAY",
                                                    true
                                            );
                                            downloadIntent.putExtra(
                                                    "com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                                    completeIntent
                                            );
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no PendingIntent could be made.
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Same eligibility as case 11 but with no autoplay: the bound service
                            // downloads directly, otherwise a DOWNLOAD intent with AUTOPLAY false
                            // is sent.
                            case 12: // download to cache
                                if (playlist != null) {
                                    AudioItem item1 = playlist.getItem(index);
                                    if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadItem(item1.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent(
                                                "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra(
                                                "com.mivorio.dev731714.app806925.extra.FROM_URI",
                                                item1.uri
                                        );
                                        intent.putExtra(
                                                "com.mivorio.dev731714.app806925.extra.AUTOPLAY",
                                                false
                                        );
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13: // cancel download
                                // Cancelling needs the bound cache service; without it nothing
                                // happens.
                                if (playlist != null && cacheService != null) {
                                    AudioItem item1 = playlist.getItem(index);
                                    if (item1 != null) {
                                        cacheService.cancelDownload(item1.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(index);
                                break;
                            case 16: // pause
                                // Pause and stop act only while the service plays this playlist
                                // and the index is valid; auto-start is turned off before the
                                // action is sent.
                                if (playerService != null && playlist != null) {
                                    boolean onThisList = playlist.isSameAs(playerService.getPlaylist());
                                    if (onThisList && playlist.isValidIndex(index)) {
                                        playerService.startIndex = 0;
                                        playerService.setAutoStart(false);
                                        Intent intent = new Intent(playerService.getPauseAction(), null, this,
                                                playerService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 17: // stop
                                if (playerService != null && playlist != null) {
                                    boolean onThisList = playlist.isSameAs(playerService.getPlaylist());
                                    if (onThisList && playlist.isValidIndex(index)) {
                                        playerService.startIndex = 0;
                                        playerService.setAutoStart(false);
                                        Intent intent = new Intent(playerService.getStopAction(), null, this,
                                                playerService.getClass());
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 18: // restart from the beginning
                                // On this playlist the service seeks to 0 and the cached progress
                                // for the track's uri is reset. On another playlist only the
                                // cached progress is reset, which needs the cache service. The
                                // list is redrawn so rows show the reset.
                                if (playerService != null && playlist != null) {
                                    boolean restarted = false;
                                    boolean onThisList = playlist.isSameAs(playerService.getPlaylist());
                                    if (onThisList && playlist.isValidIndex(index)) {
                                        playerService.startIndex = 0;
                                        playerService.setAutoStart(false);
                                        playerService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress2(playlist.getUri(index), 0);
                                        }
                                        restarted = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress2(playlist.getUri(index), 0);
                                        restarted = true;
                                    }
                                    if (restarted) {
                                        final RecyclerView.Adapter adapter;
                                        adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19: // delete from cache
                                // A bound cache service deletes directly; otherwise
                                // AudioCacheService is started with a DELETE intent carrying the
                                // uri.
                                if (playlist != null) {
                                    AudioItem item1 = playlist.getItem(index);
                                    if (item1 != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteItem(item1.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent(
                                                "com.mivorio.dev731714.app806925.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra(
                                                "com.mivorio.dev731714.app806925.extra.FROM_URI",
                                                item1.uri
                                        );
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached only through the plain breaks in cases 11, 14 and 15.
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Group 6: the item is remembered and the progress dialog shown. onPrepareDialog
                // for id 3 then starts the matching fetch task.
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            // Every entry with a track index counts as handled, including groups whose conditions
            // blocked any action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358317_activity_title);
        // The controls layout is inflated into the stub; with NO_ID as inflated id, the inflated
        // view keeps the id set in its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View content = musicControls.inflate();
            if (content == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the info dialog was open or a fetch was still waiting;
            // it forces a max age of 0 on the playlist load below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already working for this activity, for example after a rotation, no
        // new load is started; its broadcast will install the playlist. Otherwise an expandable
        // playlist is loaded with a max age of 86,400,000 ms (one day), or 0 when track info is
        // pending. A non-expandable one is built at once from the four resource arrays and shown.
        if (!Audio358317_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio358317_track_types,
                    R.array.Audio358317_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358317/playlist_806925_731714_358317";
                Playlist.PlaylistExpander tracks = expander.withResources(
                        this,
                        R.array.Audio358317_track_files,
                        R.array.Audio358317_track_titles,
                        R.array.Audio358317_track_descriptions,
                        R.array.Audio358317_track_types
                );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after a rotation the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio358317_track_types,
                        R.array.Audio358317_track_files
                );
            }
            // An expand still running shows refresh progress, deferred until the menu exists.
            if (Audio358317_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id until removeDialog, and onPrepareDialog runs
        // before every showing. Id 2 keeps its inflated view in trackInfoView so onPrepareDialog
        // can fill it; id 3 is the fetch progress dialog.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                int msgId = R.string.track_info_dialog_title;
                return new AlertDialog.Builder(this).setTitle(msgId).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request for id 3 builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is pinned to the action bar with its icon; otherwise it is removed.
        if (showShareOption) {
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
        // The refresh entry is kept only while a managed playlist needs it, and any progress
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout l = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l);
    }

    @Override
    protected void onDestroy() {
        // Stops a running fetch so its callback does not try to show dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; the toolbar indicator path through
                // onClick does not.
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
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt
                // from the resources.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // appends the uri when the current item is remote. Without a track in the service
                // the playlist's current item is described instead, and the accentColor text is
                // the last fallback.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = playerService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            StringResolver.resolve(this, accentColor)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (playerService != null) {
                    String action = playerService.getStopAction();
                    Intent intent = new Intent(action, null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps list position, playback state and current track even if the process is
        // killed after onPause.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be shown and its view exists; an
                // empty title shows the track_has_no_title text.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections follows one rule: a null or empty value hides the
                // heading, the line and the text, otherwise all three are shown with the value.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the
                            // description; scrolling at once would have no content height to
                            // scroll in.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams fetch stream metadata unless their uri equals lastBadHtml, in
                    // which case empty status is shown without a network request. For example, a
                    // stream whose fetch failed once shows empty info the next time it is asked
                    // for.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(StreamStatus metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                // The task follows an error with onResult(StreamStatus.empty()),
                                // which shows the empty info.
                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = item.uri;
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamStatus.empty());
                        return;
                    }
                    gettingTrackInfo = item;
                    // The tags read from a file carry no stream status, so the dialog shows the
                    // item's own texts with the tags' artist, album and year.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new Audio358317TrackInfoLoadedListener(Audio358317.this, item).onTrackInfo(info);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor at "folder/uri", for
                    // example folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty
                    // folder uses the uri alone. Other items go to RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        }
                                );
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // No item is waiting, for example after a restore with no task left, so the
                // progress dialog is removed instead of spinning.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode; shuffle on unless the mode is
        // SEQUENTIAL, and repeat off for OFF or any unknown value.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 are the sound types from ensureStorageThenSet; on a grant the
        // stored track index is set as that sound. An empty result array, as on a cancelled
        // request, counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists reload. A status of EXPANDED expands the resources again, SAVED
        // reloads the saved file with a one-day max age, and any other status loads nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358317_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long allowOnlineMillis = 86400000L;
                startPlaylistLoad(allowOnlineMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // These keys mirror the restore in onCreate; the scroll offset is taken only while the
        // info dialog is open, otherwise the last stored value is written.
        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenActionReady
        );
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player only when neither bound nor binding, using the START action with player
        // type 0. The cache service is bound on every start to pair with the unconditional unbind
        // in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each start registers exactly once.
        if (receiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                localBroadcast.registerReceiver(receiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter =
                    new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Fills the controls from the service reference kept since the last connection, before the
        // new connection callback arrives.
        bindPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the playlist through the manager unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio358317_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding also counts, so a bind that has not connected yet is still undone.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (receiver != null) {
            localBroadcast.unregisterReceiver(receiver);
            receiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped because the views may be rebuilt before the next start; the setters look them up
        // again.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears a deferred request so a later menu does not
        // show stale progress.
        hideRefreshItem();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so that list's
            // state never reaches these controls.
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that matches no constant. Preparing shows the
                // service title and resets time to 0:00, Stopped clears progress and blanks any
                // real title, Playing refreshes the controls, and Paused stops the time blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)
                        )) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        bindPlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        onPlaybackPaused();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so each one can show its playing or
                // paused look.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Real text is blanked when the service is
                // stopped and the title still shows a track, so a stopped player does not show a
                // track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (playerService != null
                            && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Compares the cache service's records with the playlist in the background and returns whether
     * any record changed; onPostExecute redraws the list only for a change that was not cancelled.
     * The playlist, cache service and player service are read through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358317 activity;

        @Override
        protected void onPostExecute(Object o) {
            Boolean bool = (Boolean) o;
            if (!isCancelled() && bool && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Pinned records lose the flag unless the mode from isCacheEnabled is on and the
                // cached file exists; unpinned downloaded records are pinned in that case and
                // otherwise reset to NONE.
                boolean wifiOnlyMode = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.playerService != null) {
                    boolean onThisList = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // service's item in the isSameAs test below.
                    AudioItem ci = onThisList ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    for (int nTrack = 0, nTrackCount = activity.playlist.size(); nTrack < nTrackCount; ++nTrack) {
                        // Cancellation is checked before each track, so cancel(true) from onStop
                        // ends the loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(nTrack);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(ci);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(wifiOnlyMode && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifiOnlyMode && activity.isFileCached(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record is downloaded when auto download is allowed and
                                // the item is cacheable and not live. Otherwise a PLAYING or
                                // STREAMING record is set to STOPPED unless it is the service's
                                // current item on this list.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else {
                                    boolean playPauseStreamOnThisList =
                                            state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING;
                                    if (playPauseStreamOnThisList &&
                                            !(onThisList && current)) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item on this list is marked STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves its record as it is.
                            if (onThisList) {
                                if (current) {
                                    if (activity.playerService.isPlaying()) {
                                        if (activity.playerService.isStreaming()) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.playerService.isPaused()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin and downloaded-state rules above are
                    // applied.
                    for (int nTrack = 0, nTrackCount = activity.playlist.size(); nTrack < nTrackCount; ++nTrack) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(nTrack);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(wifiOnlyMode && activity.isFileCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifiOnlyMode && activity.isFileCached(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist == null) {
                } else {
                    if (activity.cacheService == null) {
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE request; the
     * PLAYLIST_SAVED reply is received but needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.action.SAVE",
                null,
                this,
                Audio358317_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358317_playlist.json");
        Audio358317_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is a ServiceBinder holding the service in serviceRef; the connection
            // calls switchTo and prefetch with their data file names right after binding.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358317_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcastText;
        // Only a real status is described; StreamStatus.empty() is compared by identity and gives
        // the item title with no stream text. With a song title, the dialog title is the item
        // title, a blank line, then the song title.
        if (info != null && info != StreamStatus.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        sep + sep +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int resId = R.string.metadata_status_offline;
            if (info.online != 0) {
                resId = R.string.metadata_status_online;
            }
            // Five lines joined by the system line separator: online or offline, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText =
                    getString(resId) + sep +
                            getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners
                            ) +
                            sep +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners
                            ) +
                            sep +
                            getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners
                            ) +
                            sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no tags, so artist, album and year are cleared to hide those sections; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the item once its info has been fetched.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // The task fields are cleared at once so a cancel after completion does nothing. The
        // dialog work is posted to handler, so removeDialog and showDialog run on the handler's
        // thread whichever thread delivers the result.
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            fillTrackInfo(item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null uri or for the uri whose last fetch failed; any other uri is fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isFileCached(String path) {
        // getFilePath turns the cache record's file name into a path, and the file must exist on
        // disk; a missing cache service or an empty name gives false.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing another playlist always shows play here. Exactly one of play and pause
        // is visible after each call where both buttons exist.
        playing = playing && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showCurrentTime() {
        // Starts the blink and makes the time visible, only once currentTimeView has been looked
        // up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void onPlaybackPaused() {
        // Stops the blink; the time text keeps the visibility of the last tick.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void resetProgress() {
        // Looked up again because onStop sets seekBar to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands the newly loaded playlist to the player service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list equal to this playlist skips track matching. A different list
                // must at least be the same playlist as the new one, otherwise the method returns
                // and the service keeps its list. Both receivers have already set playlist to
                // newPlaylist when they call this.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Match current track
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by uri, for example a reordered file found by uri at index 4. An
                    // index that is not valid leaves the new list's current track unchanged.
                    if (index == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            playerService.getCurrentItem()
                    )) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Once connected the controls are refreshed and a paused service stops the blink. For
            // the same playlist, this activity adopts the service's playlist object so both share
            // one current index and state; a service with an empty list receives this playlist.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            bindPlayerUi();
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                onPlaybackPaused();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                }
                // A pending auto-play runs once, now that the service and the playlist both exist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private boolean isServiceOnThisPlaylist() {
        // True only when both objects exist and the service's list is the same playlist as the one
        // shown.
        return playerService != null
                && playlist != null
                && playlist.isSameAs(playerService.getPlaylist());
    }

    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick shows or hides the time and flips the flag, so the text alternates
                    // between visible and invisible.
                    if (currentTimeView != null) {
                        int viz;
                        if (blinkVisible) {
                            viz = View.VISIBLE;
                        } else {
                            viz = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(viz);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Posts itself again every 1000 ms while the service reports playing. The loop ends
            // once playback stops, the service reference is gone or onStop nulls seekBar.
            if (playerService != null) {
                if (seekBar != null) {
                    int pos = playerService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean onThisList = true;
                // Decided before playlist is replaced: false with no service or when the service
                // holds a different non-null list, true when the service has no list yet. A true
                // value guarantees playerService is non-null below.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    onThisList = false;
                }
                // The stored modes override whatever the loaded file carried.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio358317_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager, which later replies
                    // with PLAYLIST_SAVED.
                    savePlaylist();
                    if (onThisList) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    bindPlayerUi();

                    if (playerService != null && isServiceOnThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        onPlaybackPaused();
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onThisList = true;
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
                    onThisList = false;
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio358317_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as the loaded case, without a save, because the expand request
                    // already asked the manager to save.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (onThisList) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app806925.Audio358317.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for an unknown status name; only an expand error collapses
                    // the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
