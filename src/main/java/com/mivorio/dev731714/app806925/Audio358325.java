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

public class Audio358325 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared checker used only by isParentReachable, which passes this activity and the "material"
     * key.
     */
    private static com.mivorio.dev731714.app806925.MivorioActivity.ParentChecker helper = new com.mivorio.dev731714.app806925.MivorioActivity.ParentChecker();

    /**
     * Text shown in the track info dialog. showTrackInfo or the tag listener in onPrepareDialog
     * writes these fields, onPrepareDialog reads them to fill or hide each section, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description scroll view. It is read in onSaveInstanceState,
     * restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Set only when onCreateDialog builds the info dialog, so it stays null until the first
     * showDialog(DIALOG_TRACK_INFO); onPrepareDialog and onSaveInstanceState check for null before
     * using it.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be visible. The dialog's OK and cancel listeners clear it.
     * When it is restored as true in onCreate, the playlist is reloaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, so a recreated activity
     * knows a fetch was running and onPrepareDialog of the progress dialog can start it again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and it is
     * cleared when a result is delivered.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata fetch reported an error. It is written from the
     * task callback, hence volatile. isNewUrl compares against it, so a failed stream is shown
     * with empty status instead of being fetched again.
     */
    volatile String lastBadUrl;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned in onCreate. Several handlers call getAdapter() on it without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry from the options menu. It is null before the menu is built or when the entry
     * was removed, and in that case showRefreshItem records progressPending instead.
     */
    private MenuItem refreshItem;
    /**
     * Set when an expansion starts before the menu exists. onCreateOptionsMenu replays it by
     * expanding the refresh item's action view.
     */
    private boolean progressPending;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Local playlist. onServiceConnected may replace it with the service's own instance, and after
     * that the activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * Whether the refresh menu entry is kept. It is true only for a playlist that can be expanded.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    private SeekBar seekBar;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    private int swatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Default tints, used until applyTheme replaces both from the toolbar theme or the swatch
     * callback.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;

    /**
     * -1 means no pending sound request. The code is 1, 2 or 3 (ringtone, notification, alarm, as
     * mapped in setSoundWithPermission) and is also used as the permission request code; the value
     * is the playlist index of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * binding is set as soon as bindService is called and bound once the connection arrives.
     * onStop unbinds when either flag is set, so a bind still in progress is also released.
     */
    private boolean bound = false;
    private boolean binding = false;
    private boolean cacheBound;

    /**
     * These flags decide which sound and share entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; as initialised, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * One file name shared by the load, save and expand requests, so all three work on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio358325_playlist.json";

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Resource id passed to StringResolver.resolve to name the app in the fallback share text.
     */
    int appLabelId = -1;

    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * BlinkTimer runs this tick. It is started when playback is paused, and updateBlinkTimer stops
     * it and forces the time view visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

	private int lastRotation = -1;

    private CacheConnection pendingLoader;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistView plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding for the cache service. It is bound in every onStart and unbound in every onStop; the
     * service object is read from the ServiceBinder reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// These calls run on every connection, so the cache service is pointed at these two
			// data files each time the activity starts.
			cacheService.switchTo("audio_cache.dat");
			cacheService.prefetch("Audio358325_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

    /**
     * Updates the seek bar and elapsed time from the service position. It reschedules itself one
     * second later only while the service is playing, so it ends by itself after a pause or stop.
     * refreshPlayerUi schedules it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time reads
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called with the metadata fetch result or with StreamStatus.empty(). It clears the pending
     * fetch at once and posts the dialog work to the handler, so removeDialog and showDialog run
     * on the main thread even when the caller is a background callback.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // null or the StreamStatus.empty() instance means no stream metadata, so only
                    // the item title is shown and the stream section stays empty.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Morning" and song title "Song" give "Morning", a
                        // blank line, then "Song".
                        String sep = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + sep + sep
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Stream status text: the online or offline label, current and unique
                        // listeners, peak, maximum and bitrate, one per line, using the formats
                        // from string resources.
                        StringBuilder sb = new StringBuilder();
                        sb.append(
                                        getString(trackInfo.online != 0 ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline))
                                .append(sep).append(
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners))
                                .append(sep).append(
                                        getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners)).append(sep)
                                .append(
                                        getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners)).append(sep)
                                .append(
                                        getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Streams have no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns true unless the URL is null or equals the last one that failed. A null URL therefore
     * leads to the empty-status path in onPrepareDialog.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // True when the cache service holds an existing local file with this name.
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to load the saved file, at most maxAgeMillis old. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     * Callers pass 0 or 86400000 ms (24 hours).
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.action.LOAD",
                null, this, Audio358325_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the sound choice and asks the user to allow writing system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult then resumes the
     * choice through setSoundWithPermission. Cancel, any other button or dismissing the dialog
     * clears the stored choice.
     */
    private void requestWriteSettings(int ringtoneType, int soundId) {
        pendingRequestCode = ringtoneType;
        pendingRequestValue = soundId;

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                callback, cancelCallback);
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both receivers assign playlist = newPlaylist before calling, so this compares
                // the service's copy with the new one. When it is that very object, the index
                // is not moved; only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service that holds some other playlist keeps it; the new list is neither
                    // given to it nor changed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by equality and then by URI. Example: the service plays item X, and the new
                    // list has X at position 5, so index 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A result of -1 or an out-of-range index leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets the list rows show the same play, pause or stop
                // state as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service resets startIndex to 0, here and at
            // every other setPlaylist call.
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the icon,
     * stores the mode under PLAYLIST_MODE, which getShuffleMode reads first, and toasts a
     * non-empty message. commit() writes the preference synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service may hold the very same object as the local field. In that case its order
		// already matches after the local shuffle and it is not shuffled a second time.
		Playlist playlist2 = audioService != null ? audioService.getPlaylist()
				: null;
		if (playlist2 != null) {
			playlist2.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !playlist2.hasSameOrder(playlist)
							: true)) {
				playlist2.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. Every other mode
     * resets the drawable and uses the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    ibutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon, stores it under
     * REPEAT_MODE for getRepeatMode, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
     * drawable. OFF is told apart only by the dimmed tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils
                            .resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Pressing
     * back or touching outside the dialog goes to cancelCallback instead.
     */
    private void showChoiceDialog(String message,
			DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelCallback) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback)
				.create().show();
	}

    /**
     * The pause button shows only when the caller says playing and this activity's playlist is the
     * one loaded in the service; otherwise the play button shows. Both buttons are looked up
     * lazily and cached in their fields.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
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

    /**
     * Three paths. If the storage permission is missing and a rationale is due, a dialog explains
     * it and OK requests the permission. If it is missing without a rationale, it is requested at
     * once. In both cases the request code is the sound type, and onRequestPermissionsResult
     * completes the choice. With the permission already granted, the sound is set now.
     */
    private void setSoundWithPermission(int ringtoneType, int soundId) {
        pendingRequestCode = ringtoneType;
        pendingRequestValue = soundId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio358325.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        callback, cancelCallback);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value does nothing,
        // but the stored choice is still cleared below.
        switch (ringtoneType) {
            case 1:
                setAsSound(soundId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(soundId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(soundId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Label used in the failure toasts of setAsSound. Only the three RingtoneManager types are
     * accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * soundId is a playlist index. The request fails with a toast when external storage is not
     * mounted, there is no playlist, the index yields no item, or the item is a live stream.
     * Otherwise the item, the playlist folder and the type go to SetRingtoneService, which reports
     * back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int soundId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(soundId)) {
                audioItem = playlist.getItem(soundId);
            }
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (isCellularCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached when the index is out of range or the playlist returns no item for it.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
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
     * baseColor -1 means: take the primary text colour of the toolbar theme. Without a toolbar
     * theme the accent keeps its previous value. The dimmed colour is derived from the same theme
     * and the accent, or equals the accent when there is no theme. onCreate calls this with -1,
     * and onToolbarSwatchReady calls it with the toolbar title colour.
     */
    private void applyTheme(int baseColor) {
        if (baseColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                baseColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                accentColor = baseColor;
            }
        } else {
            accentColor = baseColor;
        }

        dimColor = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        // This local lookup does not fill the field of the same name; setCurrentTime fills that
        // field lazily.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * From API 23 on, changing a ringtone needs the separate write-settings grant; older versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

    /**
     * Dispatches on the view id. Play hands the local playlist to the service, replacing whatever
     * it held, and starts it at the local current index. Previous and next go to the service only
     * when it plays this playlist; otherwise they move the local index and redraw the rows. The
     * shuffle button toggles the stored mode, and the repeat button cycles it.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int clickedId = clickedView.getId();
            Intent intent;
            if (clickedId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        // Without a playlist the service is still asked to play, with index 0.
                        intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (clickedId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (clickedId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The toggle follows the stored preference, not the playlist field, so it matches
                // what the menu shows as checked.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Example: a stored OFF becomes
                // ONE_TRACK, with the repeating_current_song toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * onCreateContextMenu puts the playlist index in the item id and the action in the group id.
     * Groups 1–3 set sounds, 4 shares, 6 shows info, 11 downloads then plays, 12 caches, 13
     * cancels a download, 14–15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes. A
     * case that breaks without acting still reaches the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked before the storage permission;
                    // requestWriteSettings defers the storage step to onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildTrackLabel returns text already wrapped in listening_to, or an
                            // empty string, and an empty string falls back to naming the app.
                            String contentString = buildTrackLabel(audioItem);
                            if (contentString.length() == 0) {
                                contentString = getString(R.string.listening_to,
                                        new Object[]{StringResolver.resolve(this,
                                                appLabelId)});
                            }
                            shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    contentString);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
						pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:
                // Play now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items take this path; any other item ends at break.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        PendingIntent pendingIntent = null;

                        /*
                         * Pending intent that plays the selected item once it is downloaded.
                         * A new request code is used for every selection.
                         */
                        int uid = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        // The play request targets AudioService with an explicit action and
                        // carries the playlist id, the manager's action prefix and the title, so
                        // the service can act on it even when this activity is gone.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev731714.app806925.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358325_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev731714.app806925.extra.TITLE",
                                    trackTitle);
                        }
                        // Add load intent to play intent so playlist can be reloaded when service restarts.
                        Intent loadIntent = Audio358325_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        playIntent
                                .putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                loadIntent, 0));

                        pendingIntent = PendingIntent.getService(this,
                                uid, playIntent, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD intent asks for the same download, with
                            // AUTOPLAY set; in both cases the pending intent starts playback
                            // afterwards.
                            if (cacheService != null) {
                                // When the download completes the pending intent plays the track.
                                cacheService.download(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                // Cache service is not connected; ask it to download through an intent.
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Downloads the item for later without autoplay, directly or through a
                        // DOWNLOAD intent when the service is not bound.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancel
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Play track
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause track
                if (audioService != null && playlist != null) {
                    // Pausing acts only on the row the service is playing from this playlist; any
                    // other row ends at break.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop track
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    boolean updateAdapter = false;
                    // For the row the service is playing from this playlist, playback seeks to 0.
                    // For any row, the stored progress for its URI is reset to 0 when the cache
                    // service is bound, and the rows are redrawn.
                    if (playing && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId),
                                    0);
                        }
                        updateAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId),
                                0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Marks the index as current, takes the row from the adapter, hands the playlist to the
     * service and sends a play action for the index. When no item is found or no service is bound,
     * nothing is sent. Clearing titleView makes refreshPlayerUi read the now-playing text again.
     * If the service is not yet bound, the play intent is also used to bind it, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(index);

        if (audioItem != null) {
            if (audioService != null) {
                // Start the audio service to handle the track playback
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!bound) {
                    binding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Gives "audio_event": "Audio".toLowerCase() is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358325_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Preferences file holding the shuffle and repeat modes. Mode 0 is MODE_PRIVATE. The list
     * position lives in the separate per-activity file from getPreferences(0).
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity",
				0);
	}

	/**
	 * The stored name wins, and SEQUENTIAL is the default when the key is absent. Enum.valueOf
	 * throws IllegalArgumentException for a stored name that is not a ShuffleMode. The playlist
	 * and service fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode modeResult = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			modeResult = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (modeResult == null) {
			if (playlist != null) {
				modeResult = playlist.shuffleMode;
			} else if (audioService != null) {
				modeResult = audioService.getShuffleMode();
			} else {
				modeResult = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return modeResult;
	}

	/**
	 * Works like getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, and the fallbacks only
	 * when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatResult = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatResult = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatResult == null) {
			if (playlist != null) {
				repeatResult = playlist.repeatMode;
			} else if (audioService != null) {
				repeatResult = audioService.getRepeatMode();
			} else {
				repeatResult = Playlist.RepeatMode.OFF;
			}
		}
		return repeatResult;
	}

    /**
     * Stores the first fully visible row, which refreshPlaylistView scrolls back to. When no row
     * is fully visible the finder returns -1, which is stored as 0. It also stores the playlist's
     * playback state name and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops blinking and forces the time visible, so a tick that hid the time does not leave it
     * hidden.
     */
    private void updateBlinkTimer() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds this same playlist (isSameAs), whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The playlist is published through the manager's static setter before SAVE is sent, so the
	 * manager writes this object to PLAYLIST_FILENAME. The result arrives as PLAYLIST_SAVED or
	 * ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.action.SAVE", null,
                this, Audio358325_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Make sure the playlist manager has access to the current playlist
        Audio358325_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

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
     * LOADED adopts the loaded list, applies the stored modes, syncs the service, redraws, saves,
     * and restarts blinking when paused. NOT_LOADED rebuilds the list by expansion. EXPANDED
     * adopts the list the same way without saving, then hides the refresh progress. ERROR reads a
     * PlaylistStatus from the STATUS extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded playlist is now in PlaylistManager.getCurrentPlaylist

                boolean syncServiceWithPlaylist = false;
                // Decided before `playlist` is replaced: the service is kept in step only when it
                // has no playlist or holds the old local one.
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSameAs(playlist)) {
                        // The service playlist is not set yet, or
                        // it is same playlist loaded from here.
                        syncServiceWithPlaylist = true;
                    }
                }
                // Remember preferred shuffle and repeat settings for this playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //Set local playlist to the current playlist managed by PlaylistManager
                Playlist loaded = Audio358325_PlaylistManager
                        .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist leaves a service that holds another playlist untouched,
                    // and in that case the flag above is false, so nothing is handed over below
                    // either.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // The flag is set only when audioService was non-null, so this dereference is
                    // guarded.
                    if (syncServiceWithPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or one older than the requested age, so the list is expanded from
                // the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean syncServiceWithPlaylist = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.isSameAs(playlist)) {
                        // The service playlist is not set yet, or
                        // it is same playlist loaded from here.
                        syncServiceWithPlaylist = true;
                    }
                }
                // Remember preferred shuffle and repeat settings for this playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //Set local playlist to the current playlist managed by PlaylistManager
                Playlist loaded = Audio358325_PlaylistManager
                        .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The expand request asked the manager to save after expanding, so this branch
                    // does not call savePlaylist.
                    if (syncServiceWithPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException when the extra holds a name
                    // that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback
     * started from another playlist does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown name
                // throws.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(stateString);
                switch (stateEnum) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayControls(true);
                        updateBlinkTimer();
                        break;
                    // While preparing, the pause control already shows, the now-playing text is
                    // taken from the service and the position restarts at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        updateBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // The seek bar is looked up again because onStop clears the cached field. The
                    // title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        updateBlinkTimer();
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redrawing the rows lets each row show the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Skipped after onStop, which clears seekBar until refreshPlayerUi looks it up
                // again.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev731714.app806925.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String newNowPlayingText = intent
                        .getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, any other
                // text is blanked, matching the Stopped branch above.
                if (newNowPlayingText == null
                        || newNowPlayingText.length() == 0) {
                    newNowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    newNowPlayingText = "";
                }

                setTrackTitle(newNowPlayingText);
            } else if (!"com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and forgets any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * When the menu is not built yet, the request is deferred and replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing is now allowed, the stored
     * choice continues to the storage-permission step; otherwise it is cleared. The result always
     * reaches super as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					setSoundWithPermission(pendingRequestCode,
							pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * "phone" is the telephony service name, and phone type 0 equals
	 * TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as capable.
	 */
	private boolean isCellularCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

	/**
	 * Class names for the parent check, read from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The title colour goes to
     * applyTheme, where -1 again means: use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTitleColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Seeds the manager with a playlist built only from the key, modes and owner class, then sends
     * EXPAND with the four resource array ids. The manager builds the items, saves them because
     * SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED. The refresh progress shows
     * until that broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio358325_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio358325/playlist_806925_731714_358325";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Cache the playlist in PlaylistManager so it can be accessed after it is generated.
        Audio358325_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358325_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358325_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358325_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358325_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Order: inflate the controls stub, wire the buttons, set up the list, restore saved state,
     * read the autoplay extra, then either request or build the playlist, or, when the manager is
     * already loading, only restore its flags. Volume keys, the ad, the display rotation and the
     * theme follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean retrievingData = false;
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358325_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id given in its own layout.
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Set to true when all items the same size. Allows several performance optimizations.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation forces a fresh playlist load below.
            if (pendingItem != null) {
                retrievingData = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built at once from the resource arrays and shown.
        if (!Audio358325_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio358325_track_types,
                    R.array.Audio358325_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: recreated while the info dialog is open gives 0; otherwise 86400000 ms,
                // so a saved list up to 24 hours old is accepted.
                long maxAgeMillis = (showingTrackInfo || retrievingData) ? 0 : 86400000;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio358325/playlist_806925_731714_358325";
                builder = builder.withResources(
                        this, R.array.Audio358325_track_files,
                        R.array.Audio358325_track_titles,
                        R.array.Audio358325_track_descriptions,
                        R.array.Audio358325_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, `playlist` stays unset until its broadcast arrives. The
            // flags are recomputed only on a fresh start, since a recreated activity restored them
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358325_track_types,
                        R.array.Audio358325_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio358325_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);

        // "window" is the window manager service name.
        Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (d != null) {
			lastRotation = d.getRotation();
		}

        applyTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it
     * is shown. Cancelling the progress dialog stops the task and removes the dialog, so the next
     * showDialog builds a fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).create();
			case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
		}
		return super.onCreateDialog(id);
	}

    /**
     * The share entry is forced into the action bar with its icon, or removed. The refresh entry
     * is kept only for expandable playlists, and a deferred progress request is replayed once it
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);
	}

    /**
     * A fetch still running is cancelled so its result is not delivered to a destroyed activity.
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
     * Shuffle entries set the mode but report unhandled, so super also sees them; repeat entries
     * are unhandled without a playlist. Share prefers the service's track: listening_to with the
     * now-playing text, plus the URI for a remote item. It then falls back to the local current
     * item, then to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean resultHandled = true;
        if (id == R.id.refresh) {
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            resultHandled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            resultHandled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                resultHandled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                resultHandled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                resultHandled = false;
            }
        } else if (id == R.id.share) {
            String shareTrack = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    shareTrack = getString(R.string.listening_to,
                            new Object[]{trackTitle});
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // Example: now-playing text "Song" on a remote item gives the listening_to text
                // for "Song", a space, then the item's URI.
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareTrack.length() > 0) {
                        shareTrack += " ";
                    }
                    shareTrack += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareTrack = buildTrackLabel(playlist.getCurrentItem());
            }
            if (shareTrack.length() == 0) {
                shareTrack = getString(R.string.listening_to,
                        new Object[]{StringResolver.resolve(this, appLabelId)});
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else {
            resultHandled = false;
        }
        // Unhandled entries return whatever super reports.
        if (!resultHandled) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        }
        return true;
    }

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A shareable URL is
	 * appended after a space. Without a title, only the URL is used. A non-empty result is wrapped
	 * in the listening_to string, and an empty one stays empty.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean shareArtist = artist != null && artist.length() > 0;
				boolean shareAlbum = album != null && album.length() > 0;
				boolean shareYear = year != null && year.length() > 0;

				// Only non-empty fields go inside the brackets, in artist, album, year order,
				// joined by ", ". Example: album "B" and year "Y" without an artist give "T (B,
				// Y)".
				if (shareArtist || shareAlbum || shareYear) {
					trackLabel = title + " (";
					if (shareArtist) {
						trackLabel += artist;
						if (shareAlbum) {
							trackLabel += ", " + album;
						}
						if (shareYear) {
							trackLabel += ", " + year;
						}
					} else if (shareAlbum) {
						trackLabel += album;
						if (shareYear) {
							trackLabel += ", " + year;
						}
					} else if (shareYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				} else {
					trackLabel = title;
				}
				if (audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackLabel = audioItem.uri;
				}
			}
		}
		return trackLabel.length() > 0 ? getString(R.string.listening_to, new Object[]{trackLabel}) : "";
	}

    /**
     * Saving the scroll row here lets refreshPlaylistView restore it after the activity returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * For the info dialog, each section is filled, or hidden when its field is null or empty. For
     * the progress dialog, a fetch starts by item kind: a live stream gets stream metadata unless
     * its URL failed before, an asset is read from the APK's assets, and anything else is read
     * from its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == Audio358325.DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its content.
                        // It is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
                }
            }
        } else if (id == Audio358325.DIALOG_GETTING_TRACK_INFO) {
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLive()) {
                    // A stream whose URL failed before gets the empty status at once instead of
                    // another fetch.
                    if (isNewUrl(currentItem.uri)) {
                        pendingItem = currentItem;
                        MetadataFetchTask.ResultListener metadataReceiver = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(StreamStatus metadata) {
                                showTrackInfo(currentItem, metadata);
                            }

                            @Override
                            public void onError(String message, int code) {
                                lastBadUrl = currentItem.uri;
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(
                                metadataReceiver);
                        pendingTask = task;
                        task.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, StreamStatus.empty());
                    return;
                }
                pendingItem = currentItem;
                TrackInfoListener audioInfoReceiver = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The tags hold no title, so the item's title is shown; unreadable tags
                        // show none.
                        String title = currentItem.title;
                        String album = info != null ? info.album : "";
                        String artist = info != null ? info.artist : "";
                        String year = info != null ? info.year : "";
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = currentItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened through the AssetManager; any other item is fetched from its
                // URI by RemoteInfoTask.
                if (currentItem.isAsset()) {
                    String filePath;
                    AssetInfoTask assetTask = new AssetInfoTask(audioInfoReceiver);
                    pendingTask = assetTask;
                    try {
                        filePath = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" open the asset "audio/a.mp3"; a
                        // null or empty folder uses the URI alone.
                        if (!(folder == null || "".equals(folder))) {
                            filePath = folder + "/" + filePath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(currentItem, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(audioInfoReceiver);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{currentItem.uri});
                return;
            }
            // No pending item, for example after recreation once the fetch had finished, so the
            // progress dialog is removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
	}

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * follows getShuffleMode and getRepeatMode rather than the playlist fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                modeItem = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItem = R.id.repeat_mode_off;
				switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
				}
				modeItem = modeMenu.findItem(repeatModeItem);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to requestPermissions, and
     * pendingRequestValue holds the playlist index. The stored choice is cleared afterwards in
     * every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * For expandable playlists only: the ad is refreshed, and the list is expanded again when the
     * manager reports EXPANDED, or reloaded with a 24-hour age limit when it reports SAVED; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio358325_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's current scroll offset is read here, so a recreated info dialog opens at the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already held or in progress, binds the cache
     * service each time, and registers each receiver once. onStop releases all of these.
     * refreshPlayerUi runs again from onServiceConnected once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter serviceFilter;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!bound && !binding) {
            binding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev731714.app806925.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally here because onStop unbinds it unconditionally.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            serviceFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            serviceFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
            }
        }
        if (playlistReceiver == null) {
            serviceFilter = new IntentFilter(
                    "com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter
                    .addAction("com.mivorio.dev731714.app806925.Audio358325.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, serviceFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * The seek bar is looked up on every call and is enabled only when the service holds this
     * playlist. It is then set to the service duration and position, with -1 shown as "0:00", and
     * the once-a-second updater starts while playing. The title is set only when titleView is
     * null, which is the case after onStop or playTrack.
     */
    private void refreshPlayerUi() {
        // Update controls according to state of service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int soundPosition = audioService.getPosition();
                    if (soundPosition != -1) {
                        seekBar.setProgress(soundPosition);
                        setCurrentTime(TimeFormatter
                                .format(soundPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int soundDuration = audioService.getDuration();
                    setTotalTime(soundDuration != -1 ? TimeFormatter
                            .format(soundDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only changes made by the user seek, and only while this playlist
                                // is loaded; progress set by code does not feed back into the
                                // service.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter
                                            .format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding it. Both
     * services are unbound, the receivers unregistered, and the cached title and seek bar views
     * dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio358325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bound || binding) {
            unbindService(playerConnection);
            bound = false;
            binding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink stops here; onServiceConnected restarts it if the player is still paused.
        updateBlinkTimer();
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Creates the adapter the first time and swaps its playlist afterwards, then scrolls to the
     * stored row. A pending autoplay index plays only when the service is stopped, or paused on
     * another playlist, and is consumed either way.
     */
    private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
            // set our custom adapter
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio358325));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the correct position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
			int lastPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastPosition);
			}
		}
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service stopped plays row 2, and the field becomes
            // -1 so a later refresh does not play it again.
            if (autoPlayTrack >= 0) {
                boolean loadedServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !loadedServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean loadedServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !loadedServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Background pass that reconciles cache flags and states with existing files and the service's
     * playback. It returns a Boolean saying whether any row changed, and onPostExecute redraws the
     * list for true. The activity field must be set before execute, since every step dereferences
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio358325 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
            Playlist playlist = this.activity.playlist;
            boolean dataSetChanged = false;
            if (playlist != null && this.activity.cacheService != null) {
                // cacheOnWifiOnly holds NetworkUtils.isCacheEnabled() and autoCache holds
                // NetworkUtils.isDownloadAllowed(); they are used as such below.
                boolean cacheOnWifiOnly = NetworkUtils.isCacheEnabled();
                boolean autoCache = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean eventIsLoaded = this.activity.playlist.isSameAs(this.activity.audioService
                            .getPlaylist());
                    // When this playlist is not loaded, rows are compared with AudioItem.empty()
                    // instead of a real current item.
                    AudioItem currentTrackItem = eventIsLoaded ? this.activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int len = this.activity.playlist.size();
                    for (int j = 0; j < len && !isCancelled(); j++) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String urlFromItem = item.uri;
                            boolean customCheckTitle = item.isSameAs(currentTrackItem);
                            if (this.activity.cacheService.isTracked(urlFromItem)) {
                                CacheItem cacheItem = this.activity.cacheService
                                        .getItem(urlFromItem);
                                if (cacheItem.pinned) {
                                    // The cached flag survives only when
                                    // NetworkUtils.isCacheEnabled() is true and the named file
                                    // still exists. In every other case the flag is cleared and
                                    // the row must be redrawn.
                                    if (!(cacheOnWifiOnly && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(urlFromItem, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOnWifiOnly && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(urlFromItem, true);
                                    } else {
                                        this.activity.cacheService.setItemState(urlFromItem,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. A row
                                // still marked PLAYING or STREAMING that is not the service's
                                // current item becomes STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService
                                                .downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!eventIsLoaded || !customCheckTitle)) {
                                    this.activity.cacheService.setItemState(urlFromItem,
                                            CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            // The service's current row takes STREAMING, PLAYING or PAUSED from
                            // the service; when the service is stopped, the row is left as it is.
                            if (eventIsLoaded && customCheckTitle) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService
                                                .setItemState(urlFromItem,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService
                                                .setItemState(urlFromItem,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService
                                            .setItemState(urlFromItem,
                                                    CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flags and downloaded states are reconciled, by
                    // the same rules as above.
                    int len = this.activity.playlist.size();
                    for (int j = 0; j < len && !isCancelled(); j++) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String urlFromItem = item.uri;
                            if (this.activity.cacheService.isTracked(urlFromItem)) {
                                CacheItem cacheItem = this.activity.cacheService
                                        .getItem(urlFromItem);
                                if (cacheItem.pinned) {
                                    if (cacheOnWifiOnly && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(urlFromItem, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOnWifiOnly && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(urlFromItem, true);
                                    } else {
                                        this.activity.cacheService.setItemState(urlFromItem,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dataSetChanged);
        }

		@Override
		protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. The ringtone entry also requires a phone radio. Only groups
     * 1, 2, 3, 4 and 6 are added here.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Track menu: Info
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the service, refreshes the controls and blinks the time when paused. It then settles
     * which playlist instance both sides use, plays any pending autoplay track, and redraws the
     * mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            bound = true;
            refreshPlayerUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            /*
              If the service has no playlist, give it the local playlist.
              If the service already holds the same playlist, use the service's instance locally.
             */
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches the local one replaces it, so the
                // adapter and the service share one instance. A different playlist is left alone,
                // and an empty or missing one receives the local list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update the playlist in the playlist adapter with the current playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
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
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };
}
