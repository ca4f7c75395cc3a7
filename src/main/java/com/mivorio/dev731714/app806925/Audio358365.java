/*
 * An Android activity that lists the tracks of one playlist, plays them through a bound
 * AudioService and shows per-track cache state through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by the Audio358365_PlaylistManager service. That service hands the result over through
 * its static current playlist and a local broadcast, which PlaylistManagerReceiver merges into the
 * AudioService before redrawing the RecyclerView. onStart binds both services and registers three
 * local receivers, and onStop undoes all of it, so service broadcasts reach the screen only while
 * it is started. Shuffle and repeat modes live in a named preferences file and are copied into
 * both the local and the service playlist. Setting a track as a system sound carries the request
 * through pendingRequestType and pendingRequestTrack across the write-settings screen, the storage
 * permission prompt and their result callbacks.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.mivorio.dev731714.app806925.AudioService.PlaybackState;
import com.mivorio.dev731714.app806925.CacheItem.CacheState;
import com.mivorio.dev731714.app806925.Playlist.AdvanceReason;
import com.mivorio.dev731714.app806925.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app806925.Playlist.PlaylistSource;
import com.mivorio.dev731714.app806925.Playlist.RepeatMode;
import com.mivorio.dev731714.app806925.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list or the controls is routed through
 * onClick, onItemClick, onCreateContextMenu and onContextItemSelected below.
 */
public class Audio358365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Context menu group ids: onContextItemSelected switches on the group while the item id
	 * carries the track position. The first three values equal the type codes 1, 2 and 3 that
	 * handleStoragePermission and onRequestPermissionsResult use for ringtone, notification and
	 * alarm.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_WHEN_CACHED = 11;
	private static final int GROUP_CACHE_WHEN_POSSIBLE = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_PLAY_FROM_BEGINNING = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
	 * for this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
	 * stop handling compares it with the no_track string before clearing the title.
	 */
	private String statusText;

	/**
	 * Set only by playlistConnection.onServiceConnected and cleared in onDestroy, so every use
	 * must allow for null before the service is bound.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection once bound; until then cache actions fall back to starting
     * AudioCacheService with an explicit intent, and cachedFileExists reports false.
     */
    private AudioCacheService audioCacheService;

	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private  PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState to fill rows and capture the scroll offset.
	 */
	private View trackInfoView;
	int themeColor = -1;
	/**
	 * Text shown by the track info dialog. showTrackInfo writes these before showDialog(2) so that
	 * onPrepareDialog can read them, and they are saved and restored so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * A set-as-sound request that is waiting for a permission: the type is 1, 2 or 3 (ringtone,
	 * notification, alarm) and the track is the playlist position. Both hold -1 when nothing is
	 * pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the enabled controls; applyToolbarTheme replaces it once the toolbar theme or
	 * swatch is known, and inactiveColor is then derived from it.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = activeColor;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindPending is raised whenever
	 * bindService is called, so onStart does not bind twice and onStop knows it must unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags gate both the creation of the matching context menu entries and the handling of
	 * a selection in those groups.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main looper; showTrackInfo relies on it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. refreshList or
	 * onServiceConnected consumes it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Item whose track info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so a
	 * recreated activity can restart the fetch, and cleared once showTrackInfo runs or the fetch
	 * is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * URI of the last stream whose metadata fetch reported an error. The metadata listener writes
	 * it, and volatile makes that write visible to the UI-thread reads in isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Flipped on each blinker tick to alternate the elapsed-time label between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * View lookups cached lazily. playTrack and onStop reset titleView to null so the next
	 * updateSeekBar rereads the now-playing text, and onStop also drops seekBar.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True when the track list is built by the playlist manager rather than straight from
	 * resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
	 * service are available.
	 */
	private boolean refreshPending;
	private boolean retainedForConfig;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand the action view later.
	 */
	private boolean startProgress;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefresh;
	
	/**
	 * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
	 * and onSaveInstanceState reads the scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnection serviceHandle;

	/**
	 * Builds the share text for one item as title, then artist, album and year in parentheses,
	 * then the URI for remote items. For example title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)", wrapped in the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem currentItem) {
		String nowPlaying = "";
		if (currentItem != null) {
			String title = currentItem.title;
			String artist = currentItem.artist;
			String album = currentItem.album;
			String year = currentItem.year;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of artist, album or year is
				// non-empty, and the ", " separators go only between fields that are present.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				// A remote item's URI follows the title text after one space, so the shared text
				// names both the track and where it streams from.
				if (currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else {
				// Without a title only the URI is used, remote or not; with neither, an empty
				// string is returned.
				String url = currentItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = currentItem.uri;
				}
			}
		}
		// An empty result stays empty instead of being formatted, so callers such as the share
		// action can test its length and substitute fallback text.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

    /**
     * Second step of setting a track as a system sound, after canWriteSettings. It stores the
     * request, then either asks for WRITE_EXTERNAL_STORAGE (with a rationale dialog when the
     * system advises one) or, if already granted, maps type 1, 2 or 3 to the RingtoneManager type
     * and calls setAsSound. The type doubles as the permission request code so
     * onRequestPermissionsResult can tell the cases apart.
     */
    private void handleStoragePermission(int ringtoneType, int index) {
		pendingRequestType = ringtoneType;
		pendingRequestTrack = index;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored type as the request code; the track stays in
								// pendingRequestTrack for onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio358365.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is cleared only on the granted path; while a permission prompt is open
			// the pending values must survive until onRequestPermissionsResult reads them.
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}


	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * through unchanged. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver; callers pass 86400000 ms, 24 hours, or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.action.LOAD", null, this, Audio358365_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358365_playlist.json");
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
	}

	/**
	 * Called from the metadata, asset and remote info callbacks, which need not run on the main
	 * thread, so all dialog work is posted to handler. The fetch state is cleared at once, so a
	 * later cancel of the progress dialog or a state save no longer sees a fetch in progress.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Removes the progress dialog (id 3) before showing the info dialog (id 2), so
					// the two never overlap.
					removeDialog(3);
					String title;
					String shoutcast;
					// Info identical to StreamStatus.empty() is treated like null, and only the
					// item's own title is shown.
					if (info != null && info != StreamStatus.empty()) {
						String separator = System.getProperty("line.separator");
						// The stream's current song, if any, follows the item title after a blank
						// line.
						if (info.getSongTitle().length() > 0) {
							title = item.title + separator + separator + info.getSongTitle();
						} else {
							title = item.title;
						}
						int status = info.online;
						String statusString;
						// Any non-zero online value counts as online.
						if (status != 0) {
							statusString = getString(R.string.metadata_status_online);
						} else {
							statusString = getString(R.string.metadata_status_offline);
						}
						// The status block has one line each for online state, current and unique
						// listeners, peak listeners and maximum listeners, followed by the
						// bitrate, all joined by the platform line separator.
						shoutcast = statusString + separator;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so onPrepareDialog hides those rows; only
					// title, status block and description are filled here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// The field values must be in place before showDialog, because onPrepareDialog
					// reads them while the dialog is prepared; the scroll offset starts at the top
					// for new content.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	
	/**
	 * Tints the shuffle button: SHUFFLE gets the active colour, SEQUENTIAL resets the icon and
	 * takes the inactive colour, and any other mode returns early after the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
				return;
			}	
			imageView.setColorFilter(color, Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, persists the mode name under "PLAYLIST_MODE" for getShuffleMode, and shows the
	 * message only when it is non-empty.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when there is no local playlist or its
				// order differs from the local one, so a list that already matches the freshly
				// shuffled local order is left as it is.
				boolean b = true;
				if (playlist != null) {
					b = !current.hasSameOrder(playlist);
				}
				if (b) {
					current.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences7();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Chooses the repeat icon and tint: OFF shows the plain icon in the inactive colour, ONE_TRACK
	 * the repeat-one icon and ALL_TRACKS the plain icon in the active colour; any other mode
	 * returns early after the inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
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
				imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
				return;
			}	
			imageView.setColorFilter(color, Mode.SRC_IN);
		}
	}
	
	
	/**
	 * Pushes the repeat mode to the service first (when bound), then to the local playlist, the
	 * indicator and the "REPEAT_MODE" preference that getRepeatMode reads back. Menu callers pass
	 * a null message, so they show no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPreferences7();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * with back or outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * activity's playlist, play in every other case, including playback of another list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the key is null or empty; otherwise checks the
	 * file at the path the service maps the key to.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns false for null and true when the URI differs from the last one whose metadata fetch
	 * failed. After an error stored "x", isNewHtml("x") is false, so onPrepareDialog shows the
	 * info without fetching again.
	 */
	private boolean isNewHtml(String html) {
		if (html != null) {
			return !html.equals(lastBadHtml);
		}
		return false;
	}
	
	/**
	 * First step of setting a sound on systems where canWriteSettings is false. It stores the
	 * request and, on OK, opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult recognises to resume through handleStoragePermission.
	 */
	private void requestWriteSettingsPermission(int dataType, int soundType) {
		pendingRequestType = dataType;
		pendingRequestTrack = soundType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	// Hands the new playlist to the service, keeping the current track when the service plays the same list
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over while the service is unbound or there is no new list.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// When the service is playing some other list that also differs from the new one,
				// it is left alone. When it plays an older copy of this list, the track index is
				// kept if it still points at the service's current item; otherwise the item is
				// searched in the new list by equality and then by URI.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = current.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(current.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1, or one beyond the new list, leaves the new playlist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copying the service's state keeps rows showing playing or paused after the list
				// object is replaced.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing another.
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
	 * A colour of -1 means the swatch gave none, so the active colour comes from the primary text
	 * colour of the toolbar theme; the inactive colour is then the theme's secondary text colour
	 * relative to it. Transport buttons and time labels get the active colour, the shuffle and
	 * repeat indicators the inactive one until their update methods retint them.
	 */
	private void applyToolbarTheme(int color) {
		if (color != -1) {
			activeColor = color;
		} else {
			int light = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (light != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, light));
			}
		}
		// The inactive colour falls back to the active colour when the toolbar theme attribute
		// does not resolve.
		inactiveColor = activeColor;
		int light = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (light != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, light), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	
	private void setAsSound(int position, int soundType) {
		// Checks run in order: external storage mounted, playlist present, valid position, not a
		// live stream, and a telephony-capable device when the type is a ringtone. Only when all
		// pass is SetRingtoneService started with the item, the playlist folder and the sound
		// type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(string);
		}		
	}
	
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is looked up through the adapter, so the playlist must already be set on the
		// RecyclerView; recyclerView itself is assumed to exist from onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (audioItem != null && audioService != null) {
			// The whole playlist goes to the service and the position travels as the TRACK_INDEX
			// extra of the play intent; auto-start is switched off first.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar reread the now-playing text from the
			// service.
			titleView = null;
			// If the service is not bound yet, the same play intent is also used to bind, and
			// updateSeekBar then runs from onServiceConnected.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}		
	}
	
	/**
	 * Returns the lower-cased type name joined with "_event", that is "audio_event".
	 */
	private static String getEventName() {
	    String audioType = "Audio".toLowerCase();
	    String eventName = audioType + "_event";
	    return eventName;
	}

	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types below.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so the text survives through
	 * the saved instance state.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(string);
		}		
	}
	
	/**
	 * Expand the playlist 
	 */
			
	private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358365_PlaylistManager.class);

        // The builder carries only identity and modes; the track resource arrays travel as extras
        // below, and the manager service fills the list from them.
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.key = "Audio358365/playlist_806925_731714_358365";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

		// The built playlist goes through the manager's static slot, which must be set before the
		// service is started so it can pick up this playlist.
		Audio358365_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        
        // The four resource arrays describe the tracks position by position; SAVE_AFTER_EXPANDING
        // asks the manager to write the JSON file afterwards, and the result arrives as
        // PLAYLIST_EXPANDED.
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358365_track_files);
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358365_track_titles);
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358365_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358365_track_types);
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358365_playlist.json");
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
		updateRefreshItem();
   }

	
	
	/**
	 * Attaches the current playlist to the adapter, creating the adapter on first use, and scrolls
	 * to the row stored as "listIndex" by savePlaybackState. Then it may start playback for a
	 * pending auto-play request or refresh.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358365);
				recyclerView.setAdapter(adapter);
			} else {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
			// The scroll row lives in this activity's own preferences, a different store from the
			// named file used for the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (playlist != null && audioService != null) {
				boolean play = false;
				// A pending track starts only when the service is stopped, or paused on a
				// different list; playback the user started or paused on this list is not
				// interrupted. Example: autoPlayTrack 3 with the service paused on this list plays
				// nothing but still resets autoPlayTrack to -1.
				if (autoPlayTrack >= 0) {
					boolean isOurs = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						play = true;
					} else if (audioService.isPaused() && !isOurs) {
						play = true;
					}
					if (play) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					boolean isOurs = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						play = true;
					} else if (audioService.isPaused() && !isOurs) {
						play = true;
					}
					if (play) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}
	
    private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so the AudioService must return that binder
			// type; the service reference comes from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this activity's one,
				// without auto-start.
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the service already plays the same list, the activity adopts the
					// service's instance so the current index and playback state come from the
					// single shared object.
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}
				// Here a pending track or refresh plays without the stopped or paused checks
				// refreshList makes.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Calls switchTo and prefetch on the cache service with these two fixed file names as
			// soon as it is bound.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.prefetch("Audio358365_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHandle = null;
		}
	};


	/**
	 * A named preferences file holding the shuffle and repeat mode names; unlike
	 * getPreferences(MODE_PRIVATE) its contents do not depend on this activity class.
	 */
	private SharedPreferences getPreferences7() {
		return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", MODE_PRIVATE);
	}


    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            // Because OFF is the default, the result is non-null whenever the preferences exist; a
            // stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException. The playlist and service fallbacks apply only when no
            // preferences are returned.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences7();
        if (prefs != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the same
            // valueOf rules.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when no row is fully visible, for
            // refreshList to scroll back to.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are written only when a
                        // playlist exists; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests list identity only, not whether audio is playing: it is true while the service holds a
     * list that isSameAs this activity's playlist, even when stopped.
     */
    private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 write-settings access needs no runtime grant, so the answer is true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		return canWrite;
	}
	
	private boolean isPhoneCapable() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a manager reporting PHONE_TYPE_NONE makes this false; a null TelephonyManager
		// counts as phone-capable.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}
	
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			// Expanding the action view shows the refresh spinner; without a menu item yet,
			// startProgress defers it to onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	
	private void updateSeekBar() {
		// The seek bar is looked up on every call. It is enabled only while the service holds this
		// playlist, and its maximum becomes the track duration.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only after playTrack or onStop cleared titleView, so
					// a title set from a broadcast is not overwritten on each call.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentText;
					int currentPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0 and "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);
					String totalText;
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						totalText = TimeFormatter.format(totalTime);
					} else {
						totalText = "0:00";
					}
					setTotalTimeText(totalText);
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop, which reposts itself while the
						// service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int currentPosition = 0;
					seekBar.setProgress(currentPosition);			
				}
				// Only user drags seek the service, and only when it still plays this list; the
				// elapsed label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seek) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seek) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.action.SAVE", null, this, Audio358365_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358365_playlist.json");
		Audio358365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
	}
	
	/**
	 * Drives the paused indicator: each tick shows or hides the elapsed-time label and flips
	 * blinkVisible; onStop and the stopped and playing states stop it and leave the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes position and label once per second and stops rescheduling itself once the service
	 * is no longer playing; updateSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				String currentText;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentText = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(currentPosition);
					currentText = "0:00";
				}
				setCurrentTimeText(currentText);
		        if (audioService.isPlaying()) {
		        	seekBar.postDelayed(progressRunnable, 1000L);
		        }
			}
		}
	};
	
	/**
	 * Reconciles the cache service's per-URI state with the playlist and current playback off the
	 * main thread, returning whether anything changed so onPostExecute can redraw the list. The
	 * activity field must be assigned before execute, since doInBackground dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio358365 activity;

        CacheSyncTask() {}

        @Override
		protected Boolean doInBackground(Void... arg0) {
			boolean listModified = false;
			if (!(activity.playlist == null || activity.audioCacheService == null)) {
				// canUseWifi gates whether downloaded files still count as cached; canUseMobile
				// gates starting queued downloads.
				boolean canUseWifi = NetworkUtils.isCacheEnabled();
				boolean canUseMobile = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isMyPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, AudioItem.empty() takes the place
						// of the current item, and isMyItem is evaluated against it.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isMyItem = item.isSameAs(currentItem);
							// Only URIs the cache service already tracks are reconciled; others
							// are skipped.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isCached;
								// A pinned item loses its flag when its file is missing or
								// canUseWifi is false. A downloaded item falls back to NONE when
								// its file is missing and is flagged when present, marking the
								// list modified in both cases.
								if (cacheItem.pinned) {
									isCached = canUseWifi && activity.cachedFileExists(cacheItem.key) ? true : false; 
									if (!isCached) {
										activity.audioCacheService.setItemFlag(uri, false);
										listModified = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									isCached = canUseWifi && activity.cachedFileExists(cacheItem.key) ? true : false; 
									if (!isCached) {
										activity.audioCacheService.setItemState(uri, CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									listModified = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when mobile download is
								// allowed, the item is cacheable and it is not a live stream.
								boolean shouldQueue = canUseMobile && cacheState == CacheState.QUEUED;
								if (shouldQueue) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else {
									// Rows left in PLAYING or STREAMING that are not the service's
									// current item of this list are reset to STOPPED.
									boolean isPlayingOrStreaming = cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING;
									if (isPlayingOrStreaming && (!isMyPlaylist || !isMyItem)) {
										activity.audioCacheService.setItemState(uri,  CacheState.STOPPED);
										listModified = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service's live state, so the row matches what is heard.
							if (isMyPlaylist && isMyItem) {
								boolean isPlaying = activity.audioService.isPlaying();
								if (isPlaying) {
									boolean useStreaming = activity.audioService.isStreaming();
									if (useStreaming) {
										activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
										listModified = true;
									} else {
										activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
										listModified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
									listModified = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the pinned and downloaded checks run; playback
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isCached;
								if (cacheItem.pinned) {
									isCached = canUseWifi && activity.cachedFileExists(cacheItem.key) ? true : false; 
									if (!isCached) {
										activity.audioCacheService.setItemFlag(uri, false);
									} else {
										// A pinned item whose file is still usable needs no
										// change, so continue skips marking the list modified.
										continue;
									}
									listModified = true;
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									isCached = canUseWifi && activity.cachedFileExists(cacheItem.key) ? true : false; 
									if (!isCached) {
										activity.audioCacheService.setItemState(uri, CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									listModified = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return listModified;
		}
		
		@Override
		protected void onPostExecute(Boolean listModified) {
			// A cancelled task leaves the list as it is.
			if (!isCancelled()) {
				if (listModified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission; with the grant in place the
		// stored request continues to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					handleStoragePermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, which can be -1 when no current track is set.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return;
				}
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return;
				}
				break;
				
			case R.id.prev:
				// With the service on this list, prev and next go through the service; otherwise
				// only the local cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			case R.id.indicator_shuffle:
				// The toggle reads the stored mode, not the playlist field, so it agrees with what
				// the indicator and menu show.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					default:
						break;
				}
				break;

			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
            getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// Each entry's item id is the row position, which onContextItemSelected reads
				// back; the track info entry is added only when the row has an item.
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a telephony-capable device as well as ringtoneAllowed.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateContextMenu; -1 marks entries this
		// activity did not add.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Most groups return true directly; only GROUP_PLAY and GROUP_PLAY_NOW, and
		// GROUP_PLAY_WHEN_CACHED once its download is requested, break out of the switch to the
		// analytics calls after it.
		switch (item.getGroupId()) {
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service holds this list and this row is its
				// current index; otherwise the selection is consumed with no effect.
				boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isTrackPlaying) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}					
			return true;
		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isTrackPlaying) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}					
			return true;
		case GROUP_PLAY_FROM_BEGINNING:
			if (audioService != null && playlist != null) {
				boolean handled = false;
				boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isTrackPlaying) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					// For the current track the service seeks to 0; for any track the cache
					// service's saved progress for that URI is reset to 0, and the rows are
					// redrawn.
					audioService.seekTo(0);
					if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					handled = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						handled = true;
					}
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}					
			return true;
		case GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					// Through the bound cache service when available, otherwise by starting
					// AudioCacheService with a DELETE intent carrying the URI.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(item2.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item2.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
		case GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
					return true;
				}
			}
			return true;
		case GROUP_CACHE_WHEN_POSSIBLE:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				// Only cacheable, non-live items can be queued, and AUTOPLAY false means the
				// download does not start playback.
				if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadItem(item2.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item2.uri);
					downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		case GROUP_PLAY_WHEN_CACHED:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isCacheable() && !item2.type.isLive()) {
                    // Each PendingIntent gets its own request code from IdGenerator, because
                    // PendingIntents whose intents differ only in extras would otherwise be
                    // treated as the same one.
                    int reqCode = IdGenerator.next();
                    Playlist savePlaylist = playlist;
					String title = item2.title;
					Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
					if (savePlaylist != null) {
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", savePlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358365_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
					}
					// The play intent carries a second PendingIntent that reloads the saved
					// playlist JSON, together with the playlist id and manager prefix, so the
					// service can find the list when the download finishes.
					Intent service = Audio358365_PlaylistManager.createLoadIntent(this, "Audio358365_playlist.json");
					playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), service, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                    if (pendingIntent != null) {
						if (audioCacheService != null) {
							// The download is asked to autoplay by firing the pending play intent;
							// break leads to the analytics calls after the switch.
							audioCacheService.download(item2.uri, false, true, pendingIntent);
							break;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(downloadIntent);
						break;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			return true;
		case GROUP_PLAY:
		case GROUP_PLAY_NOW:
			playTrack(position);
			break;
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				// Marks the item as pending and shows progress dialog 3; onPrepareDialog starts
				// the matching fetch task.
				if (item2 != null) {
					item2.type.isLive();
					pendingItem = item2;
					showDialog(3);
				}
			}
			return true;
		case GROUP_SET_RINGTONE:
			if (ringtoneAllowed) {
				// A selection first needs write-settings access, then the storage permission,
				// before setAsSound runs; codes 1, 2 and 3 travel with the request.
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					handleStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		case GROUP_SET_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					handleStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		case GROUP_SET_ALARM_SOUND:
			if (alarmAllowed) {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					handleStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		case GROUP_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String sharedText = getNowPlayingText(audioItem);
						// An empty now-playing text is replaced with the listening_to string
						// around StringResolver's text.
						if (sharedText.length() == 0) {
							sharedText = getString(R.string.listening_to, StringResolver.resolve(this, themeColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
	
						// Add data to the intent, the receiving app will decide
						// what to do with it
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, sharedText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
        getEventName();
		getActivityTitleForAnalytics();
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio358365_activity_title);
		// The music controls are inflated from a ViewStub with NO_ID as the inflated id, so the
		// inflated root keeps its own id; the buttons are looked up only after this.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		// The recycler and its layout manager must exist before refreshList, playTrack or
		// savePlaybackState run.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showedTrack = false;

		if (savedInstanceState != null) {
			// showedTrack is true when the track info dialog was showing or a fetch was pending,
			// and it chooses the reload age below. Key names here must match those written in
			// onSaveInstanceState.
			showedTrack = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showedTrack = true;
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
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// replay the track.
		Intent intent = getIntent();
		if  (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
        // While the manager is busy, no new load is started; the running job's broadcast delivers
        // the playlist.
        if (!Audio358365_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio358365_track_types, R.array.Audio358365_track_files);
            if (playlistExpandable) {
            	needRefresh = true;
    			long minAgeMillis;
    			// With track info being shown the load is requested with age 0 instead of 86400000
    			// ms (24 hours).
    			if (showedTrack) {
    				minAgeMillis = 0L;
    			} else {
    				minAgeMillis = 86400000L;
    			}
    			loadPlaylist(minAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes, so the list appears without waiting for a broadcast.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.key = "Audio358365/playlist_806925_731714_358365";

                PlaylistExpander filledExpander = playlistExpander.withResources(this, R.array.Audio358365_track_files, R.array.Audio358365_track_titles, R.array.Audio358365_track_descriptions, R.array.Audio358365_track_types);
                filledExpander.source = PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
            	refreshList();
            }
        } else {
        	// needRefresh is recomputed only on a fresh start; after recreation the restored value
        	// is kept.
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio358365_track_types, R.array.Audio358365_track_files);
            	needRefresh = playlistExpandable;
        	}
    		if (Audio358365_PlaylistManager.isExpanding(this)) {
    			updateRefreshItem();
    		}
        }
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        // -1 means no swatch colour yet, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) { 
	    switch (id) {
	    // Dialog 2 is the track info view; its OK and cancel handlers only clear showingTrackInfo,
	    // and its text is filled each time in onPrepareDialog.
	    case 2:
	    	{
	    		LayoutInflater inflater = LayoutInflater.from(this);
	    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.track_info_dialog_title);
	    		builder.setView(trackInfoView);
	            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    showingTrackInfo = false;
	                }
	            });
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                    showingTrackInfo = false;
					}
	            });
                return builder.create();
	    	}
	    // Dialog 3 is the indeterminate progress shown while track info loads; cancelling it
	    // cancels the running task, clears pendingItem and removes the dialog so it is rebuilt
	    // next time.
	    case 3:
	    	{
		    	ProgressDialog dialog = new ProgressDialog(this);
		    	dialog.setMessage(getString(R.string.getting_track_info));
		    	dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon when shown, and removed from
		// the menu otherwise.
		if (shareMenuShown) {
			MenuItem itemt = menu.findItem(R.id.share);
			if (itemt != null) {
                itemt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (itemt != null) {
            		itemt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		itemt.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested earlier is
		// applied once the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
		// The running info task is cancelled and the service reference dropped so late callbacks
		// have less to reach.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the base class also sees the item.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.shuffle_mode_on:
				// The shuffle items apply the mode but leave handled false, so
				// super.onOptionsItemSelected is still consulted for them.
				handled = false;
				setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.share:
		{
			handled = true;
			String sharedText = "";
			// Prefers the service's now-playing text, skipping the no_track placeholder, and
			// appends the URI for remote items.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += currentItem.uri;
				}
			} else {
				// Without a loaded track the share text comes from the local playlist's current
				// item, if any.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					sharedText = getNowPlayingText(currentItem);
				}
			}
			// The fallback keeps the shared text from ever being empty.
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, StringResolver.resolve(this, themeColor));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);

			// Add data to the intent, the receiving app will decide
			// what to do with it
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
		}
		break;
		case R.id.stop:
				handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
	            getEventName();
				getActivityTitleForAnalytics();
			break;
		}
		if (handled) {
			return true;
		} else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are written on every pause, so refreshList can restore
        // them on return.
        savePlaybackState();
        retainedForConfig = false;
    }

	@Override
    protected void onPrepareDialog (final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Dialog 2 shows each optional section (artist, album, year, status, description) with its
        // heading and divider only when its text is non-empty, and hides all three views
        // otherwise.
        case 2:
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
	            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (text != null) {
	            	String title = trackInfoTitle;
	            	if (title == null || title.length() <= 0) {
	            		title = getString(R.string.track_has_no_title);
	            	}
	            	text.setText(title);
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
			            // The scroll is posted so it runs after the new description text has been
			            // laid out; scrolling before layout would have no effect.
			            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scrollView != null) {
			            	scrollView.post(new Runnable() { 
			            		public void run() { 
			            			scrollView.scrollTo(0, trackInfoScrollY); } 
			            		});
			            }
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
            }
        	break;
        // Dialog 3 starts the fetch that ends in showTrackInfo: stream metadata for live items,
        // tag reading from the asset file for packaged items, and a remote info task otherwise.
        case 3:
    		final AudioItem audioItem = pendingItem;
    		if (audioItem != null) {
    			// A live stream whose URI failed last time is not fetched again; its dialog shows
    			// the title only.
    			if (audioItem.type.isLive()) {
    				if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						MetadataFetchTask.ResultListener metadataListener = new MetadataFetchTask.ResultListener() {
				    		AudioItem myItem = audioItem;
							@Override
							public void onError(String message, int code) {
								// Remembering the failed URI makes isNewHtml return false for it
								// next time.
								lastBadHtml = myItem.uri;
							}

							@Override
							public void onResult(StreamStatus trackInfo) {
								showTrackInfo(myItem, trackInfo);
							}
						};
						MetadataFetchTask localTask = new MetadataFetchTask(metadataListener);
						currentTask = localTask;
						localTask.execute(new String[] {audioItem.uri});
    				} else {
    					showTrackInfo(audioItem, StreamStatus.empty());
    				}
				} else {
					pendingItem = audioItem;
					TrackInfoListener localTrackInfoListener = new TrackInfoListener() {
						AudioItem myItem = audioItem;

						public void onTrackInfo(TrackInfo paramAnonymousTrackInfo) {
							new Audio358365TrackInfoLoadedListener(Audio358365.this, myItem).onTrackInfo(paramAnonymousTrackInfo);
						}
					};
					// For packaged items the playlist folder, when set, is prefixed to the URI:
					// folder "music" and uri "a.mp3" open "music/a.mp3" from the assets.
					if (audioItem.isAsset()) {
						AssetInfoTask localAssetInfoTask = new AssetInfoTask(localTrackInfoListener);
						currentTask = localAssetInfoTask;
						try {
                            String url = audioItem.uri;
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix)) {
                                url = prefix + "/" + url;
                            }
                            localAssetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
                        } catch (IOException localIOException) {
							// If the asset cannot be opened the fetch is abandoned and the dialog
							// shows the item's own title.
							localIOException.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									AudioItem myItem = audioItem;
									public void run() {
										showTrackInfo(myItem, null);
									}
								});
							}
						}
					} else {
						RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localTrackInfoListener);
						currentTask = localRemoteInfoTask;
						localRemoteInfoTask.execute(new String[] {audioItem.uri});
					}
				}
    		}
    		else {
    			// Without a pending item (for example after a state restore without one) only a
    			// toast is shown.
    			if (handler != null) {
    				handler.post(new Runnable() {
    					
						public void run() {
    						showToast(getString(R.string.error_no_selected_item));
						}
    				});
    			}
        	}
        	break;
        }
    }


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the correct shuffle mode menu item
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu = shuffleMenu != null ? shuffleMenu.getSubMenu() : null;
		if (shuffleSubMenu != null) {
			int id;
			// Checks the radio entries from the stored modes, so the menu matches the indicators
			// even when the playlist has not loaded.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				id = R.id.shuffle_mode_off;
			} else {
				id = R.id.shuffle_mode_on;
			}
			MenuItem item = shuffleSubMenu.findItem(id);
			if (item != null) {
				item.setChecked(true);
			}
		}

		// Check the correct repeat mode menu item
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu = repeatMenu != null ? repeatMenu.getSubMenu() : null;
		if (repeatSubMenu != null) {
			int id = R.id.repeat_mode_off;
			// Any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				id = R.id.repeat_mode_all;
				break;
			case ONE_TRACK:
				id = R.id.repeat_mode_single;
				break;
			default:
				break;
			}
			MenuItem item = repeatSubMenu.findItem(id);
			if (item != null) {
				item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 are the ones handleStoragePermission requests with; the granted case
		// uses the stored track position.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
		// expansion, a SAVED status reloads the file with the 24-hour age.
		if (playlistExpandable) {
			AdManager.refresh();
	        PlaylistStatus status = Audio358365_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the instance is going away for a configuration change; onPause clears the
		// mark again.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	   
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is running, so onCreate can tell it should
        // restart the progress dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// value from the last showTrackInfo stays in the field and is not written.
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
	
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service once; serviceBindPending stays raised until onStop so a second
		// onStart in the same cycle does not bind again.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in every onStop.
		bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
       // Each receiver is created and registered only when the previous one was dropped in onStop,
       // keeping one registration per start.
       if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
        		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}
		}
       if (setRingtoneReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
           filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           setRingtoneReceiver = new SetRingtoneReceiver();
           if (setRingtoneReceiver != null) {
           		localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
           }
       }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		// Brings the seek bar up to date with whatever the service is doing now.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio358365_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
		// The order is teardown of background work, then unbinding, then unregistering the
		// receivers, so no broadcast reaches a half-stopped screen.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind still pending, and both flags are reset so the next onStart
		// binds afresh.
		if (serviceBound || serviceBindPending) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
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
		// Blinking starts again from onServiceConnected when the service is bound in onStart.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// The cached views are dropped so the next start looks them up again and refreshes the
		// title.
		titleView = null;
		seekBar = null;
		// The refresh spinner is collapsed and startProgress reset, so no spinner reappears after
		// the stop.
		hideRefreshSpinner();
	}
	

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358365_activity_title);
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
		// Asks the shared checker whether a parent is reachable, passing this activity and the
		// fixed "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch colour: the controls background is left as it is and only the theme
        // colours are reapplied.
        if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
        }
		applyToolbarTheme(themeColor);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	   /**
	    * Registered in onStart for the set-sound service's RINGTONE_SET and ERROR broadcasts and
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

	    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        }
	    }

	    /**
	     * Applies playlist manager results: a loaded or expanded list replaces the local one,
	     * takes the stored modes and is merged into the service before the view is redrawn.
	     * NOT_LOADED falls back to expanding from resources, and an expansion error only hides the
	     * spinner.
	     */
	    public class PlaylistManagerReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if ("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Evaluated before the playlist field is replaced, so it compares the
                    // service's list with the old local list; it holds when the service has no
                    // list or already held this one.
                    boolean dataChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
					RepeatMode repeatMode = getRepeatMode();
					ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio358365_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        // The merge runs before refreshList so that a pending auto-play there sees
                        // the service's updated playlist.
                        mergeServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        // A freshly loaded list is written back through the manager so the saved
                        // file matches what is displayed.
                        savePlaylist();
                        // When the service held the old copy, it is pointed at the new object,
                        // replacing the instance the merge may have handed over.
                        if (dataChanged) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                        updateSeekBar();
						if (audioService != null && isPlayingThisPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
                    }
	            } else if ("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            	// A missing or too-old saved file is replaced by expanding from the resource
	            	// arrays.
	            	expandPlaylist();
	            } else if ("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same flow as the loaded case but without saving, because the expansion was
                    // started with SAVE_AFTER_EXPANDING; the spinner is hidden either way.
                    boolean dataChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
					RepeatMode repeatMode = getRepeatMode();
					ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio358365_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        mergeServicePlaylist(playlist);
						refreshList();
						updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (dataChanged) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    hideRefreshSpinner();
	            } else if ("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	            } else if ("com.mivorio.dev731714.app806925.Audio358365.PlaylistManager.broadcast.ERROR".equals(action)) {
	            	String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
	            	if (status != null) {
                        // The status extra must name a PlaylistStatus constant, or valueOf throws.
                        PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                        switch (errorStatus) {
	                    case ERROR_EXPANDING:
	                    	hideRefreshSpinner();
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
	    }

	    /**
	     * Mirrors service broadcasts onto the controls, but only while the service holds this
	     * activity's playlist; all broadcasts are dropped otherwise.
	     */
	    public class AudioServiceReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	    		// The check applies to every action, including errors and now-playing text from
	    		// the service.
	    		if (!isPlayingThisPlaylist()) {
	    			return;
	    		}
	            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
	            	String stateName = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
	            	intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Stopped resets the bar and time, shows the play button, stops blinking and
                    // clears the title unless it shows the no_track text.
                    case Stopped:
                		if (seekBar == null) {
                			seekBar = (SeekBar) findViewById(R.id.seekbar);
                		}
                		if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
                		setCurrentTimeText("0:00");
                		updatePlayPauseButtons(false);
                		if (blinker != null && currentTimeView != null) {
                			blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);	
                		}
               			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
               			}
                    	break;

					// Paused starts blinking the elapsed time and shows the play button.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null ) {
							blinker.start();
						}
						break;

					case Playing:
						// Playing restarts the one-second progress loop through updateSeekBar and
						// ends any blinking.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the new title and the pause button at once and resets the
					// elapsed time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                    	break;
                	default:
                		break;
                    }
					// Rows are redrawn after every state change so each row shows the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                } else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                	// Position updates arrive in the same units the seek bar uses, so they go to
                	// it directly.
                	if (seekBar != null) {
                		int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                		seekBar.setProgress(position);
                		setCurrentTimeText(TimeFormatter.format(position));
                	}
                	
                } else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	// An empty text shows the no_track placeholder; a non-empty text arriving
	            	// while stopped is blanked unless the title is already that placeholder.
	            	String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
	                if (nowPlayingText == null
	                		|| nowPlayingText.length() == 0) {
	                	nowPlayingText = getString(R.string.no_track);
	                }
	                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
	                   	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                		nowPlayingText = "";
	                   	}
	                }
	           		setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
	                // An error message replaces the title; a broadcast without one changes
	                // nothing.
	                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
	                if (errorMessage != null) {
	                	setTrackTitle(errorMessage);
	                }
	            }
	        }
	    }
}
