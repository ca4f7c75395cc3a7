/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, a seek bar,
 * shuffle and repeat toggles, and a per-row context menu for track info, sharing, setting a
 * ringtone, notification or alarm sound, and cache actions. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it.
 * Commands go to the service as intents, and its broadcasts come back to update the controls. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio358310_PlaylistManager, whose broadcasts swap in the new list and hand it to the
 * service through syncServicePlaylist. Shuffle and repeat modes live in shared preferences and win
 * over the playlist's own fields, and the track-info dialog state is kept in the saved instance
 * state.
 */
package com.mivorio.dev731714.app806925;

import android.Manifest;
import android.app.Activity;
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

import com.mivorio.dev731714.app806925.AudioService.PlaybackState;
import com.mivorio.dev731714.app806925.CacheItem.CacheState;
import com.mivorio.dev731714.app806925.Playlist.AdvanceReason;
import com.mivorio.dev731714.app806925.Playlist.PlaylistSource;
import com.mivorio.dev731714.app806925.Playlist.RepeatMode;
import com.mivorio.dev731714.app806925.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for row clicks and long-press menus from PlaylistAdapter and for clicks
 * on the control buttons, all of which are dispatched by id or group id.
 */
public class Audio358310 extends MivorioActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	/**
	 * Static state shared by every instance; parentChecker is the object isParentReachable asks.
	 */
	private static boolean enabled;
	private static ParentChecker parentChecker;

	static
	{
		enabled = true;
		parentChecker = new ParentChecker();
	}

	/**
	 * Lowercases the type name and appends "_event", so the result is "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Passed to StringResolver.resolve to build the fallback share text when a track gives no
	 * now-playing text.
	 */
	int stationIndex = -1;
	/**
	 * The context-menu group id and playlist row of a sound request that is waiting on a
	 * permission dialog or the system settings screen; -1 in both means nothing is pending. They
	 * are cleared on cancel, on denial and after the request runs.
	 */
	private int pendingRequestCode = -1, pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Group ids of context-menu entries. The item id of each entry carries the playlist row
	 * instead. The three sound ids also serve as permission request codes, which is why
	 * onRequestPermissionsResult switches on the same values.
	 */
	private static final int MENU_ID_CONTEXT_SET_RINGTONE = 1;
	private static final int MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_CONTEXT_SET_ALARM_SOUND = 3;
	private static final int MENU_ID_CONTEXT_SHARE = 4;
	private static final int MENU_ID_CONTEXT_TRACK_INFO = 6;

	/**
	 * Group ids for playback and cache actions, all handled in onContextItemSelected.
	 */
	private static final int MENU_ID_CONTEXT_CACHE_DOWNLOAD = 11;
	private static final int MENU_ID_CONTEXT_CACHE_DOWNLOAD_ONLY = 12;
	private static final int MENU_ID_CONTEXT_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_CONTEXT_CACHE_PLAY = 14;
	private static final int MENU_ID_CONTEXT_CACHE_PLAY_SEQUENTIAL = 15;
	private static final int MENU_ID_CONTEXT_PLAYBACK_PAUSE = 16;
	private static final int MENU_ID_CONTEXT_PLAYBACK_STOP = 17;
	private static final int MENU_ID_CONTEXT_PLAYBACK_RESET = 18;
	private static final int MENU_ID_CONTEXT_CACHE_DELETE = 19;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Both tints start equal; applyThemeColors replaces them from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff, toolbarColor;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both to avoid binding twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Feature switches for the context menu: they decide which entries onCreateContextMenu adds
	 * and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheServiceConnection; onStop also clears it after unbinding.
	 */
	private boolean cacheBound;
	private CacheConnection cacheConnection;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;

	private ImageButton playButton, pauseButton;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	/**
	 * Visibility phase of the current-time label, flipped on every tick of blinkTimer.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; background fetch
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * True while the track-info dialog is open. It is saved across recreation and, on restore,
	 * forces a fresh playlist load with no age limit.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. showTrackInfo or the tag listener fills them,
	 * onPrepareDialog copies them into views, and onSaveInstanceState keeps them, so the dialog
	 * can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Fetch callbacks compare it with the item they captured
	 * and drop their result once it has changed or been cleared.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Checked by isNewHtml: a live item whose uri equals this value skips the network fetch and
	 * shows an empty status.
	 */
	volatile String lastBadHtml;
	/**
	 * Asks for row 0 to start once the service and playlist are both ready; onCreate resets it to
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track list comes from Audio358310_PlaylistManager instead of being built
	 * directly; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set while the activity is being kept across a configuration change and cleared in onPause.
	 */
	private boolean retainedInstance;
	private int displayRotation = -1;
	/**
	 * Row requested through the "AutoPlayTrack" intent extra, or -1. refreshAdapter or the service
	 * connection consumes it, whichever finds both service and playlist first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to the title view, recorded even when the view is missing, so it can be
	 * saved and compared with the no_track string.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * progressStartPending records a refresh spinner that was asked for before the menu item
	 * existed, so onCreateOptionsMenu can start it later; refreshNeeded keeps the refresh item in
	 * the menu.
	 */
	private boolean progressStartPending, refreshNeeded;
	/**
	 * Null until onCreateOptionsMenu finds it, and null again when the menu drops the refresh
	 * entry.
	 */
	private MenuItem refreshItem;

	/**
	 * Examples: title "Intro", album "Live", genre "Rock" gives "Intro (Live, Rock)". A remote
	 * item adds " " and its uri. Without a title only the uri is used. Without an item, or with
	 * neither title nor uri, the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				if (hasArtist || hasAlbum || hasGenre)
				{
					nowPlaying = title + " (";

					if (hasArtist)
					{
						nowPlaying += artist;

						if (hasAlbum)
						{
							nowPlaying += ", " + album;
						}

						if (hasGenre)
						{
							nowPlaying += ", " + genre;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += album;

						if (hasGenre)
						{
							nowPlaying += ", " + genre;
						}
					}
					else if (hasGenre)
					{
						nowPlaying += genre;
					}

					nowPlaying += ")";
				}

				else
				{
					nowPlaying = title;
				}

				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";

					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string. Empty text stays empty so
		// callers can fall back to the station text instead.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Records the request first so the dialog callbacks and onRequestPermissionsResult can finish
	 * it. With storage permission missing, the system request is made with the menu id as request
	 * code, after a rationale dialog if the system says one is due. With permission granted, the
	 * sound is set at once.
	 */
	private void requestStoragePermissionFor(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The OK button requests with pendingRequestCode, read when pressed, not with the
			// argument captured here.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio358310.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel, or any other button, clears the pending request so a later
							// permission or settings result does nothing.
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}

		else
		{
			int type;

			// Maps the menu id to the RingtoneManager type. An unknown code sets nothing but still
			// clears the pending values below.
			switch (requestCode)
			{
				case MENU_ID_CONTEXT_SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					setSoundFromItem(itemIndex, type);
					break;
				case MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setSoundFromItem(itemIndex, type);
					break;
				case MENU_ID_CONTEXT_SET_ALARM_SOUND:
					type = RingtoneManager.TYPE_ALARM;
					setSoundFromItem(itemIndex, type);
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver expands the list from
	 * resources on the second. onCreate passes 0 while restoring track info and one day otherwise,
	 * and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent customIntent = new Intent("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.action.LOAD", null, this, Audio358310_PlaylistManager.class);
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358310_playlist.json");
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(customIntent);
	}

	/**
	 * Called from fetch callbacks, which may run off the UI thread, so dialog work is posted to
	 * the handler. The task and pending item are cleared first, so any later callback for the same
	 * fetch sees getChanged() as true and drops its result.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo)
	{
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					String shoutcastText;

					// A null status, or the shared empty status compared by reference, shows only
					// the item title and no stream section.
					if (trackInfo == null || trackInfo == StreamStatus.empty())
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					else
					{
						String nl = System.getProperty("line.separator");
						// Example: item title "Radio" with song title "Song A" gives "Radio", two
						// line separators, then "Song A"; an empty song title leaves just "Radio".
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
						// A non-zero online field picks the online wording, then one line each for
						// current/unique listeners, peak, maximum and bitrate.
						shoutcastText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastText += nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcastText += nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcastText += nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					trackInfoShoutcast = shoutcastText;
					// Stream status carries no artist, album or year, so those sections are
					// blanked and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button with the active tint; SEQUENTIAL, or any other mode, also
	 * resets the icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The mode is set on the activity's list and on the service's list separately. The service's
	 * list is reshuffled only when its order differs from the activity's list or the activity has
	 * none, so one shared list is not shuffled twice. The mode is then stored under PLAYLIST_MODE
	 * with commit, so getShuffleMode sees it at once. Menu paths pass a null message and show no
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		Playlist p = playlist;

		if (p != null)
		{
			p.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				p.shuffle();
			}
		}

		p = audioService != null ? audioService.getPlaylist() : null;

		if (p != null)
		{
			p.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null ? !p.hasSameOrder(playlist) : true)
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
	 * tint, and ALL_TRACKS the plain icon; its last color filter is the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImage != null)
		{
			switch (repeatMode)
			{
				default:
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service, the activity's list, the indicator and the stored REPEAT_MODE
	 * preference, in that order; each step is skipped when its target is missing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the button code. Back or a
	 * touch outside goes to the cancel listener, which is why callers pass both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);

		builder.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the pause button only when playing and the service's playlist is this screen's list,
	 * so playback started elsewhere still shows play here. Exactly one of the two buttons is
	 * visible afterwards. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean toPlayingMode)
	{
		toPlayingMode = toPlayingMode && isPlaylistCurrent();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(toPlayingMode ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(toPlayingMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Null is never new. With lastBadHtml null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The cache service turns the stored name into a full path. Returns false when the service is
	 * not bound or the name is null or empty.
	 */
	private boolean cachedFileExists(String filePath)
	{
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, and onActivityResult goes on to the storage permission step with
	 * the stored values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color. In that case the active tint comes from the primary text color of
	 * the toolbar theme, if that attribute resolves, and otherwise keeps its previous value. A
	 * swatch equal to -1 as an ARGB int (opaque white) is handled the same way. The inactive tint
	 * is the theme's secondary text color derived from the active one, or equal to it when the
	 * theme does not resolve.
	 */
	private void applyThemeColors(int colorFromSwatch)
	{
		int t;

		if (colorFromSwatch == -1)
		{
			t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (t != 0)
			{
				colorFromSwatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, t));
				activeColor = colorFromSwatch;
			}
		}
		else
		{
			activeColor = colorFromSwatch;
		}

		inactiveColor = activeColor;
		t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (t != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, t), activeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(activeColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; their update methods recolor them for the
		// current mode.
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		time = (TextView)findViewById(R.id.time_total);
		if (time != null)
			time.setTextColor(activeColor);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and a
	 * voice-capable device for ringtones. Each failure shows a long toast and stops. On success
	 * the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setSoundFromItem(int index, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem selectedItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLive())
					{
						// getSoundTypeName throws for any type other than the three
						// RingtoneManager constants callers pass.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}

				else
				{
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Polls the service once a second. It reposts itself only while the service is playing, so the
	 * loop ends on its own at pause or stop. A position of -1 means none and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					}
					else
					{
						seekBar.setProgress(position);
						String time = "0:00";
						setCurrentTimeText(time);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity's cursor, then needs the adapter row and a connected service. The service
	 * gets this playlist and a play intent with the row index. trackTitleView is dropped so the
	 * next updateSeekControls sets the title from the service. When not yet bound, the play intent
	 * is also used to bind, and the connection callback refreshes the controls.
	 */
	private void playTrack(int index)
	{
		Playlist localplaylist = playlist;

		if (localplaylist != null)
		{
			localplaylist.setCurrentIndex(index);
		}

		// Relies on recyclerView having been created in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem previousItem = (AudioItem)(adapter != null ? adapter.getItem(index) : null);
		AudioService service = audioService;

		if (previousItem != null && service != null)
		{
			service.setPlaylist(localplaylist);
			service.startIndex = 0;
			service.setAutoStart(false);

			Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
			playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}

			else
			{
				updateSeekControls();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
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
	 * statusText is recorded even when the view is missing, so saved state and the receivers still
	 * know the current title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the write-settings request is handled here. If writing is now allowed and both pending
	 * values are set, the storage permission step follows; otherwise the pending request is
	 * dropped. super is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestStoragePermissionFor(pendingRequestCode, pendingItemIndex);
				}
			}

			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		int id;

		if (v == null)
		{
			return;
		}

		else
		{
			id = v.getId();
		}

		if (id == R.id.play)
		{
			// Play hands this playlist to the service and starts at the list's current row, or 0
			// without a list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		}

		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		else if (id == R.id.prev)
		{
			// isPlaylistCurrent implies audioService is non-null. When the service plays this list
			// it moves the track; otherwise only the activity's cursor moves and the list is
			// redrawn to show the new row.
			if (isPlaylistCurrent())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}

			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}

		else if (id == R.id.next)
		{
			if (isPlaylistCurrent())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}

			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}

		else if (id == R.id.indicator_shuffle)
		{
			// The button toggles between the two modes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

		}

		else if (id == R.id.indicator_repeat)
		{
			// Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			RepeatMode mode = getRepeatMode();

			switch (mode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist row set in
	 * onCreateContextMenu. An item id of -1 or an unknown group goes to super. Every known group
	 * ends in true, whether it acted or fell through to break.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int flag = 0;

		switch (item.getGroupId())
		{
			// Stop, reset and pause apply only when the activity's list is the service's list and
			// the row is valid.
			case MENU_ID_CONTEXT_PLAYBACK_STOP:
			{
				AudioService service = audioService;

				if (service != null)
				{
					Playlist p = playlist;

					if (p != null && p.isSameAs(service.getPlaylist()) && p.isValidIndex(position))
					{
						service.startIndex = 0;
						service.setAutoStart(false);
						Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// On the service's own list, reset seeks playback to 0 and also clears the cached
			// progress; otherwise only the cached progress is cleared. The flag records whether
			// anything changed, and only then is the list redrawn.
			case MENU_ID_CONTEXT_PLAYBACK_RESET:
			{
				AudioService service = audioService;
				Playlist p = playlist;

				if (service != null && p != null)
				{
					if (p.isSameAs(service.getPlaylist()) && p.isValidIndex(position))
					{
						service.startIndex = 0;
						service.setAutoStart(false);
						service.seekTo(0);
						AudioCacheService cacheService = audioCacheService;

						if (cacheService != null)
						{
							cacheService.setProgress2(p.getUri(position), 0);
						}

						flag = 1;
					}

					else
					{
						AudioCacheService cacheService = audioCacheService;

						if (cacheService != null)
						{
							cacheService.setProgress2(p.getUri(position), 0);
							flag = 1;
						}
					}

					if (flag > 0)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case MENU_ID_CONTEXT_PLAYBACK_PAUSE:
			{
				AudioService service = audioService;

				if (service != null)
				{
					Playlist p = playlist;

					if (p != null && p.isSameAs(service.getPlaylist()) && p.isValidIndex(position))
					{
						service.startIndex = 0;
						service.setAutoStart(false);
						Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Each sound entry checks its feature switch, then write-settings permission (granted
			// automatically before Android M), then storage permission.
			case MENU_ID_CONTEXT_SET_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionFor(MENU_ID_CONTEXT_SET_RINGTONE, position);
						return true;
					}

					else
					{
						requestWriteSettingsPermission(MENU_ID_CONTEXT_SET_RINGTONE, position);
						return true;
					}
				}
				break;
			}
			case MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionFor(MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND, position);
						return true;
					}

					else
					{
						requestWriteSettingsPermission(MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND, position);
						return true;
					}
				}
				break;
			}
			case MENU_ID_CONTEXT_SET_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionFor(MENU_ID_CONTEXT_SET_ALARM_SOUND, position);
						return true;
					}

					else
					{
						requestWriteSettingsPermission(MENU_ID_CONTEXT_SET_ALARM_SOUND, position);
						return true;
					}
				}
				break;
			}
			// Share text is built from the row's item; empty text falls back to the station text.
			// A missing item or playlist shows a toast instead.
			case MENU_ID_CONTEXT_SHARE:
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;
					AudioItem audioItem;
					String textToSend;

					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							textToSend = buildNowPlayingText(audioItem);
						}

						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							break;
						}
					}

					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}

					if (textToSend.length() == 0)
					{
						textToSend = getString(R.string.listening_to, StringResolver.resolve(this, stationIndex));
					}

					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);

					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			// Only stores the item and shows the progress dialog. The fetch itself starts in
			// onPrepareDialog for that dialog id, so this order must stay.
			case MENU_ID_CONTEXT_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Builds a PendingIntent that plays this row through AudioService, carrying the
			// playlist id, the manager prefix, the title if any, and a nested PendingIntent that
			// reloads the saved playlist file. The download is started with it, so playback can
			// follow the download.
			case MENU_ID_CONTEXT_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, so the
						// system does not match it to an earlier one and reuse that one's extras.
						int requestCode = IdGenerator.next();
						final Playlist p = playlist;
						final String tlist = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
						if (p != null) playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", p.id);
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358310_PlaylistManager.getActionPrefix());
						if (tlist != null && !"".equals(tlist)) playIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", tlist);

						// The play intent also carries a PendingIntent that reloads the saved
						// playlist file, alongside the playlist id and manager prefix, so the playlist
						// can be reloaded when the download finishes.
						Intent loadIntent = Audio358310_PlaylistManager.buildLoadIntent(this, "Audio358310_playlist.json");
						playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pending != null)
						{
							AudioCacheService service = audioCacheService;

							if (service != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// request goes as a DOWNLOAD intent with AUTOPLAY true.
								service.download(audioItem.uri, false, true, pending);
							}

							else
							{
								Intent customIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								customIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
								customIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
								customIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", pending);
								startService(customIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
				break;
			}

			// Same checks as the download above, but the intent fallback sets AUTOPLAY false and
			// no play intent is built.
			case MENU_ID_CONTEXT_CACHE_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						AudioCacheService service = audioCacheService;

						if (service != null)
						{
							service.downloadItem(audioItem.uri);
							return true;
						}

						Intent customIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						customIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
						customIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
						startService(customIntent);
						return true;
					}
				}
				break;
			}

			// Both play entries start the row through playTrack.
			case MENU_ID_CONTEXT_CACHE_PLAY:
			case MENU_ID_CONTEXT_CACHE_PLAY_SEQUENTIAL:
			{
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Cancelling needs the bound cache service; there is no intent fallback.
			case MENU_ID_CONTEXT_CACHE_CANCEL_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioCacheService service = audioCacheService;

					if (service != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							service.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				break;
			}

			// Delete uses the bound service when present, otherwise a DELETE intent.
			case MENU_ID_CONTEXT_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						AudioCacheService service = audioCacheService;

						if (service != null)
						{
							service.deleteItem(audioItem.uri);
							return true;
						}

						Intent customIntent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						customIntent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", audioItem.uri);
						startService(customIntent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio358310_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes 1 only when the restored state holds a pending track-info item; it is used only
		// to pick the load age below.
		int abstractThreadedSyncAdapter_mAutoInitialize;

		// Restores the dialog fields, the status text and the refresh flags saved by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			abstractThreadedSyncAdapter_mAutoInitialize = pendingItem != null ? 1 : 0;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			abstractThreadedSyncAdapter_mAutoInitialize = 0;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is not already loading, an expandable list is loaded from the saved
		// file, and a fixed list is built at once from the resource arrays and attached. While a
		// load is in progress, the receiver will deliver the list.
		if (!Audio358310_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio358310_track_types, R.array.Audio358310_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. Age 0 is used when a track-info
				// dialog or fetch is being restored.
				long maxAgeMillis = (showingTrackInfo || abstractThreadedSyncAdapter_mAutoInitialize != 0) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio358310/playlist_806925_731714_358310";
				expander = expander.withResources(this, R.array.Audio358310_track_files, R.array.Audio358310_track_titles, R.array.Audio358310_track_descriptions,
					R.array.Audio358310_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}

		}

		else
		{
			// On a fresh start the expandable flag is computed here; after recreation it comes
			// from the saved state.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio358310_track_types, R.array.Audio358310_track_files);
			}

			// An expansion already running starts the refresh spinner, deferred until the menu
			// exists if needed.
			if (Audio358310_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Tints from the theme alone; onToolbarSwatchReady tints again once a swatch color is
		// known.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children. OK or cancel clears showingTrackInfo, so
			// the dialog is not restored after recreation.
			case DIALOG_ID_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;
			}
			case DIALOG_ID_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running fetch and clears its item, so a
				// late result is ignored by getChanged.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
	 * item is kept only while refreshNeeded is true, and a spinner start deferred by
	 * updateRefreshItem is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
			{
				updateRefreshItem();
			}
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
		LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerLayout);
	}

	/**
	 * Stops a running fetch and drops the service and item references before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Only items that set isHandled return true without asking super. The shuffle entries apply
	 * the mode but leave isHandled false, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId())
		{
			// Refresh saves the scroll position first, then rebuilds the playlist from resources
			// through the manager.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				isHandled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					isHandled = true;
				}
				break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				isHandled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				isHandled = true;
				break;
			}

			// Prefers the service's now-playing text unless it is the no_track string, and appends
			// the uri for a remote item. Without a service track it uses the activity's current
			// item. If nothing is found, the station text is sent.
			case R.id.share:
			{
				String textToSend = "";
				String trackTitle = "";

				if (audioService != null && audioService.hasTrack())
				{
					trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						textToSend = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (textToSend.length() > 0)
						{
							textToSend += " ";
						}

						textToSend += currentItem.uri;
					}
				}

				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					textToSend = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (textToSend.length() == 0)
				{
					textToSend = getString(R.string.listening_to, StringResolver.resolve(this, stationIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
				startActivity(sendIntent);
				isHandled = true;
				break;
			}
		}

		if (!isHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Fills each section of the info dialog and hides its heading, rule and text when the
			// value is null or empty. An empty title shows track_has_no_title instead.
			case DIALOG_ID_TRACK_INFO:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

						if (textView != null)
						{
							textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}

						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}

						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}

						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);

							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// The scroll is posted rather than applied at once, so it
									// happens after the newly set description is in place.
									scrollView.post(new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}

						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);

							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
				}
			}

			break;
			// Preparing the progress dialog starts the fetch, including when the dialog is
			// recreated with a restored pending item. Live items use MetadataFetchTask unless
			// their uri matches lastBadHtml, in which case an empty status is shown. Other items
			// read tags from an asset or a remote uri.
			case DIALOG_ID_GETTING_TRACK_INFO:
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNewHtml(item.uri))
					{
						MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener()
						{
							final AudioItem finalItem = item;

							public boolean getChanged()
							{
								return pendingItem != finalItem;
							}

							// A failed fetch goes on to onResult with StreamStatus.empty().
							public void onError(String message, int code)
							{
							}

							public void onResult(StreamStatus info)
							{
								if (getChanged())
								{
									return;
								}

								showTrackInfo(finalItem, info);
							}

						};

						MetadataFetchTask task = new MetadataFetchTask(callback);
						currentTask = task;
						String uri = item.uri;
						task.execute(uri);
					}
					else
					{
						StreamStatus info = StreamStatus.empty();
						showTrackInfo(item, info);
					}
				}
				else
				{
					TrackInfoListener callback = new TrackInfoListener()
					{
						final AudioItem finalItem = item;

						public boolean getChanged()
						{
							return pendingItem != finalItem;
						}

						public void onInfoFetchFailed()
						{
							currentTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									}

								});
							}
						}

						// Unreadable tags fail the fetch. Read tags show their artist, album and
						// year with the title and description.
						public void onTrackInfo(TrackInfo result)
						{
							if (result == null)
							{
								onInfoFetchFailed();
								return;
							}

							if (getChanged())
								return;

							new Audio358310TrackInfoLoadedListener(Audio358310.this, finalItem).onTrackInfo(result);
						}

					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try
						{
							AssetFileDescriptor afd;
							String assetFilename = item.uri;
							String assetNameKey = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and uri "a.mp3" open asset "tracks/a.mp3";
							// with no folder, "a.mp3" is opened as is.
							assetNameKey = (assetNameKey == null || "".equals(assetNameKey)) ? assetFilename : (assetNameKey + '/' + assetFilename);
							afd = getAssets().openFd(assetNameKey);
							task.execute(afd);
						}

						catch (IOException ioe)
						{
							ioe.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									final AudioItem finalItem = item;

									public void run()
									{
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									}

								});
							}
						}

					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						String uri = item.uri;
						task.execute(uri);
					}
				}
			}

			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}

					});
				}

			}

			break;
		}
		}

	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem smm = menu.findItem(R.id.shuffle_mode);

		if (smm != null)
		{
			SubMenu mm = smm.getSubMenu();

			if (mm != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = mm.findItem(id);
				if (mi != null) mi.setChecked(true);
			}
		}

		MenuItem rmm = menu.findItem(R.id.repeat_mode);

		if (rmm != null)
		{
			SubMenu mm = rmm.getSubMenu();

			if (mm != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem mi = mm.findItem(id);
				if (mi != null) mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant in the first result slot sets the sound for the stored row. Other request codes go
	 * to super. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int type;

		switch (requestCode)
		{
			case MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					type = RingtoneManager.TYPE_NOTIFICATION;
					setSoundFromItem(pendingItemIndex, type);
				}
				break;
			case MENU_ID_CONTEXT_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					type = RingtoneManager.TYPE_ALARM;
					setSoundFromItem(pendingItemIndex, type);
				}
				break;
			case MENU_ID_CONTEXT_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					type = RingtoneManager.TYPE_RINGTONE;
					setSoundFromItem(pendingItemIndex, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable lists refresh here: an EXPANDED status is expanded again and a SAVED one is
	 * reloaded with a one-day limit. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio358310_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long oneDay = 1000 * 60 * 60 * 24;
				loadPlaylist(oneDay);
			}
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

	/**
	 * Marks the instance as retained across the configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Key names must match the ones onCreate reads. The scroll offset is taken from the live view
	 * only while the info dialog is showing; otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		AudioItem item = pendingItem;
		if (item != null) outState.putParcelable("GettingTrackInfo", item);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is bound once per start unless a binding is already in progress. The cache
	 * service is always bound, matching the unconditional unbind in onStop. Each receiver is
	 * registered only when its field is null, and onStop unregisters and clears all three.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Runs before the connection may have arrived; with no service the seek bar is disabled
		// until onServiceConnected calls this again.
		updateSeekControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task,
	 * unbinds both services, stops the blink with the time label left visible, unregisters
	 * receivers, drops cached views and collapses the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio358310_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * -1 means no toolbar color: the controls' background is left alone, but the tints are still
	 * reapplied with the swatch color.
	 */
	@Override
	protected void onToolbarSwatchReady(int someColor, int colorFromSwatch)
	{
		if (someColor != -1)
		{
			toolbarColor = someColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorFromSwatch);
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
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared checker with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio358310_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. The scroll row is
	 * restored from "listIndex", which savePlaybackState writes.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358310));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
		if (sp != null)
		{
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		if (playlist != null)
		{
			AudioService service = audioService;
			if (service != null)
			{
				// An explicit AutoPlayTrack wins over autoPlayPending and is consumed even when it
				// does not play. It plays only when the service is stopped, or is paused on a
				// different list.
				if (autoPlayTrack >= 0)
				{
					boolean sameList = playlist.isSameAs(service.getPlaylist());
					if (service.isStopped() || (service.isPaused() && !sameList)) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					// autoPlayPending plays row 0 under the same conditions. Both requests are
					// cleared only when a service is connected, so without one they remain for
					// onServiceConnected.
					boolean sameList = playlist.isSameAs(service.getPlaylist());
					if (service.isStopped() || (service.isPaused() && !sameList)) playTrack(0);
				}
				else return;
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Each entry gets the row as its item id, which onContextItemSelected reads back. The ringtone
	 * entry also needs a voice-capable device. Rows outside the playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}

			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isVoiceCapable())
			{
				menu.add(MENU_ID_CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(MENU_ID_CONTEXT_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(MENU_ID_CONTEXT_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_ID_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistCurrent())
				return;

			if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action))
			{
				String stringState = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a missing or unknown name makes valueOf
				// throw.
				PlaybackState state = PlaybackState.valueOf(stringState);

				switch (state)
				{
					// Playing and Preparing show the pause button and stop the blink. Paused shows
					// play and starts blinking. Stopped resets the bar and time and clears the
					// title unless it already reads no_track. The list is redrawn after every
					// state change.
					case Playing:
						updateSeekControls();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track string. When the service is stopped and the
				// title is not no_track, any new text is blanked; for example a stopped service
				// sending "Song" leaves the title empty.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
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
	 * Handles the manager's answers to the load, expand and save requests made by this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{

				AudioService service = audioService;
				// Computed before the playlist field is replaced: true when the service has no
				// list or holds the old list of this screen.
				boolean wasPlaying = (service != null)
					&& ((service.getPlaylist() == null) || (service.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio358310_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					// The stored modes overwrite whatever the loaded list carried, so the user's
					// choice survives a reload.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved again right away; the expanded branch below relies on
					// the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekControls();

					if (audioService != null && isPlaylistCurrent())
					{
						if (audioService.getState() == PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}

				}

				return;
			}

			// No saved list could be used, so it is rebuilt from resources.
			if ("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{

				AudioService service = audioService;
				boolean wasPlaying = (service != null)
					&& ((service.getPlaylist() == null) || (service.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio358310_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				// Expansion finished, so the refresh spinner stops even when the manager has no
				// list.
				hideRefreshItem();
				return;
			}

			if ("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.broadcast.ERROR".equals(action))
			{

				final String statusString = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// Only an expansion error stops the spinner; loading and saving errors are
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected when the lists match.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The comparison below uses the playlist field, which callers have already set to the new
		// list. If the service holds a different list that is not the same as the new one, it
		// keeps it and nothing is handed over. Otherwise the service's current track is located in
		// the new list by its stored index if that row still holds the playing item, else by item,
		// else by uri. Example: the service plays uri "b" and the new list has "b" at row 3, so
		// row 3 becomes current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist localPlaylist = audioService.getPlaylist();
			if (localPlaylist != null)
			{
				Playlist.checkState();
				if (!localPlaylist.isEqualTo(playlist))
				{
					if (!localPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = localPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The list is passed through the manager's static current playlist before the SAVE intent, so
	 * the service writes this exact list.
	 */
	private void savePlaylist()
	{
		Intent customIntent = new Intent("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.action.SAVE", null, this, Audio358310_PlaylistManager.class);
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358310_playlist.json");
		Audio358310_PlaylistManager.setCurrentPlaylist(playlist);
		startService(customIntent);
	}

	/**
	 * The expander only sets key, source and modes; the track data comes from the resource ids in
	 * the intent. SAVE_AFTER_EXPANDING makes the manager store the result, and the refresh spinner
	 * runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent customIntent = new Intent("com.mivorio.dev731714.app806925.Audio358310.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358310_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio358310/playlist_806925_731714_358310";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio358310_PlaylistManager.setCurrentPlaylist(expander.build());

		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358310_track_files);
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358310_track_titles);
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358310_track_descriptions);
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358310_track_types);
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358310_playlist.json");
		customIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(customIntent);

		updateRefreshItem();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
	 * playback state and current index, which may be -1. These go to the per-activity preferences,
	 * separate from the mode preferences in getPrefs.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);

			if (sp != null)
			{
				SharedPreferences.Editor spe = sp.edit();

				if (spe != null)
				{
					spe.putInt("listIndex", index);

					if (playlist != null)
					{
						spe.putString("playerState", playlist.playbackState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}

					spe.commit();
				}

			}

		}

	}

	/**
	 * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins and defaults to OFF; a stored name that is not a constant makes valueOf
	 * throw. The playlist, the service and OFF are consulted only when the preferences come back
	 * null.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}

			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}

			else
			{
				repeatMode = RepeatMode.OFF;
			}

		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}

			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}

		}

		return shuffleMode;
	}

	/**
	 * True only with a connected service whose list is the same as this screen's list. Most
	 * controls use this test to decide between driving the service and changing local state.
	 */
	private boolean isPlaylistCurrent()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * With no telephony manager the device is assumed voice-capable. PHONE_TYPE_NONE marks devices
	 * with no phone radio.
	 */
	private boolean isVoiceCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean isCapable = true;

		if (telephonyManager != null)
		{
			isCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return isCapable;
	}

	/**
	 * Reconciles cache records with files on disk and with playback, working through the outer
	 * activity given in the activity field, which must be set before execute. It returns whether
	 * any record changed, and only then does onPostExecute redraw the list. Cancellation is
	 * checked before each row.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio358310 activity;

		@Override
		final protected Object doInBackground(Object[] params)
		{
			boolean needUpdate = false;
			Playlist localPlaylist = activity.playlist;

			if (localPlaylist != null && activity.audioCacheService != null)
			{
				boolean isFileAccessAllowed = NetworkUtils.isCacheEnabled();
				boolean isAutoQueueAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean currentlyMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, every row is compared with an empty
					// item, so none counts as current.
					AudioItem currentItem = currentlyMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A flagged record is cleared when the file is gone or
								// NetworkUtils.isCacheEnabled() is false. An unflagged DOWNLOADED record
								// is flagged if its file exists, and otherwise reset to NONE.
								if (cacheItem.pinned)
								{
									if (!(isFileAccessAllowed && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										needUpdate = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if (isFileAccessAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}

									else
									{
										activity.audioCacheService.setItemState(uri, CacheState.NONE);
									}

									needUpdate = true;
								}

								CacheState state = cacheItem.state;

								// Queued rows are downloaded when downloads are allowed and the
								// item is cacheable and not live. PLAYING or STREAMING records for
								// any row other than the current one are marked STOPPED.
								if (isAutoQueueAllowed && state == CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
									{
										activity.audioCacheService.downloadItem(item.uri);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									if (currentlyMatches == false || isCurrentItem == false)
									{
										activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}

							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (currentlyMatches && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									CacheState state;

									if (activity.audioService.isStreaming())
									{
										state = CacheState.STREAMING;
									}
									else
									{
										state = CacheState.PLAYING;
									}

									activity.audioCacheService.setItemState(uri, state);
									needUpdate = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: a flagged record stays flagged
					// while its file exists, and an unflagged DOWNLOADED record is flagged or
					// reset to NONE.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.pinned)
								{
									if (isFileAccessAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}

								else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
									{
										continue;
									}

									if (isFileAccessAllowed && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheState.NONE);
									}
								}

								needUpdate = true;
							}
						}
					}
				}
			}

			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(needUpdate);
		}

		@Override
		final protected void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(Object result)
		{
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			boolean needUpdate = ((Boolean)result).booleanValue();
			if (!isCancelled() && needUpdate)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Looks up the seek bar each time, since onStop drops it. It is enabled only when the service
	 * plays this list. Max and time labels come from the service's duration, with -1 shown as
	 * "0:00", and the progress loop starts if playing. User drags seek the service and update the
	 * time label.
	 */
	private void updateSeekControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistCurrent())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String time = "";
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}

					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					time = "";

					if (duration != -1)
					{
						time = TimeFormatter.format(duration);
					}

					else
					{
						time = "0:00";
					}

					setTotalTimeText(time);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}

				}

				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistCurrent())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}

						}

					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			}

			else
			{
				seekBar.setEnabled(false);
			}

		}

	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu starts it.
	 */
	private void updateRefreshItem()
	{
		boolean waiting = true;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			waiting = false;
		}

		progressStartPending = waiting;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressStartPending = false;
	}

	/**
	 * The binder is a ServiceBinder whose serviceRef gives the service object. An empty service
	 * list receives this screen's list. A list that is the same is adopted from the service, so
	 * both share one instance and the adapter shows it. Any pending auto-play then runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName fromClass, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekControls();

			if (audioService.getState() == PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist localPlaylist = audioService.getPlaylist();
				if (localPlaylist == null || localPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(localPlaylist))
				{
					playlist = localPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(localPlaylist);
				}

				if (autoPlayTrack >= 0)
				{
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

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName fromClass, IBinder binder)
		{
			// On connect the cache service switches to the shared data file and then prefetches
			// this screen's own file.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.prefetch("Audio358310_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheConnection = null;
		}

	};

	// Toggles the current time label on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}

	});

}
