/*
 * Activity that lists the tracks of one playlist and drives playback through a bound AudioService,
 * keeping its own Playlist and the service's list in step. The list is either built directly from
 * resource arrays or obtained from Audio358337_PlaylistManager through LOAD, EXPAND and SAVE
 * intents, whose results come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver turns the service's state, position, title and error broadcasts into
 * updates of the seek bar, time labels, title and play/pause buttons, but only while the service
 * is playing this activity's list. Both services are bound and the three receivers registered in
 * onStart, and all of them are released in onStop. Shuffle and repeat modes live in shared
 * preferences and are copied into both playlists. Context-menu actions set ringtones after
 * permission checks, share a track, show track info through dialogs 2 and 3, and route download,
 * delete and progress requests to AudioCacheService.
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

public class Audio358337 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Filled in onServiceConnected from the binder's serviceRef and cleared in onDestroy; most
	 * controls and broadcast handlers do nothing while it is null.
	 */
	private AudioService audioService;
	/**
	 * Filled in cacheConnection.onServiceConnected; when it is null, context-menu cache actions
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	private int toolbarColor;
	/**
	 * Ringtone request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, the
	 * same numbers as the context-menu groups. -1 in both this and pendingTrackIndex means nothing
	 * is pending. They must outlive the permission dialog or the system settings screen, because
	 * onRequestPermissionsResult and onActivityResult finish the request from them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created once by showToast and then reused, so each new message replaces the text of the
	 * toast already on screen.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and the Stopped and
	 * now-playing handlers compare it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

	/**
	 * The list shown by this screen. After onServiceConnected it may be the same object as the
	 * service's list, in which case index changes made here are seen by the service.
	 */
	private Playlist playlist;
	private TrackInfoTask infoLoader;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. Whichever
	 * of onServiceConnected and refreshList sees it first with both a playlist and a service uses
	 * it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id handed to StringResolver when share text would otherwise be empty.
	 */
	int fallbackStationId = -1;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu sees it and expands the spinner then.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. True sends playlist
	 * loading through the playlist manager and makes onStop save the list.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or refreshList that has both a playlist and a service
	 * starts track 0 and clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * True while the track-info dialog is meant to be shown. It is saved across recreation and
	 * makes onCreate pass a maximum age of 0 when loading the playlist.
	 */
	boolean showingTrackInfo;
	private boolean blinkVisible = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu has not been built or the item was removed;
	 * updateRefreshAction and hideRefreshAction only touch it when present.
	 */
	private MenuItem refreshItem;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Item whose info dialog 3 is fetching. It is set before showDialog(3), because
	 * onPrepareDialog reads it to start the fetch, and saved as GettingTrackInfo so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Task currently fetching track info; cancelled from onDestroy and from the progress dialog's
	 * cancel listener.
	 */
	TrackInfoTask loadTask;

	private boolean retainingInstance;
	/**
	 * URI of the last live stream for which no status came back. isNewHtml answers false for this
	 * URI, so dialog 3 shows an empty status at once instead of fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * Texts shown by dialog 2. They are saved in the instance state so the dialog can be filled
	 * again after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Tint of the main controls and text; replaced by applyToolbarTheme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Tint of the shuffle and repeat indicators in their off state; replaced by applyToolbarTheme.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only when the connection arrives. bindRequested covers the gap
	 * between bindService and that callback, so onStart does not bind twice and onStop still
	 * unbinds a pending bind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context-menu entries for ringtone, notification sound, alarm and share,
	 * and are checked again when an entry is chosen.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created while the activity is being constructed, so it is tied to the main thread's looper
	 * and runnables posted from task callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	// Toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current blinkVisible and then flips it, so consecutive ticks
			// alternate between shown and hidden.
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
	 * Builds share text for one item: the title, then the non-empty ones of album, artist and year
	 * in parentheses and comma-separated, then the URI for remote items. Without a title only the
	 * URI is used. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)". The result is wrapped in the listening_to string, or is empty when nothing was
	 * found, and callers replace empty with the fallback station text.
	 */
	private String describeItem(AudioItem audioItem) {
		String details = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum, hasArtist, hasYear;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one detail exists, so a title with no
				// details is returned without an empty "()".
				if (hasAlbum || hasArtist || hasYear) {
					details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
							if (hasYear) {
								details += ", " + year;
							}
						} else if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
				} else {
					details = title;
				}

				// For remote items the URI follows the text after a space; the length check keeps
				// a leading space out if the text were empty.
				if (audioItem.isRemote()) {
					if (details.length() > 0) {
						details += " ";
					}
					details += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					details = audioItem.uri;
				} else {
					details = "";
				}
			}
		}

		// Empty details give an empty string rather than a formatted "listening to" with nothing
		// in it, which lets callers detect the empty case.
		String sharing = details.length() > 0 ? getString(R.string.listening_to, details) : "";

		return sharing;
	}

	/**
	 * Runs the ringtone request given by requestCode (1 ringtone, 2 notification sound, 3 alarm)
	 * once the external-storage write permission is held. Without it, the code and track index are
	 * parked in the pending fields and a system permission request is made, after a confirmation
	 * dialog when the platform says a rationale should be shown. onRequestPermissionsResult then
	 * finishes the job with pendingTrackIndex. Every path that completes or abandons the request
	 * resets both pending fields to -1.
	 */
	private void setWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still equals requestCode here, since
										// it was stored before the dialog opened, so the result
										// arrives under the same 1-3 code.
										ActivityCompat.requestPermissions(Audio358337.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and any other button abandon the request; the cancel
									// listener below does the same for back or an outside tap.
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			// Returning here leaves the pending fields set on purpose, because the permission
			// result callback reads them.
			return;
		}

		// Any other request code falls through without action and only clears the pending fields.
		switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks Audio358337_PlaylistManager to load the saved JSON playlist. The reply arrives in
	 * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist. maxAgeMillis is passed through as is: onCreate gives 0 while track info is
	 * shown or being fetched and one day otherwise (24*60*60*1000 = 86,400,000 ms), and onRestart
	 * gives one day.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.action.LOAD", null,
				this, Audio358337_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358337_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the live-stream metadata listener. The task fields are cleared at once; the rest
	 * runs on the UI thread, closing the progress dialog, filling the track-info fields and
	 * opening dialog 2. Artist, album and year are always blanked here, so those sections are
	 * hidden for live streams.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamStatus result) {
		loadTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);	//	PROGRESS_DIALOG

					String text = "";
					String crlf = System.getProperty("line.separator");

					// StreamStatus.empty() is compared by identity. Only real results fill the
					// listener and bitrate lines; otherwise the shoutcast section stays empty and
					// its views are hidden.
					if (result != null && result != StreamStatus.empty()) {
						// A non-empty song title is put under the item title after a blank line,
						// e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune";
						// otherwise only the item title is shown.
						trackInfoTitle = result.getSongTitle().length() > 0 ? (audioItem.title + crlf + crlf + result.getSongTitle()) : audioItem.title;

						// online is an int flag; any non-zero value counts as online.
						text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						text += crlf + getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						text += crlf + getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						text += crlf + getString(R.string.metadata_max_listeners,
								result.maxListeners);
						text += crlf + getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = text;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Scroll is reset because this is new content, unlike the saved position
					// restored after recreation.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);	//	TRACK_INFO_DIALOG
					// A live stream that produced no status is remembered in lastBadHtml, so the
					// next info request for the same URI skips the fetch.
					if ((result == null || result == StreamStatus.empty()) && audioItem.type.isLive()
							&& isNewHtml(audioItem.uri)) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * SEQUENTIAL restores the shuffle icon in secondaryColor; SHUFFLE keeps the current icon and
	 * tints it primaryColor. The default branch sets icon and tint itself and returns before the
	 * shared tint below.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then updates the
	 * indicator, stores the mode name under PLAYLIST_MODE and shows message if it is not empty.
	 * The service list is only reshuffled when its order differs from the activity's list, so when
	 * both fields point at the same object it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode called right after reads the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
	 * tinted secondaryColor and the two active modes primaryColor by the shared tint at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service receives the mode through setRepeatMode, the
	 * activity list through its field, and the name is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing by back or an outside tap goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when forPlaying is true and the service
	 * is playing this activity's list, play in every other case. The buttons are looked up lazily
	 * in case onCreate ran before the controls existed.
	 */
	private void updatePlayPauseButtons(boolean forPlaying) {
		boolean playingPlaylist = false;
		if (forPlaying && isPlayingPlaylist()) {
			playingPlaylist = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cachedFileExists(String key) {
		// False when the cache service is not bound or the key is empty; only then is the file on
		// disk checked.
		return cacheService != null && key != null && key.length() > 0
				&& new File(cacheService.getFilePath(key)).exists();
	}

	/**
	 * True for any non-null URL other than lastBadHtml; a null URL gives false.
	 */
	private boolean isNewHtml(final String url) {
		boolean result = false;
		final String t = url;

		if (t != null && !t.equals(lastBadHtml)) {
			result = true;
		}

		return result;
	}

	/**
	 * Null and empty text are ignored, so callers can pass optional messages directly.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Parks the request, then after confirmation opens the system screen that lets this package
	 * write system settings, with request code 50. onActivityResult uses that code to resume
	 * through setWithPermission, which may still ask for storage permission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Callers assign the new list to playlist before calling, so isEqualTo here compares
		// the service list against newPlaylist itself. If they differ and the service list is not
		// the same playlist either, the service keeps what it has and nothing is pushed. Otherwise
		// the new list's current index is moved to the service's current item: first by item
		// equality, then by URI. If neither matches, the index is left unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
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
				// The new list takes the service's playback state so row indicators match what the
				// service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset to 0 every time a list is handed to the service, the same as at
			// every other setPlaylist call in this file.
			audioService.startIndex = 0;
		}
	}

	/**
	 * The label is forced visible after stopping, since the last tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop clears the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Both modes are read from preferences, so the indicators show the stored choice even before a
	 * playlist exists.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Registered in onStart for the service's broadcasts. Every broadcast is ignored unless the
	 * service is playing this activity's list, so playback of another list never moves this
	 * screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
				AudioService.PlaybackState newState;

				intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
				newState = AudioService.PlaybackState.valueOf(stateName);
				// Preparing clears progress and shows the service's title; Playing resyncs the
				// seek bar and restarts the updater; Paused starts the blinking time; Stopped
				// resets progress and blanks the title unless it already reads no_track.
				switch (newState) {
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
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position;

					// The position uses the same units as the seek bar maximum, which
					// syncPlaybackUi takes from getDuration.
					position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text;

				// Empty or missing text becomes no_track. Non-empty text that arrives while the
				// service is stopped and the title shows something other than no_track is replaced
				// by an empty title.
				text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a broadcast without a message leaves the
				// title alone.
				String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connection the UI is synced first. If the service already holds a non-empty list that
	 * isSameAs this one, the activity adopts the service's instance so both share one object; if
	 * the service has no list or an empty one, this list is handed over. Autostart is turned off
	 * in both cases, and then a requested auto-play track, or track 0 for a pending refresh, is
	 * started.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;

			audioService = (AudioService)serviceBinder.serviceRef.get();
			Audio358337.this.serviceBound = true;
			syncPlaybackUi();
			// Resumes the blinking time when the activity reconnects to a service that is paused
			// on this list.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceListTemp = audioService.getPlaylist();

				// A service list that exists but is a different playlist is left in place, so
				// playback of another list is not replaced.
				if (serviceListTemp != null && serviceListTemp.size() != 0) {
					if (playlist.isSameAs(serviceListTemp)) {
						playlist = serviceListTemp;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceListTemp);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// autoPlayTrack takes priority over pendingRefresh, and both are cleared once used
				// so a later reconnection does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}

		// bindRequested is left as is, so onStop still unbinds.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Takes the service from the binder, marks it bound and then calls switchTo and prefetch
		// with two data file names, in that order.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;

			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			Audio358337.this.cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.prefetch("Audio358337_cache.dat");
		}

		// infoLoader is dropped together with the cache service.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			infoLoader = null;
		}
	};

	/**
	 * Posted on the seek bar. It updates the bar and the time label, then posts itself again 1000
	 * ms later while the service is playing, so it stops by itself after pause or stop and is
	 * restarted by syncPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition;

				currentPosition = audioService.getPosition();
				// A position of -1 shows "0:00" in the label.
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
	};


	/**
	 * From API 23, writing system settings needs a separate user grant checked by
	 * Settings.System.canWrite; on older levels it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as having a phone. Used to hide and refuse the ringtone action.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean result = false;

		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}

		return result;
	}

	/**
	 * Mode 0 is MODE_PRIVATE. This named file holds the shuffle and repeat modes, separate from
	 * getPreferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", 0);
		return prefs;
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. The playlist, service and SEQUENTIAL
	 * fallbacks are consulted only when no preferences object was returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String modeName;
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String modeName;
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and wires their clicks, restores saved dialog and title state, then
	 * chooses a playlist source. When the manager is idle, an expandable list is loaded through it
	 * and the refresh action is enabled; otherwise the list is built straight from the resource
	 * arrays and shown. When the manager is already busy, only the flags are set and, during an
	 * expansion, the spinner is requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio358337_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id and R.id.music_controls
			// can still be found in onToolbarSwatchReady.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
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

		ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
		if (prevTrackButton != null) {
			prevTrackButton.setOnClickListener(this);
		}
		ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
		if (nextTrackButton != null) {
			nextTrackButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean loadingTrackInfo = false;

		// Keys read here match those written in onSaveInstanceState; a saved pendingItem means a
		// track-info fetch was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				loadingTrackInfo = true;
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent, which means no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create, so a refresh request never survives recreation.
		pendingRefresh = false;

		if (!Audio358337_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio358337_track_types,
					R.array.Audio358337_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Maximum age is 0 when track info is shown or being fetched, otherwise one day in
				// milliseconds.
				loadPlaylist(showingTrackInfo || loadingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio358337/playlist_806925_731714_358337";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio358337_track_files,
						R.array.Audio358337_track_titles,
						R.array.Audio358337_track_descriptions,
						R.array.Audio358337_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// The playlist is built synchronously here, so refreshList can show it at once and
				// no manager broadcast is expected.
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// After recreation the restored flags are kept; on a fresh start they are computed
			// here because the manager is busy with an earlier request.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio358337_track_types,
						R.array.Audio358337_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio358337_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the text color from the toolbar theme, since no
		// palette swatch has arrived yet.
		applyToolbarTheme(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Saves what onCreate restores under the same keys, including the track-info texts, so dialog
	 * 2 can be rebuilt with the same content.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is omitted and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the list scroll position and playback state so refreshList can restore the position
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any running info task and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358337_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event": the lower-cased type plus "_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Codes 1-3 are the ones used by setWithPermission. A grant runs setRingtone for the parked
	 * track index; a denial does nothing. The pending fields are cleared on every path, including
	 * codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the system write-settings screen. If writing is now allowed and a request is
	 * parked, setWithPermission resumes it and may go on to ask for storage permission; otherwise
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The share item is pinned to the toolbar with its icon. The refresh item is kept and
	 * remembered only when needRefresh is set, and a spinner request that came before the menu
	 * existed is replayed through progressPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; SHUFFLE
	 * maps to shuffle_mode_on and any non-SEQUENTIAL value does too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				int itemId;

				itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();

			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the audio service once, guarded by serviceBound and bindRequested, binds the cache
	 * service on every start, and registers each receiver only if it is not already registered.
	 * syncPlaybackUi then runs, usually before the connection arrives, so the seek bar starts
	 * disabled until onServiceConnected syncs again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this,
					AudioService.class);

			bindIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
	 * cache task, unbinds both services and unregisters the receivers. Clearing titleView and
	 * seekBar makes later code look them up again, and syncPlaybackUi only rewrites the title when
	 * titleView is null.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio358337_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested also covers a bind whose connection never arrived, so the connection is
		// always unbound once per bind.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * retainingInstance is reset to false in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones, that the device has a phone;
	 * each failure shows its own toast. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver listens
	 * for. An invalid index leaves item null and ends in the could-not-get-item toast.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
							this.getTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; every
	 * caller in this file passes one of the three.
	 */
	private String getTypeName(int type) {
		int id = 0;

		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index, or 0 without
	 * a list. Prev and next go through the service only while it plays this list; otherwise they
	 * move this list's cursor and redraw. The shuffle indicator toggles, and the repeat indicator
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		int id = view.getId();
		Intent intent;

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// isPlayingPlaylist being true guarantees audioService is not null here.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));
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
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * result false lets the base class see the item too. The shuffle entries always reach the base
	 * class, the repeat entries only when there is no playlist. Refresh saves the list position
	 * before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share: {
				String sharing = "";

				// With no track in the service, the share text describes this list's current item.
				// Otherwise it uses the service's now-playing text, unless that is no_track, plus
				// the URI of a remote current item.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						sharing = describeItem(playlist.getCurrentItem());
					}
				} else {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sharing = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (sharing.length() > 0) {
							sharing += " ";
						}
						sharing += currentItem.uri;
					}
				}
				// An empty text at this point falls back to the station name resolved from
				// fallbackStationId.
				if (sharing.length() == 0) {
					sharing = getString(R.string.listening_to,
							StringResolver.resolve(this, fallbackStationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharing);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. The info entry appears only when the item exists, and the
	 * ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu dest, int index) {
		AudioItem item;

		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		item = playlist.getItem(index);
		if (item != null) {
			dest.setHeaderTitle(item.title);
			dest.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			dest.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && hasPhone()) {
			dest.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			dest.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			dest.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			dest.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 is not one of this menu's track entries and goes to the base class. Groups 1-3
	 * set a sound after the write-settings and storage checks; 4 shares; 11 downloads then plays;
	 * 12 downloads; 13 cancels a download; 19 deletes the cached file; 14 and 15 play; 16 and 17
	 * pause or stop; 18 resets progress; 6 shows track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// When system settings cannot be written, the user is first sent to the system
				// screen; the storage permission check comes after the return in onActivityResult.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (canShare) {
					Intent intent = null;
					AudioItem audioItem;
					String sharing;

					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							sharing = describeItem(audioItem);

							if (sharing.length() == 0) {
								sharing = getString(R.string.listening_to,
										StringResolver.resolve(this, fallbackStationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharing);
						} else {
							Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download the track, then play it when the download completes
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					// Only remote, non-live items can be downloaded; other items make this entry
					// do nothing.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						// A fresh request code per download keeps PendingIntents for different
						// tracks from being merged, because the system treats PendingIntents with
						// equal intents and request codes as one and extras do not count.
						int rc = IdGenerator.next();
						Playlist playlistInner = playlist;
						String caption = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null,
								this, AudioService.class);

						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
						if (playlistInner != null) {
							playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", playlistInner.id);
						}
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358337_PlaylistManager.getActionPrefix());
						if (caption != null && !caption.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", caption);
						}

						Intent loadIntent = Audio358337_PlaylistManager.createLoadIntent(this, "Audio358337_playlist.json");

						// A PendingIntent for loading the saved playlist file travels inside the
						// play intent, with its own fresh request code.
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, rc, playIntent, 0);

						// With the cache service bound the download is requested directly;
						// otherwise the service is started with a DOWNLOAD intent that carries the
						// same autoplay PendingIntent.
						if (pi != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pi);
							} else {
								Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				} break;
			case 14:
			case 15:
				playTrack(trackIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the list
					// the service is playing; other rows are ignored.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// The current track is also rewound in the player; for any other track only the
				// stored progress is reset, and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							// Returns early after redrawing; the result is the same true as the
							// shared return below.
							return true;
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for that dialog reads it to choose and start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves this list's cursor, then hands the list to the service and starts playback at index.
	 * The item is looked up through the adapter, so nothing plays without an adapter, a matching
	 * row or a bound service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;

		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes syncPlaybackUi write the new now-playing text.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When not bound yet, the play intent is also used to bind, and onServiceConnected
				// syncs the UI later.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * For expandable lists, picks up work the manager finished while the activity was stopped: an
	 * EXPANDED status runs a new expansion, and SAVED reloads the file with a one-day age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio358337_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. The list scroll
	 * position saved by savePlaybackState is restored from the activity's own preferences. A
	 * pending auto-play or refresh then starts only if the service is stopped, or paused on
	 * another list, so an active session is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter;

			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio358337);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs;
		int listIndex = 0;

		// Restore the saved scroll position
		prefs = getPreferences(0);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", listIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (pendingRefresh) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// Without an auto-play or refresh request the method ends here and leaves
					// pendingRefresh unchanged.
					return;
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; each section's heading, divider and text are
	 * shown only when its text is non-empty. Dialog 3 starts the fetch for pendingItem: live
	 * streams use MetadataFetchTask unless the URI is lastBadHtml, assets use AssetInfoTask, and
	 * other items use RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:	//	TRACK_INFO_DIALOG
				if (this.showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView;
						String text;

						textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							text = "";
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								text = trackInfoTitle;
							} else {
								// A missing or empty title shows the track_has_no_title text
								// rather than a blank line.
								text = getString(R.string.track_has_no_title);
							}
							textView.setText(text);
						}
						View header = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posting waits until the newly set text is laid out, so the
									// saved offset can be reached.
									scrollView.post(new Runnable() {
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:	//	PROGRESS_DIALOG
				if (pendingItem != null) {
					if (pendingItem.type.isLive()) {
						if (isNewHtml(pendingItem.uri)) {
							final AudioItem audioItem = pendingItem;
							MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
								@Override
								public void onError(String message, int code) {
								}

								@Override
								public void onResult(StreamStatus result) {
									if (audioItem != null) {
										// The URI is checked again when the result arrives,
										// because lastBadHtml may have changed while the task ran.
										if (isNewHtml(audioItem.uri)) {
											showTrackInfo(audioItem, result);
										}
									}
								}
							};

							MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(listener);
							loadTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(pendingItem.uri);
						} else {
							// A known-bad stream goes straight to the info dialog with an empty
							// status, which hides the status section.
							showTrackInfo(pendingItem, StreamStatus.empty());
						}
					} else {
						final AudioItem audioItem = pendingItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								if (audioItem != null) {
									if (isNewHtml(audioItem.uri)) {
										new Audio358337TrackInfoLoadedListener(Audio358337.this, audioItem).onTrackInfo(info);
									}
								}
							}
						};
						if (pendingItem.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(listener);

							loadTask = infoTask;
							try {
								String sourceFileName;
								String folder;
								String toUri;

								toUri = audioItem.uri;
								folder = playlist != null ? playlist.folder : null;
								// A null or empty folder means the URI is the asset path;
								// otherwise they are joined, e.g. folder "audio" and URI "a.mp3"
								// open "audio/a.mp3".
								if (folder == null || "".equals(folder)) {
									sourceFileName = toUri;
								} else {
									sourceFileName = folder + "/" + toUri;
								}

								infoTask.execute(getAssets().openFd(sourceFileName));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (uiHandler != null)
								{
									final AudioItem audioItem2 = audioItem;
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);	//	PROGRESS_DIALOG
											trackInfoTitle = audioItem2.title;
											trackInfoShoutcast = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = audioItem2.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);	//	TRACK_INFO_DIALOG
											isNewHtml(audioItem2.uri);
										}
									});
								}
							}
						} else {
							RemoteInfoTask streamInfoTask;
							streamInfoTask = new RemoteInfoTask(listener);
							loadTask = streamInfoTask;
							streamInfoTask.execute(pendingItem.uri);
						}
					}
				} else {
					// Nothing to fetch, for example when the dialog is shown again without a
					// pending item, so the progress dialog is closed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);	//	PROGRESS_DIALOG
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Dialog 2 inflates a fresh trackInfoView each time it is created; OK and cancel both clear
	 * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:	//	TRACK_INFO_DIALOG
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:	//	PROGRESS_DIALOG
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							// Removing rather than dismissing means the next showDialog(3) creates
							// the dialog again.
							removeDialog(3);	//	PROGRESS_DIALOG
						}
					}
				});

				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so a title set before the layout is
	 * ready survives in the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A swatch of -1 means no color was found and the control bar keeps its background; the text
	 * swatch is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textSwatch);
	}

	/**
	 * A textSwatch of -1 takes the primary text color from the toolbar theme; if no theme
	 * attribute resolves, primaryColor keeps its earlier value. secondaryColor is derived from
	 * primaryColor through the same theme. Play, pause, prev, next and the three text labels get
	 * primaryColor, and both mode indicators secondaryColor.
	 */
	private void applyToolbarTheme(int textSwatch)
	{
		ImageView imageView;

		if (textSwatch == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				textSwatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = textSwatch;
			}
		} else {
			primaryColor = textSwatch;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this list. Its maximum, position, time
	 * labels and title are taken from the service, the progress updater starts while playing, and
	 * a new listener forwards only user drags to seekTo. Without a bound service the bar is
	 * disabled and the buttons are left as they were.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when titleView was cleared by onStop or playTrack,
					// so a title just set from a broadcast is not overwritten.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition;
					String text;

					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						text = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int duration = audioService.getDuration();
					currentPosition = duration;
					// A duration of -1 shows "0:00" as the total time.
					text = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
					setTotalTime(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar arg0) {

					}

					public void onStopTrackingTouch(SeekBar arg0) {

					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION treated as 0, and, when there is a
	 * playlist, its playback state name and current index. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			SharedPreferences prefs;
			int listIndex = 0;

			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when a service is bound and it holds a list that isSameAs this activity's list;
	 * most control decisions in this activity depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * playlist, apply the stored modes, hand it to the service, redraw and update the indicators;
	 * LOADED also saves and resyncs playback. NOT_LOADED falls back to expanding from resources,
	 * and only an expansion error collapses the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restart is decided before playlist is replaced, so it compares the service's
				// list with the list this activity showed until now.
				boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio358337_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateModeIndicators();
					// Saving right after a load stores the list with the modes just applied.
					savePlaylist();

					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean rebind = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Audio358337_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshList();
					updateModeIndicators();

					// No save here, since expandPlaylist asks the manager to save after expanding.
					if (rebind) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Expands the refresh item into its spinner view, or, when the menu is not built yet, sets
	 * progressPending so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshAction() {
		boolean defer;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			defer = false;
		} else {
			defer = true;
		}
		progressPending = defer;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Seeds the manager with a playlist built from the expander settings and stored modes, then
	 * sends the four resource array ids and the file name so the manager can fill and save it. The
	 * spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		final Intent intent;

		intent = new Intent("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio358337_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio358337/playlist_806925_731714_358337";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio358337_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358337_track_files);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358337_track_titles);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358337_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358337_track_types);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358337_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshAction();
	}

	/**
	 * The manager saves whatever it holds as current, so this list is given to it before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		final Intent intent;

		intent = new Intent("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.action.SAVE", null,
				this, Audio358337_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358337_playlist.json");
		Audio358337_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs; doInBackground and onPostExecute read the playlist,
		 * services and list view through it.
		 */
		Audio358337 activity;

		/**
		 * For every item the cache service tracks: a pinned item is unpinned unless file
		 * validation is on and its file exists; a downloaded one is pinned when its file exists
		 * and reset to NONE otherwise. With a bound player, queued items are also downloaded when
		 * allowed, stale playing or streaming states become STOPPED, and the current item gets
		 * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			boolean validateFiles;
			boolean playNextTrack;

			if (currentPlaylist != null && activity.cacheService != null) {
				validateFiles = NetworkUtils.isCacheEnabled();
				playNextTrack = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentTrack;
					AudioItem audioItem;
					String trackAddress;
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;

					int count;

					isCurrentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isCurrentTrack) {
						audioItem = activity.audioService.getCurrentItem();
					} else {
						// matches is only used together with isCurrentTrack being true, so when
						// this list is not the service's the placeholder never decides anything.
						audioItem = AudioItem.empty();
					}
					count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem2 = activity.playlist.getItem(i);

						if (audioItem2 != null) {
							trackAddress = audioItem2.uri;
							boolean matches = audioItem2.isSameAs(audioItem);
							if (activity.cacheService.isTracked(trackAddress)) {
								cacheItem = activity.cacheService.getItem(trackAddress);
								if (cacheItem.pinned) {
									// With validation off every pinned item is unpinned, since the
									// file check is then never true.
									if (!(validateFiles && activity.cachedFileExists(cacheItem.key))) {
										activity.cacheService.setItemFlag(trackAddress, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (validateFiles && activity.cachedFileExists(cacheItem.key)) {
										activity.cacheService.setItemFlag(trackAddress, true);
									} else {
										activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is remote and not live.
								if (playNextTrack && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem2.isRemote() && !audioItem2.type.isLive()) {
										activity.cacheService.downloadItem(audioItem2.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentTrack || !matches) {
										activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's state is set whether or not the cache service
							// tracks it.
							if (isCurrentTrack && matches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String trackAddress;
							CacheItem cacheItem;

							trackAddress = audioItem.uri;
							if (activity.cacheService.isTracked(trackAddress)) {
								cacheItem = activity.cacheService.getItem(trackAddress);
								if (cacheItem.pinned) {
									if (!(validateFiles && activity.cachedFileExists(cacheItem.key))) {
										activity.cacheService.setItemFlag(trackAddress, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (validateFiles && activity.cachedFileExists(cacheItem.key)) {
										activity.cacheService.setItemFlag(trackAddress, true);
									} else {
										activity.cacheService.setItemState(trackAddress, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService2 = activity.cacheService;
			}

			return changed ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list view still exists.
			boolean changed = ((Boolean) obj).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
