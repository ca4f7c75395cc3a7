/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls, a seek bar, a
 * track-info dialog and context-menu actions, and drives a separate AudioService player by
 * starting it with action intents. onStart binds the player and an AudioCacheService and registers
 * local receivers; onStop saves, unbinds and unregisters them, so the service fields are only
 * usable between those two calls. When the player connects, the activity and the player agree on
 * one Playlist instance and any pending autoplay is used up. A playlist manager service loads,
 * expands and saves the playlist from a JSON file and reports back through
 * PlaylistManagerReceiver, which swaps in the new list and resyncs the player. Setting a ringtone,
 * notification or alarm sound goes through the system write-settings screen, then the storage
 * permission, then a ringtone service.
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
 * The activity is its own click listener for every control button and the row and context-menu
 * listener for PlaylistAdapter, so all user input arrives at onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio358354 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sDefaultFlag = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	/**
	 * Set by onToolbarSwatchReady to a real swatch color and used as the background of the
	 * music_controls layout.
	 */
	private int toolbarColor;
	String trackInfoAlbum;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The row whose info is being fetched: set before showDialog(3), saved as the
	 * "GettingTrackInfo" parcelable, and cleared when the fetch succeeds, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; the info-task
	 * callbacks use it to remove dialog 3 from that thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Row index waiting on a permission step, paired with pendingType; -1 means nothing is
	 * pending.
	 */
	private int pendingIndex = -1;
	/**
	 * Set before bindService is called so a second onStart or playTrack does not bind again before
	 * onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView blinkView;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView totalTimeView;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on first creation; -1 means none. Whichever
	 * of onServiceConnected or refreshPlaylistView runs first with both a playlist and a service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Asks for playback from index 0 once both the service and playlist exist; autoPlayTrack wins
	 * when both are set, and consuming either clears this flag.
	 */
	private boolean resumePending;
	/**
	 * Keeps audioService and serviceBound in step with the binding and merges the activity and
	 * player playlists as soon as the player is reachable.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder binder) {
			// The binder is expected to be a ServiceBinder; its serviceRef yields the service
			// instance, which is cast straight to AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Init seek bar
			setupSeekBar();

			// Make sure we can see the current status
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused player is shown by making the current-time text blink.
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Update the playlist. See if the service had a playlist
			// active but is now paused or stopped.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A player with no tracks is given the activity's list without starting playback;
				// if it already holds the same playlist, the activity adopts the player's instance
				// so the current index and state shown match what is playing; a different playlist
				// in the player is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					// Update the player from the activity playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(serviceList)) {
					// Update the playlist from the player
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Autoplay is consumed only after the playlists are merged, so playTrack hands the
				// player the right list; both pending requests are cleared here so
				// refreshPlaylistView cannot replay them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}

			// Indicators reflect the saved preferences, which setShuffleMode and setRepeatMode
			// also push into the player.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Polls the player once a second and reposts itself on the seek bar only while the player
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 means none is
	 * known: the bar gets -1 and the label shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	/**
	 * True when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is found. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false. Saved as
	 * "NeedRefreshAction".
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Color for the main controls and time labels; applyThemeColors replaces this starting value
	 * with a theme or swatch color.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Color for the shuffle and repeat icons when they are off; derived from accentColor in
	 * applyThemeColors.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * True while the track-info dialog (id 2) is meant to be open; its buttons and cancel clear
	 * it, and it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the playlist must come from the playlist manager service (load or expand) rather
	 * than being built directly from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text placed in the track title, kept so it can be saved as "StatusText" and shown again
	 * after recreation.
	 */
	private String statusText;
	private Playlist playlist;
	private CacheConnection cacheStatus;
	/**
	 * On connect it switches the cache service to "audio_cache.dat" and then prefetches this
	 * activity's own cache file, in that order; on disconnect it only resets the cache flags.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.prefetch("Audio358354_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceName) {
			cacheBound = false;
			cacheStatus = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Background cache reconciliation; onStop cancels it with interruption and drops the
	 * reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Passed to StringResolver.resolve to build the share text used when no track title can be
	 * built.
	 */
	int defaultTint = -1;
	/**
	 * Kind of sound waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
	 * doubles as the runtime-permission request code, which is how onRequestPermissionsResult maps
	 * a result back to the RingtoneManager type.
	 */
	private int pendingType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a quick run of mode toggles replaces the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Together with the next flags, these decide which context-menu and options-menu entries are
	 * added; ringtone also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Each tick shows or hides the current-time label according to blinkVisible and then flips it.
	 * Started when the player is paused; every stop is followed by forcing the label visible,
	 * since a stop may land on the hidden phase.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (blinkView != null) {
				blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility the next blink tick applies; it alternates on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); null until the dialog has
	 * been created once.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, read from the dialog in onSaveInstanceState and reapplied
	 * after the dialog is rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The info fetch now running; cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared on each result path.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL of the last live stream whose info came back empty; isNewHtml skips another metadata
	 * fetch for that same URL. Written from a posted runnable and saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the share and "listening to" text: the title with any artist, album and year in
	 * parentheses, then the URI for remote items. With title "Intro", artist "Band", no album and
	 * year "Y", the result is the listening_to string wrapping "Intro (Band, Y)"; with only an
	 * album "LP" it wraps "Intro (LP)".
	 */
	private String buildTrackTitle(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items also carry their URI so the shared text points at the stream, as in
				// "Intro (Band) " followed by the URI.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}

		// An empty result lets callers substitute their own fallback text rather than sharing an
		// empty "listening to".
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Second step of setting a sound, after write-settings is allowed. Stores type and index first
	 * because the rationale dialog and the permission result arrive later; when storage is already
	 * granted it starts the job at once and clears the pending values.
	 */
	private void requestRingtonePermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;

		int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkResult != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request happens only after the
			// user confirms; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio358354.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the menu group to the RingtoneManager type; any other type starts nothing but
			// still clears the pending values.
			switch (type) {
				case 1:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager service to load this activity's playlist file. The max age goes
	 * through unchanged; callers pass one day (86400000 ms) or 0.
	 */
	private void loadPlaylist(final long maxAgeMsecs) {
		Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.LOAD", null, this, Audio358354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358354_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		startService(intent);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise whether
	 * the file exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs off the main thread to bring cache entries for the playlist in line with the files on
	 * disk and the player's state, returning a Boolean that says whether anything changed;
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio358354 activity;

		@Override
		protected final Object doInBackground(Object... params) {

			// Needs both a playlist and a bound cache service; otherwise the task reports no
			// change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// A cached file counts as present only while the cache can be used. Otherwise, every
				// tracked pinned entry has its flag cleared and every tracked downloaded entry falls
				// back to NONE.
				boolean onWifi = NetworkUtils.isCacheEnabled();
				// Gates starting queued downloads, separately from the availability check above.
				boolean autoCache = NetworkUtils.isDownloadAllowed();
				boolean changed = false;

				// With a player, entries can also be marked as playing, streaming or paused;
				// without one, only pinned and downloaded entries are checked.
				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Only when the player holds this same playlist does its current item count;
					// activePlaylist guards every state change made for the current item below.
					AudioItem item = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();

					for (int i = 0; i < n; ++i) {
						// Checked on each entry so the cancel in onStop ends the loop early; the
						// changed flag gathered so far is still returned.
						if (isCancelled()) {
							break;
						}
						AudioItem entry = activity.playlist.getItem(i);
						if (entry == null) {
							continue;
						}

						String url = entry.uri;
						boolean isItem = entry.isSameAs(item);

						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A pinned entry keeps its flag only while its file is present and the
							// cache is enabled; otherwise the flag is cleared.
							if (cacheItem.pinned) {
								boolean exists = onWifi && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = onWifi && activity.isCachedFileAvailable(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// The state used here is taken from the cacheItem fetched at the top
							// of this entry.
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded only when downloads are allowed and
							// the item is cacheable and not a live stream.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {
								if (entry.isCacheable() && !entry.type.isLive()) {
									activity.audioCacheService.downloadItem(entry.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (activePlaylist && isItem) {
									// Do nothing
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item takes STREAMING or PLAYING from the player, or PAUSED;
						// a stopped player leaves its state as it was.
						if (activePlaylist && isItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no player, a pinned entry whose file is present and any entry in
					// another state skip the change flag through continue.
					int n = activity.playlist.size();

					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem entry = activity.playlist.getItem(i);
						if (entry == null) {
							continue;
						}

						String url = entry.uri;
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned) {
								boolean exists = onWifi && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = onWifi && activity.isCachedFileAvailable(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
				// Boxed so onPostExecute can unbox it; both return paths produce a non-null
				// Boolean.
				return new Boolean(changed);
			} else if (activity.playlist != null) {
				AudioCacheService svc = activity.audioCacheService;
			}

			return new Boolean(false);
		}

		/**
		 * The adapter is redrawn only when the task was not cancelled, something changed and the
		 * list view exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();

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

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final Intent intent;
			final int id = view.getId();

			// Play hands the activity's list to the player and starts at the playlist's current
			// index, or 0 without a playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction());
					intent.setClass(this, audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the player holds this playlist, prev and next go to the player; otherwise
				// only the local cursor moves and the rows are redrawn, so nothing starts playing.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction());
					intent.setClass(this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes; the saved preference, not the playlist,
				// decides which one is current.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position is ignored, so no playback is started for it.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Info only stores the item and opens progress dialog 3; onPrepareDialog for that id
		// starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isLive();
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 first need the write-settings permission, then storage; a disabled entry
		// breaks out of the switch and is still reported as handled.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			// Shares the built track text, or the fallback text when it is empty; a missing item
			// or playlist shows an error toast and starts nothing.
			case 4:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String shareText = buildTrackTitle(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StringResolver.resolve(this, defaultTint));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
						return true;
					}
				}
				break;
			// Download then play: a service PendingIntent carrying the PLAY command, row, playlist
			// id, manager prefix, optional title and a nested load PendingIntent is given to the
			// cache download. Fresh request codes from IdGenerator keep each PendingIntent
			// distinct instead of replacing an earlier one.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = item.title;
						Intent play = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", position);
						play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
						if (list != null) {
							play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", list.id);
						}
						play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358354_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							play.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", title);
						}
						Intent loadIntent = Audio358354_PlaylistManager.createLoadIntent(this, "Audio358354_playlist.json");
						play.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the call is made directly; otherwise the
						// same request is sent as a DOWNLOAD start intent with autoplay and the
						// play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, service);
						} else {
							Intent download = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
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
			// Download only, with no autoplay; the same bound or start-intent split applies.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(item.uri);
							return true;
						}
						Intent download = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
						download.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
						startService(download);
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the case breaks and still
			// reports handled.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the playlist the player
			// holds; each first turns off auto-start.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			// Restart seeks the player to 0 when the row is the current track, and resets the
			// stored progress for that URI when the cache is bound; for other rows only the stored
			// progress is reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached copy directly when bound, otherwise through a DELETE start
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
							return true;
						}
						Intent delete = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", item.uri);
						startService(delete);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio358354_activity_title);

		// The controls are inflated from a ViewStub; NO_ID keeps the inflated root's own id, which
		// onToolbarSwatchReady looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		// A saved pendingItem means an info fetch was running, so track info counts as pending and
		// the playlist is loaded without forcing a reload.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Only on fresh creation, so recreating the activity does not replay the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		resumePending = false;

		// While the manager is not busy, an expandable playlist is loaded through the service and
		// a fixed one is built here from the resource arrays and shown at once; while it is busy,
		// this waits for its broadcast and shows the spinner if it is expanding.
		if (!Audio358354_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio358354_track_types, R.array.Audio358354_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// cached playlists older than one day are reloaded, unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// The key, modes and owner class name identify the playlist, so isSameAs can match
				// it with the player's copy later.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio358354/playlist_806925_731714_358354";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio358354_track_files,
						R.array.Audio358354_track_titles, R.array.Audio358354_track_descriptions,
						R.array.Audio358354_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio358354_track_types, R.array.Audio358354_track_files);
			}
			if (Audio358354_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	private void setTrackTitle(String title) {
		// Recorded in statusText so the title survives recreation; the view is looked up again
		// after onStop clears it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached, as decided by the shared checker for
		// "material".
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1) {
					if (pendingIndex != -1) {
						requestRingtonePermission(pendingType, pendingIndex);
					}
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait cancels the fetch and removes the managed dialog, so
						// a later showDialog(3) builds a new one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							Audio358354.this.removeDialog(3);
						}
					}
				});

				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass overload that takes the inflater and menu, passing false as its
		// flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358354_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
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
		Playlist.ShuffleMode mode = null;
		Playlist.RepeatMode repeat = null;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			case R.id.repeat_mode_single:
				// Repeat entries act only when a playlist exists; otherwise the superclass gets
				// the item.
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction());
					stop.setClass(this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
			// The scroll position is saved before expanding so refreshPlaylistView can scroll back
			// to it.
			case R.id.refresh:
				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Prefers the player's now-playing text unless it is the no_track text, adding the URI
			// for a remote item; without a loaded track it uses the playlist's current item; an
			// empty result falls back to the default text.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String taskTitle = audioService.getNowPlayingText();
					if (taskTitle != null && taskTitle.length() > 0 && !taskTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, taskTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item1.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildTrackTitle(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StringResolver.resolve(Audio358354.this, defaultTint));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(i);
				handled = true;
				break;
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String text = trackInfoTitle;
						if (text != null && text.length() > 0) {
							// don't need strings IDs here, as this is from the metadata sent from the server
							tv.setText(text);
						} else {
							tv.setText(R.string.track_has_no_title);
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String text = trackInfoArtist;
					if (text != null && text.length() > 0) {
						// don't need strings IDs here, as this is from the metadata sent from the server
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(text);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(text);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(text);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(text);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text != null && text.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(text);
							tv.setVisibility(View.VISIBLE);

							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								final ScrollView scrollView = sv;
								// Posted so the scroll runs after the description is laid out;
								// scrolling before layout would have no height to scroll into.
								sv.post(new Runnable() {
									@Override
									public void run() {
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
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Starts the info fetch for pendingItem: stream metadata for live items, tag
				// reading from the asset file descriptor for assets, and a remote tag read for
				// other URIs. With no item the dialog is removed again.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Stream results go to showTrackInfo; an error clears the task and pending
					// item and removes the progress dialog through the handler.
					MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
						@Override
						public void onResult(final StreamStatus info) {
							// Return this item that was used to obtain the info on
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String message, int code) {
							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio358354.this.removeDialog(3);
									}
								});
							}
						}
					};
					// Tags of files add their artist, album and year to the item itself.
					TrackInfoListener tagListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							new Audio358354TrackInfoLoadedListener(Audio358354.this, item).onTrackInfo(info);
						}
					};

					if (item.type.isLive()) {
						String url = item.uri;
						// A live URL that last returned empty info is not fetched again; the
						// dialog is shown at once with the empty status.
						if (isNewHtml(url)) {
							pendingItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
							currentTask = metadataTask;
							metadataTask.execute(new String[]{url});
						} else {
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						pendingItem = item;
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tagListener);
							currentTask = assetTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when it is set: folder
								// "audio" and uri "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio358354.this.removeDialog(3);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
							currentTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio358354.this.removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Called with the item and stream status once a fetch ends. The work is posted to the handler
	 * because the result may arrive off the main thread; it removes the progress dialog, fills the
	 * trackInfo fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem a, final StreamStatus b) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio358354.this.removeDialog(3);
					String infoText = "";
					String title = "";
					// The empty status is matched by identity with StreamStatus.empty(), as is a
					// null status; both leave the stats text empty.
					if (b == null || b == StreamStatus.empty()) {
						trackInfoTitle = title = a.title;
					} else {
						title = a.title;
						String newline = System.getProperty("line.separator");
						if (b.getSongTitle().length() > 0) {
							// The song title goes two line separators below the item title, so the
							// dialog shows them as separate paragraphs.
							trackInfoTitle = title = title + newline + newline + b.getSongTitle();
						} else {
							trackInfoTitle = title;
						}
						infoText = getString(b.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, b.currentListeners, b.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, b.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, b.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, b.bitrate);
					}
					trackInfoShoutcast = infoText;

					// Artist, album and year are cleared, so the dialog hides those sections for
					// stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = a.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					String url = a.uri;
					// Remembers a live URL that produced no info, so isNewHtml skips the network
					// fetch for it next time.
					if (a.type.isLive() && (b == null || b == StreamStatus.empty()) && isNewHtml(url)) {
						lastBadHtml = url;
					}
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem subitem = submenu.findItem(id);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio358354_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save scroll position of description text view
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start without a guard, matching the unconditional unbind in onStop.
		bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so a start never registers one twice.
		if (audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		setupSeekBar();
	}

	private void savePlaylist() {
		// The playlist is handed to the manager through the static setLoadedPlaylist before the
		// SAVE command, because the intent carries only the file name.
		Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.SAVE", null, this, Audio358354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358354_playlist.json");
		Audio358354_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio358354_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// onServiceConnected starts it again after the next bind if the player is still paused.
		if (blinkController != null) {
			blinkController.stop();
		}
		if (blinkView != null) {
			blinkView.setVisibility(View.VISIBLE);
		}

		// With titleView null, setupSeekBar rereads the now-playing text from the player on the
		// next start.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor_en, int toolbarTitleColor) {
		if (toolbarColor_en != -1) {
			toolbarColor = toolbarColor_en;

			LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (contentLayout != null) {
				contentLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}

	/**
	 * Moves the playlist cursor, then starts the player at that index only when the adapter has an
	 * item for it and the service exists. Clearing titleView makes setupSeekBar reload the title
	 * from the player.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction());
			intent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
			intent.setClass(this, audioService.getClass());
			startService(intent);

			titleView = null;
			// If the binding was lost, the play intent is reused to bind; onServiceConnected then
			// sets up the seek bar.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	private boolean isNewHtml(String html) {
		// True for any non-null URL other than the last one that returned empty stream info.
		return html != null && !html.equals(lastBadHtml);
	}

	private void updatePlayPauseButtons(boolean autoStartNext) {
		// Shows pause instead of play only when the given flag is set and the player holds this
		// playlist; every other case shows play.
		final boolean isNextTrack = autoStartNext && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!isNextTrack) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!isNextTrack) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTimeText(String time) {
		// The current-time label is the same view the blink timer toggles, so it is looked up
		// lazily and shared.
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(time);
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void updateRefreshMenu() {
		// Expands the refresh item's action view as a spinner when the item exists; otherwise it
		// records the request in progressPending for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Reads "PLAYLIST_MODE" from the shared activity preferences, defaulting to SEQUENTIAL;
		// the playlist, the player and SEQUENTIAL are used only when no preferences object is
		// returned.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void setupSeekBar() {
		// Enabled only while the player holds this playlist. With a track loaded it sets the range
		// from the duration, the position and time labels, the title when none is cached, and
		// starts the one-second poll if playing; without one the progress is 0.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the player holds this playlist;
				// updates made by code leave the player alone.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
				if (seekBar != null) {
					seekBar.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void expandPlaylist() {
		// Seeds the manager with an empty playlist carrying the key, modes and owner, passes the
		// resource array ids and file name with save-after-expanding, starts the expand and shows
		// the spinner until PLAYLIST_EXPANDED or an expand error.
		Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358354_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio358354.this);
		builder.key = "Audio358354/playlist_806925_731714_358354";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio358354_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358354_track_files);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358354_track_titles);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358354_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358354_track_types);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358354_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	private String getRingtoneTypeName(int type) {
		// Label for the RingtoneManager type in error toasts; any other type throws
		// IllegalArgumentException.
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the player's playlist isSameAs the activity's.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			return (playlist.isSameAs(servicePlaylist));
		} else {
			return false;
		}
	}

	private void startSetRingtone(final int index, final int type) {
		// Checks in order that external storage is mounted, the playlist and item exist, the item
		// is not a live stream, and a ringtone is wanted only on a device with telephony; then
		// starts SetRingtoneService with the item, playlist folder and type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the player, the playlist and the icon, then commits it synchronously
		// under "REPEAT_MODE" so getRepeatMode reads it back at once.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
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

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup order as getShuffleMode, using "REPEAT_MODE" with OFF as the default.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private void applyThemeColors(int textColor) {
		// -1 takes the primary text color of the toolbar theme as the accent; any other value is
		// used as given. The tint is then the theme's secondary text color derived from the
		// accent, and only the shuffle and repeat icons use it.
		int themeRes;

		if (textColor == -1) {
			themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		tintColor = accentColor;

		themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holds the modes, while the list position and track state go to
		// getPreferences for this activity.
		return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
	}

	private void requestWriteSettingsPermission(final int type, final int index) {
		// Stores type and index first, then on confirmation opens the system write-settings screen
		// for this package with request code 50, which onActivityResult handles; declining or
		// cancelling drops the request.
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:" + "com.mivorio.dev731714.app806925"));
								startActivityForResult(i, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	private boolean hasTelephony() {
		// Reports telephony unless the TelephonyManager reports PHONE_TYPE_NONE; when no manager
		// is returned it assumes telephony.
		int phoneType = TelephonyManager.PHONE_TYPE_NONE;
		TelephonyManager tm = (TelephonyManager) (getSystemService(TELEPHONY_SERVICE));
		boolean hasTelephony = true;
		if (tm != null) {
			phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		adb.create().show();
	}

	/**
	 * Hands a freshly loaded playlist to the player while keeping playback in place. A player on a
	 * different playlist keeps it; for the same playlist the player's current item is found in the
	 * new list by item and then by URI, and the player's state is copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist loaded = audioService.getPlaylist();
			if (loaded != null) {
				Playlist.checkState();
				if (!loaded.isEqualTo(playlist)) {
					// We're either playing the playlist that just expanded or
					// another playlist. If we're playing the playlist that
					// just expanded, we need to try to maintain the playing state.
					// If we're playing another playlist, just keep that playlist
					// until the user specifies otherwise.
					if (!loaded.isSameAs(newPlaylist)) {
						return;
					}
					// If the old list's current entry no longer matches the player's item, it is
					// searched for: an item found at row 4 of the new list makes 4 current; if it
					// is not found, -1 leaves the current index unchanged.
					int currentIndex = loaded.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(loaded.getItem(currentIndex), audioService.getCurrentItem())) {
						// try to find the current item in the new playlist
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								// still not found. try to find it by url
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: false with no service or when the
				// player holds a different list, true when the player's list is null or the same.
				boolean playing = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playing = false;
				}

				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio358354_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved again right away.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After loading, the seek bar and the paused blink are restored for this
					// playlist.
					setupSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playing = false;
				}

				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio358354_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden after an expand whether or not a list came back.
				hideRefreshMenu();
			} else if ("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev731714.app806925.Audio358354.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}
				// The status name comes from the manager; only an expand error changes the screen,
				// by hiding the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
				}
			}
		}
	}

	private void savePlaylistState() {
		// Saves the first fully visible row, with -1 stored as 0, plus the playback state name and
		// current index, committed synchronously.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls
		// to the saved row.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358354);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scroll to last position
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		// A pending autoplay or resume is consumed here whether or not it plays. It plays only
		// when the service is stopped, or is paused on some other playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				resumePending = false;
			} else if (resumePending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				resumePending = false;
			}
		}
	}

	/**
	 * SEQUENTIAL uses the tint color; SHUFFLE keeps the current drawable and uses the accent
	 * color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the repeat icon, with OFF
	 * tinted and ALL_TRACKS ending with the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			int color;
			switch (mode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's list is reshuffled whenever SHUFFLE is chosen; the player's list gets the
		// mode too but is shuffled separately only when it is not the same playlist as the
		// activity's.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Player broadcasts are ignored unless the player holds this playlist, so another screen's
		 * playback never moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);

				switch (status) {
					// Stopped resets the bar and time, shows play, stops blinking and clears the
					// title unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && blinkView != null) {
							blinkController.stop();
							blinkView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows play and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					// Playing rebuilds the seek bar, which also restarts the one-second poll.
					case Playing:
						setupSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && blinkView != null) {
							blinkController.stop();
							blinkView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the new title and pause and resets the position to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && blinkView != null) {
							blinkController.stop();
							blinkView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
				// A player error message replaces the title; with no message the title is left
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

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

}
