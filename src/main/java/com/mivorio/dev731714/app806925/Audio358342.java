/*
 * Drives an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls that send intents to AudioService. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers, and onStop saves the playlist,
 * unbinds both services and unregisters the receivers. The playlist is either built straight from
 * resource arrays or loaded and expanded by Audio358342_PlaylistManager; PlaylistManagerReceiver
 * installs the result and hands it to the service through syncServicePlaylist. Shuffle and repeat
 * modes are stored in shared preferences and read back on every query. Track-info dialogs fetch
 * metadata on background tasks and survive recreation through the saved instance state.
 */
package com.mivorio.dev731714.app806925;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Acts as the click listener for the transport buttons wired in onCreate, and as the adapter's
 * item-click and context-menu listener. In both adapter callbacks the int argument is a playlist
 * index. onCreateContextMenu stores that index as the menu item id, so onContextItemSelected reads
 * it back with getItemId.
 */
public class Audio358342 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ends with a dot, so appending "PlaylistManager.action.SAVE" or
	 * "PlaylistManager.broadcast.PLAYLIST_LOADED" gives a full action name. The intents sent in
	 * onCreate and savePlaylistToDisk and the filter registered in onStart all build their names
	 * this way. The literal names in onRestart and expandPlaylist spell out the same prefix, so
	 * changing this value means changing those literals as well.
	 */
	private static final String CLASS_NAME = "com.mivorio.dev731714.app806925.Audio358342.";

	/**
	 * Static, so one checker is shared by every instance of this activity; only isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Set by onToolbarSwatchReady only when the swatch supplies a colour other than -1, and used
	 * there as the background of the music controls bar.
	 */
	private int toolbarColor;

    /**
     * Set as the PlaylistExpander key both when onCreate builds the playlist from resources and
     * when expandPlaylist seeds the playlist manager, so both paths tag their playlists with the
     * same value.
     */
    private static final String _szKey = "Audio358342/playlist_806925_731714_358342";

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved and restored under "StatusText". The Stopped and NOW_PLAYING_TEXT_CHANGED branches
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

	/**
	 * Filled in by onServiceConnected and set to null in onDestroy. Every caller null-checks it
	 * because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field also serves as a registration marker: onStart registers a receiver only
	 * while its field is null, and onStop unregisters it and nulls the field, so every
	 * registration is matched by one unregistration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache service connection is up; onStop clears it after unbinding.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service. While it is null, the download and delete actions start
	 * AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnection cacheMonitor;

	/**
	 * Convenience reference to {@link android.support.v4.content.LocalBroadcastManager}.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Background pass that reconciles cache flags with the files on the device; onStop cancels it
	 * and drops the reference.
	 */
	private Audio358342.CacheSyncTask cacheTask;
	/**
	 * Primary view of playlist.
	 */
	protected android.support.v7.widget.RecyclerView recyclerView;
	/**
	 * Layout manager for playlist.
	 */
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	/**
	 * True if playlist can be expanded/refreshed.
	 */
	private boolean playlistExpandable;
	/**
	 * If true, auto-play the first item.
	 */
	private boolean autoPlayFirst;
	/**
	 * True while the activity is being kept for a configuration change.
	 */
	private boolean retainingForConfigChange;
	/**
	 * Display rotation at creation.
	 */
	private int initialRotation = -1;
	/**
	 * Menu icon for refreshing playlist. May be {@code null}.
	 */
	private android.view.MenuItem refreshItem;
	/**
	 * True if the refresh item is currently in spinning mode.
	 */
	private boolean refreshSpinning;
	/**
	 * True if activity needs to refresh the playlist.
	 */
	private boolean refreshNeeded;


	/**
	 * Track info code.
	 */
	boolean showingTrackInfo;
	/**
	 * This listener and the cancel listener below both clear showingTrackInfo. As a result,
	 * onSaveInstanceState stops recording the track info dialog as open, and a recreated activity
	 * does not treat it as showing.
	 */
	private android.content.DialogInterface.OnClickListener trackInfoOkListener =
			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			};

	/**
	 * Needed alongside the OK listener because dismissing with the back key or an outside touch
	 * fires onCancel rather than the positive button.
	 */
	private android.content.DialogInterface.OnCancelListener trackInfoCancelListener =
			new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(android.content.DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			};

	/**
	 * Inflated once by onCreateDialog(2). onPrepareDialog fills its rows on each show, and
	 * onSaveInstanceState reads the description scroll offset from it.
	 */
	private android.view.View trackInfoView;
	/**
	 * Vertical scroll offset of the description. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it after layout. Every fresh metadata result resets it to 0, so a
	 * new track starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the dialog contents. They are kept as fields, not only in the views,
	 * so they can go into the bundle and refill a recreated dialog. onPrepareDialog hides any row
	 * whose string is null or empty, except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog(3) to start the fetch, and cleared when a result arrives, the fetch fails or
	 * the progress dialog is cancelled. If it is still set when state is saved, onCreate treats
	 * track info as in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it; the result paths set it to null.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Holds the uri of the last live stream whose fetch produced no status. isNewHtml returns
	 * false for that uri, so onPrepareDialog shows empty stream info without fetching again.
	 * Declared volatile so a write made on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

    /**
     * Binding callback for AudioService. On connect it reconciles this screen's playlist with the
     * one the service already holds, then runs any pending auto-play.
     */
    private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
            // The binder is expected to be this app's ServiceBinder; the service instance is taken
            // from its serviceRef.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            // bindPending is left unchanged here. onStop resets both flags together, and that
            // reset is what lets the next onStart bind again.
            serviceBound = true;
            refreshPlayerControls();

            // Matches the Paused branch of AudioServiceReceiver, so a screen that connects to an
            // already paused service also stops the elapsed-time blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // There are three outcomes. A service with no playlist, or an empty one, receives ours
            // without auto-start. A service holding an equivalent list (isSameAs) keeps its own
            // instance, and this activity and the adapter switch to it, so both share one current
            // index. A service holding a different list keeps it, and isPlaylistPlaying stays
            // false, so broadcasts are ignored.
            if ((playlist != null) && (audioService != null)) {
                Playlist incomingPlaylist = audioService.getPlaylist();
                if (incomingPlaylist == null || incomingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(incomingPlaylist)) {
                        playlist = incomingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incomingPlaylist);
                        }
                    }
                }

                // A launch request for a specific track wins over autoPlayFirst. Both are reset so
                // a reconnect does not start playback again. For example, a launch intent with
                // AutoPlayTrack 3 plays index 3 once, after which autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are redrawn from the stored preferences after the playlist exchange above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName name) {
            // Android calls this when the connection is lost unexpectedly, not after
            // unbindService, so onStop resets the flags on its own.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on every connection it points the service at its
     * data files.
     */
    private android.content.ServiceConnection cacheServiceConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // switchTo runs before prefetch on each connect; both take fixed file names, and the
            // second name is specific to this activity.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.prefetch("Audio358342_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName name) {
            // As with the playback service, this runs only on an unexpected disconnect, so onStop
            // clears cacheBound itself.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

	/**
	 * These views are found lazily: each setter calls findViewById while its field is null. onStop
	 * nulls seekBar and titleView so they are looked up again when the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A null titleView also acts as a flag. refreshPlayerControls sets the title from the service
	 * only while it is null, and playTrack nulls it to force that refresh.
	 */
	private TextView titleView;
	/**
	 * Play and pause are shown one at a time by updatePlayPauseButtons.
	 */
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	/**
	 * Id passed when building the default share text.
	 */
	int shareTargetId = -1;
	/**
	 * This pair carries the chosen sound type (context menu group 1, 2 or 3) and the track index
	 * across the rationale dialog, the system permission request and the write-settings screen. -1
	 * means nothing is pending, and each outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The main media player playlist.
	 */
	private Playlist playlist;
	/**
	 * Reused by showToast, so quick repeated taps replace the text of one toast instead of
	 * queueing several.
	 */
	private android.widget.Toast toast = null;
	/**
	 * Accent color for toolbar.
	 */
	private int accentColor = -536870913;
	/**
	 * Tuned color for UI items.
	 */
	private int tintColor = -536870913;
	/**
	 * True if service is bound.
	 */
	private boolean serviceBound = false;
	/**
	 * True if service is about to be bound, but isn't yet.
	 */
	private boolean bindPending = false;
	/**
	 * True if set as ringtone should be allowed.
	 */
	private boolean ringtoneAllowed = false;
	/**
	 * True if set as notification sound should be allowed.
	 */
	private boolean notificationAllowed = false;
	/**
	 * True if set as alarm sound should be allowed.
	 */
	private boolean alarmAllowed = false;
	/**
	 * True if share should be allowed on the track context menu.
	 */
	private boolean shareAllowed = true;
	/**
	 * True if share should show up as an item in the options menu.
	 */
	private boolean shareInOptionsMenu = true;


	/**
	 * Current phase of the blink; the timer applies it to the view and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler created with no arguments binds to the looper of the constructing thread, which
	 * for an activity is the main thread. Runnables posted here therefore run on the UI thread.
	 */
	private final android.os.Handler mainHandler = new android.os.Handler();

	/**
	 * Automatically play the track with this ID. Ignored if -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives notifications from the AudioService instance.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
	    @Override
	    public void onReceive(android.content.Context context, android.content.Intent intent) {
	        String action = intent.getAction();
	        // Events are ignored unless this activity's playlist is the one the service holds.
	        // Otherwise, playback started from another playlist would move this screen's seek bar
	        // and buttons.
	        if(!isPlaylistPlaying()) {
	            return;
	        }

	        if("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

	            // The state extra must be present and must name a PlaybackState constant;
	            // Enum.valueOf throws on a null or unknown name.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

	            switch(state) {
	            // Preparing shows the pause button at once and rewinds the seek bar and elapsed
	            // time to 0:00 ahead of the first position update.
	            case Preparing:
	                if(audioService != null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	                updatePlayPauseButtons(true);

	                // Force the elapsed time into a visible state
	                if(blinkTimer != null && currentTimeView != null) {
	                    blinkTimer.start();
	                    currentTimeView.setVisibility(View.VISIBLE);
	                }

	                // Put the seek bar back at the beginning
	                if(seekBar != null) {
	                    seekBar.setProgress(0);
	                }
	                setCurrentTime("0:00");
	                break;

	            // onStop nulls seekBar, so it is looked up again here before being rewound.
	            case Stopped:
	                if(seekBar == null) {
	                    seekBar = (SeekBar) findViewById(R.id.seekbar);
	                }
	                if(seekBar != null) {
	                    seekBar.setProgress(0);
	                }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null && currentTimeView != null) {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked only when it shows real text; the no_track placeholder
                    // is left in place.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
	                break;

	            // refreshPlayerControls reloads the duration as the seek bar maximum and schedules
	            // progressUpdater, which repeats every second while the service plays.
	            case Playing:
	            	refreshPlayerControls();
	                updatePlayPauseButtons(true);

	                if(blinkTimer != null && currentTimeView != null) {
	                    blinkTimer.start();
	                    currentTimeView.setVisibility(View.VISIBLE);
	                }
	                break;

	            // Pausing stops the timer, which leaves the elapsed time at whatever visibility
	            // the last tick set.
	            case Paused:
	                updatePlayPauseButtons(false);
	                if(blinkTimer != null) {
	                    blinkTimer.stop();
	                }
	                break;

	            default:
	                break;
	            }

	            // Every state change rebinds all rows so the per-track state shown by the adapter
	            // is redrawn.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }

	        } else if("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
	            // The position is applied in the same units as the seek bar maximum, which
	            // refreshPlayerControls takes from getDuration. Without a seek bar the time text
	            // is not updated either.
	            if(seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);

	                seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
	            }

	        } else if("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A non-empty text is
				// replaced by an empty one while the service is stopped and the title shows
				// something other than no_track. This matches the Stopped branch, so stale text
				// does not come back after a stop.
				if(nowPlaying == null || nowPlaying.length() == 0) {
				    nowPlaying = getString(R.string.no_track);
				} else {
                    if(audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
				setTrackTitle(nowPlaying);

	        } else if("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {

	        } else if("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
	            // An error message takes the title slot; a missing message leaves the title
	            // unchanged.
	            String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
	            if(errorMessage != null) {
	                setTrackTitle(errorMessage);
	            }
	        }
        }

    }

	/**
	 * Timer that makes the elapsed time blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
		            // Toggle the visibility of the elapsed time.
		            if(currentTimeView != null) {
		                // The view is set from the current phase before the phase flips. A tick
		                // with blinkVisible false therefore hides the time, and the next tick
		                // shows it.
		                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE );
		                blinkVisible = !blinkVisible;
		            }
				}

			});

	/**
	 * Receives notifications from the AudioCacheService instance.
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
	    @Override
	    public void onReceive(android.content.Context context, android.content.Intent intent) {
        }

    }

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, redraws the
	 * icon, stores the mode under PLAYLIST_MODE and optionally shows a toast. getShuffleMode reads
	 * the stored value back, so later queries see the preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
	    if(playlist != null) {
	        playlist.shuffleMode = shuffleMode;
	        if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	            playlist.shuffle();
	        }
	    }

	    Playlist list = null;
	    if(audioService != null) {
	        list = audioService.getPlaylist();
	    }

	    if(list != null) {
	    	list.shuffleMode = shuffleMode;
	        if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	            // See if we actually need to shuffle. If they're the same
	            // then chances are we're sharing the same playlist.
	            boolean listsAreDifferent;
	            // When both references point to one instance, shuffling the first has already
	            // reordered the second. hasSameOrder is then true and a second shuffle is skipped.
	            // With no local playlist there is nothing to compare, so the service list is
	            // shuffled.
	            if(playlist != null) {
	                listsAreDifferent = !list.hasSameOrder(playlist);
	            } else {
	                listsAreDifferent = true;
	            }

	            if(listsAreDifferent) {
	            	list.shuffle();
	            }
	        }
	    }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the next getShuffleMode call already returns the new
        // mode.
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // Options menu selections pass null, so only the toolbar toggle shows a toast.
        if ((toastText != null) && (toastText.length() > 0)) {
        	showToast(toastText);
        }
	}

	/**
	 * Switches the shuffle icon to show state defined by the shuffle mode.
	 * @param shuffleMode Shuffle mode to apply to the icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only tints it with the accent colour. SEQUENTIAL
        // and any other value reset the drawable and use the tint colour.
        android.widget.ImageButton shuffleIcon = (android.widget.ImageButton) findViewById( R.id.indicator_shuffle );
        if(shuffleIcon != null) {
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
	}

    /**
     * Switches the repeat icon to show state defined by the repeat mode.
     * @param repeatMode Repeat mode to apply to the icon.
     */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK are both tinted with the accent colour and differ only in
        // drawable. OFF and unknown values use the plain repeat drawable with the tint colour.
        android.widget.ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if(repeatIcon != null) {
            switch(repeatMode) {
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(
                		ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }

        }
	}

    /**
     * Applies the specified repeat mode to the player.
     * @param repeatMode Repeat mode to set.
     * @param toastText Text to show as a toast. Can be {@code null}.
     */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Pushes the mode to the service and to the local playlist separately, so both copies stay
        // in step even when they are different objects. The preference under REPEAT_MODE is what
        // getRepeatMode returns later.
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

	    if ((toastText != null) && (toastText.length() > 0)) {
	    	showToast(toastText);
	    }
	}

    /**
     * Display a simple dialog for a permission request.
     * @param title Message to show.
     * @param clickListener Listener for both buttons.
     * @param cancelListener Listener for cancelling the dialog.
     */
    private void showPermissionDialog(
            String title,
            android.content.DialogInterface.OnClickListener clickListener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back-key or outside cancellation goes to the separate cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(title).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

	/**
	 * Set the menu state of the player transport controls.
	 * @param isPlaying True if player is playing, false if not.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button is shown only when the caller reports playing and the service holds
		// this activity's playlist. Playback of another list therefore leaves the play button
		// visible here.
		final boolean playing = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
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
	 * Checks to see if we're playing a new HTML body for a stream.
	 * @param html HTML body to compare to the last one dropped. May be {@code null}.
	 * @return True if this is new HTML, false if not.
	 */
	private boolean isNewHtml(String html) {
	    // A null body is never new. For example, with lastBadHtml set to "u", isNewHtml("u") is
	    // false, and any other non-null string returns true.
	    return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Builds share text from a track's fields. With title T, artist A and album B the text is "T
	 * (A, B)"; with only a year Y it is "T (Y)"; with none of these it is just "T". A remote item
	 * then gets a space and its uri appended. Without a title the uri alone is used; with neither,
	 * the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String date = item.year;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if(hasAuthor || hasAlbum || hasDate) {
					text = title + " (";
					if(hasAuthor) {
						text += author;
						if(hasAlbum) {
							text += ", " + album;
						}
						if(hasDate) {
							text += ", " + date;
						}
					} else if(hasAlbum) {
						text += album;
						if(hasDate) {
							text += ", " + date;
						}
					} else if(hasDate) {
						text += date;
					}
					text += ")";
				} else {
					text = title;
				}

				if(item.isRemote()) {
					if(text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String link = item.uri;
				if(link != null && link.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty string is returned unwrapped, so callers can test its length and fall back to
		// their own default text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Apply the specified toolbar theme.
	 * @param toolbarColor Preferred toolbar color, or -1 to use the theme-defined color.
	 */
	private void applyToolbarTheme(int toolbarColor) {
        // -1 means use the theme. The accent becomes the primary text colour of the themed context
        // named by the toolbar_theme attribute, and keeps its previous value if that attribute
        // resolves to 0. The tint colour is then derived from the accent through the same themed
        // context.
        if (toolbarColor == -1) {
    		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    		if (id != 0) {
    			accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
    		}
        } else {
        	accentColor = toolbarColor;
        }

		tintColor = accentColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), accentColor);
		}

		// Transport buttons, title and times take the accent colour. Shuffle and repeat take the
		// tint, which updateShuffleIcon and updateRepeatIcon replace with the accent when a mode
		// is active.
		android.widget.ImageView playView = (android.widget.ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView pauseView = (android.widget.ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.TextView titleView = (android.widget.TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(accentColor);
        }
        android.widget.TextView currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
		android.widget.ImageView prevView = (android.widget.ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView nextView = (android.widget.ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
        	shuffleView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        android.widget.ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
        	repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final android.widget.TextView totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
        	totalTimeView.setTextColor(accentColor);
        }

	}

    /**
     * Saves the request, then checks WRITE_EXTERNAL_STORAGE. Without that permission, the method
     * requests it using the sound type as the request code and returns, and
     * onRequestPermissionsResult completes the action. With it, the type maps to setAsSound's
     * sound type: 1 to 1, 2 to 2 and 3 to 4.
     */
    private void setAudioAs(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Check and request file save permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the app's own dialog comes first, and the system
            // request is made only from its positive button.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialogInterface, int which) {
                                switch(which) {
                                case android.content.DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRingtoneType at click
                                    // time; onRequestPermissionsResult switches on the same values
                                    // 1, 2 and 3.
                                    android.support.v4.app.ActivityCompat.requestPermissions(Audio358342.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType
                                            );
                                    break;

                                case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                         new android.content.DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(android.content.DialogInterface dialogInterface) {
                                 pendingRingtoneType = -1;
                                 pendingTrackIndex = -1;
                             }
                        });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                        );
            }

            return;
        }

        // Type 3 is sent as sound type 4, which getSoundTypeName names as the alarm sound; unknown
        // types do nothing.
        switch(type) {
        case 1:
            setAsSound(index, 1);
        	break;

        case 2:
            setAsSound(index, 2);
        	break;

        case 3:
        	setAsSound(index, 4);
        	break;

        default:
        	break;
        }

        // The action has been started, so the pending request is cleared.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings, returning to
     * {@link #onActivityResult} when the settings screen is closed.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // Saves the request and explains why writing system settings is needed. The positive
        // button opens the system screen for this package with request code 50, which
        // onActivityResult matches. The negative button, any other button and cancel all drop the
        // pending request.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which) {
                        switch(which) {
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(android.net.Uri.parse("package:com.mivorio.dev731714.app806925"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // On return from the write-settings screen, canWriteSettings is checked again and
        // resultCode is not consulted. If writing is now allowed, setAudioAs resumes the saved
        // request and may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAudioAs(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the playlist through the playlist manager.
     */
	private void savePlaylistToDisk() {
		// The intent carries only the file name. The playlist itself is handed over through the
		// manager's static setCurrentPlaylist, which is called before startService.
		android.content.Intent intent = new android.content.Intent(CLASS_NAME + "PlaylistManager.action.SAVE",
				null, this, Audio358342_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358342_playlist.json");
		Audio358342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(android.view.View view) {
        if(view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
        	// Play takes over the service: it installs this playlist, resets startIndex and asks
        	// to play the local current index, or 0 when there is no playlist.
        	if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
	            Intent i = new android.content.Intent(audioService.getPlayAction(),
	            		null,
	            		Audio358342.this,
	            		audioService.getClass());
	            i.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
	            startService(i);
	            getAnalyticsEventName();
	            getActivityTitleForAnalytics();
        	}
		} else if (id == R.id.pause) {
			// Pause and stop do nothing until the service is bound.
			if (audioService != null) {
				startService(new android.content.Intent(
						audioService.getPauseAction(),
						null,
						Audio358342.this,
						audioService.getClass()));
			}
        } else if (id == R.id.stop) {
        	if (audioService != null) {
				startService(new android.content.Intent(
						audioService.getStopAction(),
						null,
						Audio358342.this,
						audioService.getClass()));
			}
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service.
            // Otherwise they only move the local current index and redraw the list without
            // starting playback; with no playlist, a toast reports it.
            if(isPlaylistPlaying()) {
                startService(new android.content.Intent(
                        audioService.getPrevAction(),
                        null,
                        Audio358342.this,
                        audioService.getClass())
                );
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
        			Toast.makeText(
        			    Audio358342.this,
        			    R.string.error_no_playlist,
        			    Toast.LENGTH_LONG
	            	).show();
            	}
            }
        } else if (id == R.id.next) {
            if(isPlaylistPlaying()) {
                startService(new android.content.Intent(
                        audioService.getNextAction(),
                        null,
                        Audio358342.this,
                        audioService.getClass())
                );
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
        			Toast.makeText(
        			    Audio358342.this,
        			    R.string.error_no_playlist,
        			    Toast.LENGTH_LONG
	            	).show();
            	}
            }
        } else if(id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it flips relative to the preference rather than
            // to the icon.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if(id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, int view) {
		// The int parameter is a playlist index and becomes every item's id, while the group id
		// names the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An
		// invalid index adds nothing. The track info entry needs a non-null item, and the ringtone
		// entry also needs telephony.
		if ((playlist == null) || !playlist.isValidIndex(view)) {
        	return;
        }

        AudioItem item = playlist.getItem(view);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, view, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneAllowed && hasTelephony()) {
            menu.add(1, view, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed) {
            menu.add(2, view, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed) {
            menu.add(3, view, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareAllowed) {
            menu.add(4, view, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358342_activity_title);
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
        // Candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the track index stored by onCreateContextMenu. An id of -1 is not a track
		// index and goes to the superclass.
		int trackId = item.getItemId();
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackAnalytics = false;
        switch(item.getGroupId()) {
        case 1: // Set as Ringtone
            if(ringtoneAllowed) {
                // Setting a tone needs write-settings permission first. Without it, the
                // write-settings flow saves the request, and onActivityResult resumes it through
                // setAudioAs.
                if (canWriteSettings()) {
                    setAudioAs(1, trackId);
            	} else {
            		requestWriteSettingsPermission(1, trackId);
            	}
            }
        	break;

        case 2: // Set as Notification Sound
            if(notificationAllowed) {
                if (canWriteSettings()) {
                    setAudioAs(2, trackId);
                } else {
                    requestWriteSettingsPermission(2, trackId);
                }
            }
        	break;

        case 3: // Set as Alarm Sound
            if(alarmAllowed) {
                if (canWriteSettings()) {
                    setAudioAs(3, trackId);
                } else {
                    requestWriteSettingsPermission(3, trackId);
                }
            }
        	break;

        case 4: // Share
            if(shareAllowed) {
                // Share text comes from buildNowPlayingText. When that is empty, the default
                // listening_to text with the string resolved from shareTargetId is used. A missing
                // item or playlist shows a toast and no share sheet.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackId);
                    if (currentTrack != null) {
                        String messageToSend = buildNowPlayingText(currentTrack);

	                    // Default message
	                    if (messageToSend.length() == 0) {
		                    messageToSend = getString(R.string.listening_to,
		                                              StringResolver.resolve(this, shareTargetId));
	                    }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        	break;

		case 6: // Track Info
			if (playlist != null) {
                AudioItem track = playlist.getItem(trackId);
	            if (track != null) {
		            track.type.isLive();
                    // Only the item is recorded here. showDialog(3) shows the progress dialog, and
                    // onPrepareDialog(3) starts the fetch for it.
                    pendingItem = track;
                    showDialog(3);
        		}
			}
    		break;

        case 11: // Download
            if(playlist != null) {
                AudioItem track = playlist.getItem(trackId);
                // Only cacheable tracks that are not live are downloaded.
                if(track != null && track.isCacheable() && !track.type.isLive()) {
                    int queueId = IdGenerator.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String title = track.title;
                    // The play intent names the track index, player type, playlist id, manager
                    // prefix and title. It also carries a second PendingIntent built from the
                    // manager's load intent for this activity's playlist file.
                    Intent playIntent = new android.content.Intent(
                            "com.mivorio.dev731714.app806925.audio.action.PLAY",
                            null,
                            Audio358342.this,
                            AudioService.class);

    	            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackId);
    	            playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);

                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

    	            playIntent.putExtra(
                            "com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio358342_PlaylistManager.getPrefsPrefix());

    	            if(title != null && !title.isEmpty()) {
    	                playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
    	            }

                    Intent loadIntent = Audio358342_PlaylistManager.createLoadIntent(Audio358342.this, "Audio358342_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(
                            Audio358342.this,
                            IdGenerator.next(),
                            loadIntent,
                            0
                            );
                    playIntent.putExtra(
                            "com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);

                    // queueId is the request code. PendingIntents whose intents differ only in
                    // extras match each other unless their request codes differ, so the request
                    // code is what keeps separate downloads apart.
                    PendingIntent pendingIntent = PendingIntent.getService(
                            Audio358342.this,
                            queueId,
                            playIntent,
                            0);
                    if(pendingIntent != null) {
                        // The bound service is called directly; otherwise an explicit DOWNLOAD
                        // intent with autoplay set to true carries the same PendingIntent.
                        if(audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, pendingIntent);
                        } else {
        	                Intent intent = new android.content.Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
        	                        getApplicationContext(), AudioCacheService.class);
        	                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
        	                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
        	                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pendingIntent);
        	                startService(intent);
                        }
                        trackAnalytics = true;
                    } else {
        			    Toast.makeText(
        			        Audio358342.this,
        			        R.string.error_unable_to_start_audio_service,
        			        Toast.LENGTH_LONG
        			    ).show();
                    }
                }
            }
        	break;

        case 12: // Download But Don't Play
            if(playlist != null) {
                AudioItem track = playlist.getItem(trackId);
                if(track != null && track.isCacheable() && !track.type.isLive()) {
                    // Same fallback as the download above, but with autoplay false and no
                    // PendingIntent.
                    if(audioCacheService != null) {
                        audioCacheService.downloadItem(track.uri);
                    } else {
    	                Intent intent = new android.content.Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null,
    	                        getApplicationContext(), AudioCacheService.class);
    	                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
    	                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
    	                startService(intent);
                    }
                }
            }
            break;

        case 13: // Cancel Download
            // Cancelling needs the bound cache service; there is no intent fallback.
            if(playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(trackId);
                if(track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;

        case 14: // Play
        case 15: // Play
        	playTrack(trackId);
        	trackAnalytics = true;
        	break;

        case 16: // Pause
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track, so the menu on another row cannot affect that playback.
            if(audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(
	                    audioService.getPauseAction(),
	                    null,
	                    Audio358342.this,
	                    audioService.getClass()));
            }
        	break;

        case 17: // Stop
            if(audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackId)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(
	                    audioService.getStopAction(),
	                    null,
	                    Audio358342.this,
	                    audioService.getClass()));
            }
        	break;

        case 18: // Replay
            if(audioService != null && playlist != null) {
                boolean replayed = false;
                // For the current track, the service seeks to 0 and the cache service's stored
                // progress for the uri is reset. For any other track only the stored progress is
                // reset, which needs the cache service. Rows are redrawn only when one of these
                // happened.
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackId), 0);
                    }
		            replayed = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(trackId), 0);
		            replayed = true;
                }

                if(replayed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
	        		}
        		}
        	}
        	break;

        case 19: // Delete
            if(playlist != null) {
                AudioItem track = playlist.getItem(trackId);
                if(track != null) {
                    if(audioCacheService != null) {
                        audioCacheService.deleteItem(track.uri);
                    } else {
    	                Intent intent = new android.content.Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
    	                        getApplicationContext(), AudioCacheService.class);
    	                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
    	                startService(intent);
                    }
                }
            }
    		break;

        // Unknown groups go to the superclass; every handled group returns true.
        default:
            return super.onContextItemSelected(item);
        }

        // Only the play paths and a started download set trackAnalytics.
        if(trackAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
	}

	@Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);

        // Fetched before onStart, which registers the receivers through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358342_activity_title);
        // Hook up the transport layout controls
        android.view.ViewStub controlsStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        // Inflating with NO_ID lets the inflated root keep the id from its own layout. If
        // inflation yields nothing, the stub is hidden.
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	controlsStub.setInflatedId(View.NO_ID);
        	View controls = controlsStub.inflate();
    		if (controls == null) {
    			controlsStub.setVisibility(android.view.View.GONE);
    		}
        }
		// Buttons are wired only when present in the inflated controls, so a layout missing one of
		// them still works.
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
    	}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
	    android.widget.ImageButton prevButton = (android.widget.ImageButton) findViewById(R.id.prev);
	    if(prevButton != null) {
    		prevButton.setOnClickListener(this);
	    }
	    android.widget.ImageButton nextButton = (android.widget.ImageButton) findViewById(R.id.next);
	    if(nextButton != null) {
    		nextButton.setOnClickListener(this);
	    }
	    android.widget.ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if(shuffleButton != null) {
	    	shuffleButton.setOnClickListener(this);
	    }
	    android.widget.ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	    if(repeatButton != null) {
	    	repeatButton.setOnClickListener(this);
	    }

        // layoutManager is kept in a field because savePlaybackState and refreshPlaylistView save
        // and restore the first visible row through it.
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    // This local differs from the field: it is also set when a fetch was pending in the saved
	    // state. Together with the field, it chooses the load max age below.
	    boolean showingTrackInfo = false;


        if(bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // A restored status text is shown at once, before the service connects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

    	}

        final android.content.Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if ((launchIntent != null) && bundle == null) {
	        autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
        }

		autoPlayFirst = false;

		// If the playlist manager is not already loading, the track types decide the path. An
		// expandable list is loaded from the JSON file by the manager, and PlaylistManagerReceiver
		// installs the result. A fixed list is built here from the resource arrays and shown
		// immediately.
		if (!Audio358342_PlaylistManager.isLoading(Audio358342.this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio358342_track_types,
					R.array.Audio358342_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 milliseconds is 24 hours. If either flag says track info is showing or
				// being fetched, 0 is sent instead. For example, a fresh start sends 86400000,
				// while a restore with GettingTrackInfo saved sends 0.
				long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
				Intent loadIntent = new android.content.Intent(CLASS_NAME + "PlaylistManager.action.LOAD", null,
						Audio358342.this, Audio358342_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358342_playlist.json");
				loadIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				Playlist.PlaylistExpander tmpLoader = new Playlist.PlaylistExpander(this);
				// Configured the same way as in expandPlaylist, with key, source, stored modes and
				// owner class set before build.
				tmpLoader.key = _szKey;
				Playlist.PlaylistExpander resourceLoader = tmpLoader.withResources(Audio358342.this,
								R.array.Audio358342_track_files,
								R.array.Audio358342_track_titles,
								R.array.Audio358342_track_descriptions,
								R.array.Audio358342_track_types);
				resourceLoader.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceLoader.shuffleMode = getShuffleMode();
				resourceLoader.repeatMode = getRepeatMode();
				resourceLoader.ownerClassName = getClass().getName();
				playlist = resourceLoader.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already in flight. On a fresh start the flags are recomputed; after
			// recreation the restored values stand. The refresh spinner resumes if the manager is
			// expanding.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio358342_track_types,
						R.array.Audio358342_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio358342_PlaylistManager.isExpanding(Audio358342.this)) {
				startRefreshAnimation();
			}
		}


        // Set up volume control for media playback
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Load the advertisement
		android.widget.LinearLayout mainAdLayout =
			(android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad goes into the content layout; onDelayedAdLoad repeats this into the same layout.
		AdManager.loadAd(this, mainAdLayout);

        android.view.Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            initialRotation = display.getRotation();
        }
        // Runs after the controls stub is inflated, so the colour pass finds the buttons and text
        // views.
        applyToolbarTheme(-1);
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        final android.app.Activity activity = this;
        android.app.Dialog dialog = null;

        // Dialog 2 is the track info dialog, and dialog 3 is the indeterminate progress shown
        // while it is fetched.
        switch(id) {
        case 2:
            // Create the track info dialog
            trackInfoView = android.view.LayoutInflater.from(activity).
            inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(activity).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, trackInfoOkListener).
                    setOnCancelListener(trackInfoCancelListener);
            dialog = builder.create();
            break;

        case 3:
        	final android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(activity);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
        	    @Override
        	    public void onCancel(android.content.DialogInterface dialog) {
        	        // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
        	        // builds a fresh one instead of reusing this instance.
        	        if(metadataTask != null) {
        	            metadataTask.cancel(true);
        	            metadataTask = null;
        	            pendingItem = null;
            	        removeDialog(3);
        	        }
        	    }

            });
        	dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if(shareInOptionsMenu) {
                android.view.MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                        item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if (item != null) {
                                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                                item.setIcon(R.drawable.ic_share_black_24dp);
                        }
                }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when a refresh may be needed. A spin requested before the
        // menu existed, recorded in refreshSpinning, is started now that the item is available.
        if (refreshNeeded) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (refreshSpinning) {
	            startRefreshAnimation();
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

        android.widget.LinearLayout layout =
            (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
    	// A running fetch is cancelled, and the pending item and service reference are dropped as
    	// the activity goes away.
    	if (metadataTask != null) {
    	    metadataTask.cancel(true);
    	    metadataTask = null;
    	}
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled;
        Playlist playlist;
        switch (item.getItemId()) {

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expansion, so refreshPlaylistView can scroll
            // back to it when the expanded list is installed.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat items count as handled only when a playlist exists; otherwise the superclass sees
        // them.
        case R.id.repeat_mode_all:
            playlist = this.playlist;
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            playlist = this.playlist;
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            playlist = this.playlist;
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.share:
            String title = "";
            // When the service has a track, its now-playing text is used even if the service is on
            // another playlist, with the uri appended for remote items. Otherwise the local
            // current item is described. An empty result falls back to the default listening_to
            // text.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                title = buildNowPlayingText(this.playlist.getCurrentItem());
            }

            if (title.length() == 0) {
                title = getString(R.string.listening_to, StringResolver.resolve(this, shareTargetId));
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, title);
            startActivity(i);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            // Shuffle items are applied but reported as unhandled, so the method returns the
            // superclass's result.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
	        } else {
	            return false;
	        }
        } else {
        	return true;
        }
    }

    @Override
	protected void onPause() {
        super.onPause();
        // List position and playback state are saved on every pause, so refreshPlaylistView can
        // scroll back after the activity returns.
        savePlaybackState();
		// Set in onRetainCustomNonConfigurationInstance and cleared here.
		retainingForConfigChange = false;
	}

	/**
	 * Refresh the contents of the dialog prior to display.
	 */
    @Override
    protected void onPrepareDialog(int id, final android.app.Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        // Rows are filled only while showingTrackInfo is set. For artist, album, year, stream info
        // and description, a null or empty value hides the heading, divider line and text;
        // otherwise all three are shown with the value.
        if(id == 2) {
            if(showingTrackInfo) {
                if(trackInfoView != null) {
                    android.widget.TextView valueView;

                    valueView =
                        (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                    if(valueView != null) {
                        valueView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                    }

                    android.view.View heading;
                    android.view.View line;
                    android.widget.TextView text;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(android.view.View.VISIBLE);

                            // Restore the scroll position of the description
                            final android.widget.ScrollView scrollView =
                                    (android.widget.ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the pending layout pass,
                                // when the description has a measured height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(android.view.View.GONE);
                        }
                    }
                }
            }

        } else if(id == 3) {
        	final AudioItem item = pendingItem;
        	if (item != null) {
	        	// Live streams go through MetadataFetchTask unless this uri already failed, in
	        	// which case empty stream info is shown without a request. Other items read tags
	        	// from an asset or a remote uri.
	        	if (item.type.isLive()) {
	                if(!isNewHtml(item.uri)) {
	                    showTrackInfo(item, StreamStatus.empty());
	                } else {
	                    pendingItem = item;
	                    // The stream result goes to showTrackInfo, which clears the task and
	                    // pending item and posts the dialog update.
	                    MetadataFetchTask.ResultListener streamListener = new MetadataFetchTask.ResultListener() {
	                        @Override
	                        public void onResult(StreamStatus result) {
	                            showTrackInfo(item, result);
	                        }

	                        @Override
	                        public void onError(String message, int code) {
	                        }
	                    };
	                    MetadataFetchTask task = new MetadataFetchTask(streamListener);
	                    metadataTask = task;
	                    task.execute(new String[]{item.uri});
	                }
	        	} else {
	                pendingItem = item;
	        		// Each track-info result is applied inside a Runnable posted to mainHandler,
	        		// so the dialog work runs on the main thread whichever thread calls
	        		// onTrackInfo. The progress dialog is removed before the info dialog opens.
	        		TrackInfoListener l = new TrackInfoListener() {
	        		    @Override
	        		    public void onTrackInfo(final TrackInfo info) {
	        		        metadataTask = null;
	        		        pendingItem = null;
	        		        if(mainHandler != null) {
	        		            mainHandler.post(new Runnable() {
	        		                @Override
	        		                public void run() {
	        		                    removeDialog(3);
	        		                    // The playlist's own title is used, and missing metadata
	        		                    // becomes empty fields.
	        		                    trackInfoTitle = item.title;
	        		                    // A null info leaves artist, album and year empty, which
	        		                    // hides those rows.
	        		                    trackInfoArtist = info != null ? info.artist : "";
	        		                    trackInfoAlbum = info != null ? info.album : "";
	        		                    trackInfoYear = info != null ? info.year : "";
	        		                    trackInfoShoutcast = "";
	        		                    trackInfoDescription = item.description;
	        		                    trackInfoScrollY = 0;
	        		                    showingTrackInfo = true;
	        		                    showDialog(2);
	        		                }
	        		            });
	        		        }
	        		    }
	        		};
	        		if(item.isAsset()) {
	    	        	AssetInfoTask af = new AssetInfoTask(l);
	                    metadataTask = af;

	                    try {
	                        // Asset names are made relative to the playlist folder when one is
	                        // set; a null or empty folder uses the name alone.
	                        String assetName = item.uri;
	                        String assetFolder = playlist != null ? playlist.folder : null;
	                        android.content.res.AssetFileDescriptor fd;

	                        if(assetFolder != null && !"".equals(assetFolder)) {
	                            assetName = assetFolder + "/" + assetName;
	                        }

	                        fd = getAssets().openFd(assetName);
	                        af.execute(new android.content.res.AssetFileDescriptor[] { fd });
	                    } catch(java.io.IOException ioe) {
	                        // If the asset cannot be opened, empty stream info is shown so the
	                        // progress dialog still closes.
	                        ioe.printStackTrace();
	                        metadataTask = null;
	                        pendingItem = null;
	                        if(mainHandler != null) {
	                            mainHandler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    showTrackInfo(item, StreamStatus.empty());
	                                }
	                            });
	                        }
	                    }
	        		} else {
	        			RemoteInfoTask si = new RemoteInfoTask(l);
	    	        	metadataTask = si;
	    	        	si.execute(new String[]{item.uri});
	        		}
	        	}
        	} else if(mainHandler != null) {
        		// Without a pending item there is nothing to fetch, so the progress dialog is
        		// removed.
        		mainHandler.post(new Runnable() {
        		    @Override
        		    public void run() {
        		        removeDialog(3);
        		    }
        		});
        	}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        android.view.MenuItem parentItem;
        android.view.MenuItem selectedItem;
        android.view.SubMenu parentMenu;

        // The radio items are checked from the stored modes each time the menu opens, so they
        // follow changes made with the toolbar buttons.
        parentItem = menu.findItem(R.id.shuffle_mode);
        if(parentItem != null) {
            parentMenu = parentItem.getSubMenu();
            if(parentMenu != null) {
                selectedItem = parentMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                    R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on
                        );
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if(parentItem != null) {
            parentMenu = parentItem.getSubMenu();
            if(parentMenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                selectedItem = parentMenu.findItem(selectedItemId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the types 1, 2 and 3 passed by setAudioAs, and 3 maps to sound type 4
        // as it does there. Whatever the result, the pending request is cleared at the end.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                   && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, 1);
            }
        	break;
        }

        case 2: {
            if (grantResults.length > 0
                   && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, 2);
            }
        	break;
        }

        case 3: {
            if (grantResults.length > 0
                   && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, 4);
            }
        	break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are resynchronised. An EXPANDED status starts a new expansion,
		// SAVED reloads the JSON file with a 24 hour max age, and other statuses leave the current
		// playlist as it is.
		if (playlistExpandable) {
	        AdManager.refresh();

			PlaylistStatus status = Audio358342_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
	            android.content.Intent loadIntent = new android.content.Intent(
	                    "com.mivorio.dev731714.app806925.Audio358342.PlaylistManager.action.LOAD",
	                    null, Audio358342.this, Audio358342_PlaylistManager.class);
	            loadIntent.putExtra(
	                    "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358342_playlist.json");
	            loadIntent.putExtra(
	                    "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            startService(loadIntent);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// flag again.
		retainingForConfigChange = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are read back in onCreate. The scroll offset is written only while the
        // info dialog is showing; otherwise onCreate reads its default of 0.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            android.view.View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
		// Re-read on each start.
		streamType = PodcastPreferences.getPlayerType(this);

	    // bindPending stops a repeated start from issuing a second bind before the first connects;
	    // onStop unbinds when either flag is set.
	    if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent i = new Intent(
            		"com.mivorio.dev731714.app806925.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);


        // A receiver is created and registered only when its field is null, and onStop unregisters
        // and nulls each one, so each start registers once.
        if(audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            serviceIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            serviceIntentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            serviceIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, serviceIntentFilter);
            }
        }

		if(playlistManagerReceiver == null) {
	        IntentFilter playlistManagerIntentFilter = new IntentFilter(CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerIntentFilter.addAction(CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerIntentFilter.addAction(CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerIntentFilter.addAction(CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerIntentFilter.addAction(CLASS_NAME + "PlaylistManager.broadcast.ERROR");
	        playlistManagerIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if(playlistManagerReceiver != null) {
	            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
	        }
		}


		// Controls are brought up to date even before the service connects; with no service the
		// seek bar is disabled.
		refreshPlayerControls();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    @Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written to disk on stop unless the manager is already saving
		// it.
		if (playlistExpandable &&
				!Audio358342_PlaylistManager.isSaving(this)) {
			savePlaylistToDisk();
		}

		// Cancelling lets the loop in doInBackground stop at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds once a binding was issued, then resets both flags so the next onStart binds again.
		if(serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
		}
		// Unbound on every stop to pair with the bind made in onStart.
		unbindService(cacheServiceConnection);
		cacheBound = false;

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Nulling the cached views makes the next access look them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is delegated to the shared checker with the "material"
		// argument.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // The toolbar colour also colours the controls bar. The text colour becomes the accent,
        // with -1 meaning the theme colour as in onCreate.
        if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
	        android.widget.LinearLayout musicControls = (android.widget.LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null) {
	            musicControls.setBackgroundColor(this.toolbarColor);
	        }
        }
        applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		
	}

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	/**
     * Determine if telephony is available and/or turned on.
     * @return True if the device supports telephony and it is turned on.
     */
    private boolean hasTelephony() {
        // Without a TelephonyManager, the device is assumed to have telephony; otherwise a phone
        // type of PHONE_TYPE_NONE means it has none.
        boolean result;
        android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            result = telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android M there is no runtime write-settings permission, so writing is treated as
        // allowed.
        if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private void startRefreshAnimation() {
    	// If the menu item does not exist yet, refreshSpinning records the request and
    	// onCreateOptionsMenu starts the spin once the item is created. Otherwise the action view
    	// is expanded now.
    	refreshSpinning = refreshItem == null;
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation() {
    	// Collapses the action view if the item exists, and clears the pending spin in either
    	// case.
    	if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
        refreshSpinning = false;
    }


    /**
     * Put the controls into reasonable default state to start.
     */
	private void refreshPlayerControls() {
        // The seek bar is looked up afresh on every call. If the layout has none, the method
        // returns before touching anything else, including the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
        	return;
        }

        // The bar is enabled only when the service holds this playlist.
        if(audioService != null && isPlaylistPlaying()) {
            // Initialize the seek bar.
            seekBar.setEnabled(true);

            if(audioService.hasTrack()) {
                // Maximum and progress both come from the service, so progress and the formatted
                // time share its units. A position or duration of -1 means unknown and is shown as
                // 0:00.
                seekBar.setMax(audioService.getDuration());

                // The title is set from the service only while titleView is null, so a title set
                // earlier, such as an error message, is not overwritten.
                if(titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Put the elapsed time into the view.
                int position = audioService.getPosition();
                String positionText;
                if(position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);

                // Put the total time into the view.
                int duration = audioService.getDuration();
                String durationText;
                if(duration != -1) {
                    durationText = TimeFormatter.format(duration);
                } else {
                    durationText = "0:00";
                }
                setTotalTime(durationText);

                // progressUpdater reschedules itself every 1000 ms while the service plays, and
                // stops once it does not.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // User drags update the time text at once, but seek the service only while it holds
            // this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						String positionText = TimeFormatter.format(progress);
						setCurrentTime(positionText);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Disable the seek bar.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Polls the service position once per second while it plays; a position of -1 shows 0:00. It
     * stops rescheduling itself when playback stops, and refreshPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String positionText;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                        setCurrentTime(positionText);
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}

    };

    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            Playlist loaded;

            // Whether the service should receive the new list is decided before the local playlist
            // is replaced. It is true when the service is bound and holds either no playlist or
            // one equivalent to the old local list.
            if((CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                boolean usePlaybackService = audioService != null;
                if(usePlaybackService) {
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        usePlaybackService = false;
                    }
                }

                // Pass the repeat and shuffle state to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loaded = Audio358342_PlaylistManager.getCurrentPlaylist();

                if(loaded != null) {
                    // The loaded list takes the stored modes, is reconciled with the service,
                    // shown, reflected in the mode icons and saved back to disk.
                    playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistToDisk();
                    // When the service was on the old local list, it is pointed at the new one
                    // with startIndex reset.
                    if(usePlaybackService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();
                    // After the controls refresh, a paused service stops the blinking, as in
                    // onServiceConnected.
                    if(audioService != null && isPlaylistPlaying()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }

            } else if((CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When the manager reports that the file was not loaded, the list is expanded from
                // resources instead.
                expandPlaylist();

            } else if((CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same as PLAYLIST_LOADED, except that it does not save to disk, because
                // expandPlaylist asked the manager to save after expanding, and it ends the
                // refresh spin.
                boolean usePlaybackService = audioService != null;
                if(usePlaybackService) {
                    if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                        usePlaybackService = false;
                    }
                }

                // Pass the repeat and shuffle state to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loaded = Audio358342_PlaylistManager.getCurrentPlaylist();

                if(loaded != null) {
                    playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(usePlaybackService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if((CLASS_NAME + "PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if((CLASS_NAME + "PlaylistManager.broadcast.ERROR").equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect: it stops the spin started by expandPlaylist.
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if(statusString != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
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

    /**
     * Hands the new playlist to the playback service, keeping the current track
     * selected if the service was already playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to the playlist field, so the isEqualTo test
        // compares the service's list with the new one. If the service's list is neither equal to
        // the new list nor isSameAs it, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when its item matches what the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // list, first by item and then by uri. For example, if the service's index is
                    // -1 and its current item's uri is at position 5 of the new list, index 5
                    // becomes current.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, which is then
                // installed with startIndex 0. When the service holds no list, the list is
                // installed directly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use; afterwards it is only handed the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio358342.this, Audio358342.this, Audio358342.this,
					playlist, R.layout.audio_list_row_audio358342);
	        recyclerView.setAdapter(adapter);
		} else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
		}

		// Scroll back to last view
		android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// Scrolls to the row saved by savePlaybackState in the activity's private preferences,
			// or to 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
	        if(layoutManager != null) {
	            layoutManager.scrollToPosition(listIndex);
	        }
		}

        if(playlist != null && audioService != null) {
        	// Auto-play happens only if the service is stopped, or is paused on a different
        	// playlist. A service already busy with this list is left alone.
        	if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service was busy, so it is tried
                // only once.
                autoPlayTrack = -1;
        	} else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if((audioService.isStopped()) || (audioService.isPaused() && !isSamePlaylist)) {
                	playTrack(0);
                }
        	} else {
        		// With nothing requested, the method ends here.
        		return;
        	}
	        autoPlayFirst = false;
        }

	}

    private SharedPreferences getAppPrefs() {
        // A named file separate from getPreferences, which holds the list position; the modes are
        // stored here under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            // The stored name defaults to OFF when absent, so the fallbacks below run only if
            // getAppPrefs returns null. A stored string that is not a RepeatMode constant makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Look up the current shuffle mode.
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
        	// Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(playlist != null) {
            	shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
            	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        // Save the current position of the playlist
        if (layoutManager != null) {
	        // The first fully visible row is stored as listIndex, with -1 (no such row) saved as
	        // 0. When there is a playlist, its playback state name and current index are stored
	        // too.
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	    		listIndex = 0;
	    	}
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if(prefs != null) {
	        	android.content.SharedPreferences.Editor edit = prefs.edit();
	        	if(edit != null) {
	        		edit.putInt("listIndex", listIndex);
	                if (playlist != null) {
	    		    	edit.putString("playerState",  playlist.playbackState.name());
	    		    	edit.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	        		edit.commit();
	        	}
	        }
        }
    }

    /**
     * Determines if the media player is playing the current playlist.
     * @return True if playlist is playing, false if not.
     */
    private boolean isPlaylistPlaying() {
        // True means the service holds an equivalent playlist, not that audio is playing; a paused
        // or stopped service on this list still counts.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int view) {
    	// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    	if (view >= 0) {
			playTrack(view);
	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
		}
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	private void expandPlaylist() {
        // Seeds the manager with a playlist built from the expander's key, the stored modes and
        // the owner class. It then asks the manager to expand from the resource arrays and save to
        // the JSON file afterwards. The spin starts here and stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        android.content.Intent expandIntent = new android.content.Intent(
                "com.mivorio.dev731714.app806925.Audio358342.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio358342_PlaylistManager.class);

        Playlist.PlaylistExpander tmpLoader =
				new Playlist.PlaylistExpander(Audio358342.this);
        tmpLoader.key = _szKey;
        tmpLoader.source = Playlist.PlaylistSource.AUTOMATIC;
        tmpLoader.shuffleMode = getShuffleMode();
        tmpLoader.repeatMode = getRepeatMode();
        tmpLoader.ownerClassName = getClass().getName();
        // The seed is set before startService is called.
        Audio358342_PlaylistManager.setCurrentPlaylist(tmpLoader.build());
        expandIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358342_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358342_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358342_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358342_track_types);
        expandIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME",
                "Audio358342_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
		startRefreshAnimation();

    }

	/**
	 * Show a toast with the specified message.
	 * @param toastText Text to show. If null or empty then nothing is displayed.
	 */
    private void showToast(String toastText) {
	    if ((toastText != null) && (toastText.length() > 0)) {
			// One toast is created on first use with empty text and reused afterwards.
			if (toast == null) {
			    toast = android.widget.Toast.makeText(Audio358342.this, "", android.widget.Toast.LENGTH_SHORT);
			}
	        if(toast != null) {
	            toast.setText(toastText);
	            toast.show();
	        }
	    }

    }

	void showTrackInfo(AudioItem media, StreamStatus info) {
    	// Clears the task and pending item at once on the calling thread; the dialog changes are
    	// posted to the main thread.
    	metadataTask = null;
		pendingItem = null;
		if(mainHandler != null) {
    		final AudioItem item = media;
    		final StreamStatus result = info;

	        mainHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	removeDialog(3);
	        		String shoutcastInfo;
	            	// The empty result is recognised by reference, so StreamStatus.empty() must
	            	// keep returning one shared instance.
	            	if(result != null && result != StreamStatus.empty()) {
	            		String delim = System.getProperty("line.separator");

	            		// With a song title, the dialog title becomes the track title, two line
	            		// separators, then the song title, for example Station, a blank line, then
	            		// Song. An empty song title keeps just the track title.
	            		trackInfoTitle = result.getSongTitle().length() > 0 ?
	            		        item.title + delim + delim + result.getSongTitle() :
	            		        item.title;
	                    // Stream info is built as five lines separated by the platform line
	                    // separator: online or offline, current and unique listeners, peak
	                    // listeners, maximum listeners and bitrate.
	                    StringBuilder si = new StringBuilder();
	            		// A non-zero online status is shown as online.
	            		si.append(getString(result.online != 0 ?
	                                    R.string.metadata_status_online :
	                                    R.string.metadata_status_offline));
	    		        si.append(delim);
	                    si.append(getString(R.string.metadata_current_listeners,
	                                    result.currentListeners, result.uniqueListeners));
	    		        si.append(delim);
	                    si.append(getString(R.string.metadata_peak_listeners,
	                                    result.peakListeners));
	    		        si.append(delim);
	                    si.append(getString(R.string.metadata_max_listeners,
	                                    result.maxListeners));
	    		        si.append(delim);
	                    si.append(getString(R.string.metadata_bitrate,
	                                    result.bitrate));
	                    shoutcastInfo = si.toString();
	            	} else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
	            	}
	            	trackInfoShoutcast = shoutcastInfo;
	            	// Stream results carry no tags, so artist, album and year are emptied and
	            	// their rows hidden; the description comes from the playlist item.
	            	trackInfoArtist = "";
	            	trackInfoAlbum = "";
	            	trackInfoYear = "";
                    trackInfoDescription = item.description;

	            	trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);

	                // A live stream that gave no status has its uri remembered, so the next
	                // request for it skips the fetch. For example, a failed fetch for uri u sets
	                // lastBadHtml to u, and isNewHtml(u) then returns false.
	                if(item.type.isLive() && (result == null || result == StreamStatus.empty()) && isNewHtml(item.uri)) {
	                    lastBadHtml = item.uri;
	                }
	            }
	        });
	    }
    }

	private void playTrack(int itemIndex) {

		if (playlist != null) {
			// The local current index moves even when nothing can be played.
			playlist.setCurrentIndex(itemIndex);
		}
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    // The item comes from the adapter at the same index. Without an adapter, an item or a
	    // bound service, no playback intent is sent.
	    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio358342.this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Nulling titleView lets refreshPlayerControls set the title from the service.
			titleView = null;
			// If the service is not yet bound, the play intent is also used to bind, and
			// onServiceConnected then refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

	private void setTrackTitle(String time) {
		// statusText is recorded before the view lookup, so the text is saved even when the title
		// view is missing.
		statusText = time;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
        if(titleView != null) {
            titleView.setText(time);
        }
	}

	private String getSoundTypeName(int soundType) {
		int resourceId;
		// Only sound types 1, 2 and 4 are named, and any other value throws
		// IllegalArgumentException; every caller in this class passes one of those three.
		switch(soundType) {
		case 4:
			resourceId = R.string.alarm_sound;
			break;
		case 2:
			resourceId = R.string.notification_sound;
			break;
		case 1:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	private void setAsSound(int index, int soundType) {
		String message;
		// External storage must be mounted, the item must exist and must not be live, and
		// ringtones (type 1) also need telephony. When these hold, SetRingtoneService receives the
		// item, the playlist folder and the type; each failed check shows its own toast.
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			AudioItem streamItem = null;
			Playlist playlist = this.playlist;
			if (playlist != null) {
				if(playlist.isValidIndex(index)) {
					streamItem = playlist.getItem(index);
				}
				if (streamItem != null) {
					boolean isStream = streamItem.type.isLive();
					// True for every sound type other than 1, so only ringtones depend on
					// hasTelephony().
					boolean hasTelephony = hasTelephony() ||
							(soundType != 1);
					if (!isStream) {
						if(hasTelephony) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", streamItem);
							intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(Audio358342.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(Audio358342.this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio358342.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio358342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(
				Audio358342.this,
				message,
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Checks whether a cached file is present on the device.
	 */
	private static boolean isCachedFile(Audio358342 activity, String fileName) {
		// True only when the cache service is bound, the name is non-empty, and a file exists at
		// the path the service gives for that name.
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Long-running task to update cacheable track status.
	 */
	final class CacheSyncTask extends AsyncTask {
	    /**
	     * Activity whose playlist, services and list view the task reads from doInBackground and
	     * onPostExecute.
	     */
	    Audio358342 activity;

	    @Override
        protected final void onCancelled() {

	    }

        /**
         * Walks the playlist in the background, correcting cache flags and states, and reports
         * whether anything changed so that onPostExecute redraws the list once.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both the playlist and the bound cache service. With the playback service bound
            // it also updates playing states; otherwise it only checks files.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service is on another list, AudioItem.empty() serves as the current
                    // item for the comparisons below.
                    if(isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int sourceCount = activity.playlist.size();

	                changed = false;
                    // The loop checks isCancelled on every iteration, so a cancel from onStop ends
                    // the pass early.
                    for(int i = 0; i < sourceCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
    		                String uri = track.uri;
    		                boolean isCurrentItem = track.isSameAs(currentItem);

                            if(activity.audioCacheService.isTracked(uri)) {
                                boolean forceUpdate = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned item is unpinned when caching is disabled or its file
                                // is gone. An unpinned DOWNLOADED item is pinned when caching is
                                // on and the file exists, and reset to NONE otherwise. Both
                                // outcomes count as changes.
                                if(cacheItem.pinned) {
                                    // Missing files count as changes that need saving.
                                    if(!keepCached || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        forceUpdate = true;
                                    }
                                } else {
        			                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    		                            if(keepCached && isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
    		                            } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
    		                            }
                                        forceUpdate = true;
                                    }
                                }

                                // Check for opportunistic downloads
                                CacheItem.CacheState newState = cacheItem.state;
                                // With auto-download allowed, a QUEUED track that is cacheable and
                                // not live is downloaded. A track marked PLAYING or STREAMING that
                                // is not the current track of this playlist is set to STOPPED.
                                if(autoDownload && newState == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.type.isLive()) {
                                        activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if(newState == CacheItem.CacheState.PLAYING ||
                                        newState == CacheItem.CacheState.STREAMING) {
                                    if(!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        forceUpdate = true;
                                    }
                                }

            		            if(forceUpdate) {
            		                changed = true;
            		            }
                            }

    		                // Determine if anything needs to change about the currently playing track
                            if(isSamePlaylist && isCurrentItem) {
                                // The current track is marked STREAMING or PLAYING while the
                                // service plays, and PAUSED while it is paused. Each of these
                                // marks the pass as changed, so the list is redrawn after every
                                // pass during playback.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Not playing this playlist, so just check for missing files on device.
                    int sourceCount = activity.playlist.size();

	                changed = false;
                    for(int i = 0; i < sourceCount && !isCancelled(); ++i) {
	                    boolean forceUpdate = false;
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
    		                String uri = track.uri;

                            // Same file checks as the branch above, without the playback states.
                            if(activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if(cacheItem.pinned) {
                                    // Missing files count as changes that need saving.
                                    if(!keepCached || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        forceUpdate = true;
                                    }
                                } else {
        			                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    		                            if(keepCached && isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
    		                            } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
    		                            }
                                        forceUpdate = true;
                                    }
                                }
		                        if(forceUpdate) {
		                            changed = true;
		                        }
                            }
                        }

                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed so the result fits AsyncTask's Object-typed result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass was not cancelled and changed something.
            Boolean changed = (Boolean)result;

            // If enabled, update the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

	}

}
