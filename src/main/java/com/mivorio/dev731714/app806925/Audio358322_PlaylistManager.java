/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD request reads a playlist file,
 * rejects it when it is older than the requested age, and stores it in the static currentPlaylist.
 * EXPAND builds a larger playlist from the current one plus four string-array resources, and can
 * then go on to save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so static helpers can check
 * progress from any context. CANCEL is handled on the main thread in onStartCommand, which flags
 * the loader and expander the worker is using.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358322_PlaylistManager extends IntentService {
	/**
	 * Holds the value last written by setStatus, which broadcasts use for their EXTRA_STATUS;
	 * other components read the persisted copy through readStatus instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel the
	 * loader and expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by the worker after loading and
	 * before expanding; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	// The last playlist loaded, expanded or set.
	private static Playlist currentPlaylist;

	/**
	 * Obtained in onCreate; every outcome is broadcast through it, so only receivers in this app's
	 * process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a LOAD request whose max age of 0 turns off the staleness check in loadPlaylist, so a
	 * saved playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio358322_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the built playlist, or null after setting status to NOT_FOUND, ERROR_LOADING or
	 * STALE. On cancellation it returns null and leaves status alone, so the caller can report
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long timeLoad = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isFailed() && !this.loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.isFailed()) return null;
				
				// The age of the saved playlist is the time before loading minus the loader's
				// timestamp. With a max age of one day (86400000 ms), a playlist stamped two days
				// earlier gives 172800000, which exceeds it and yields STALE; a timestamp in the
				// future gives a negative age, also STALE.
				long loadTimeInMillisecs = timeLoad - this.loader.timestamp;
				if (maxAgeMillis > 0) {
					if (loadTimeInMillisecs < 0 || loadTimeInMillisecs > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = this.loader.build(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// Inform the service of the loaded playlist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Returns the prefix shared by the action and preference names; the extra keys use a different
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.";
	}
	/**
	 * Static, so it is shared by every instance; EXPAND and SAVE requests work on whatever
	 * playlist this holds when they run.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A null playlist or an empty filename is reported as ERROR_SAVING with an error broadcast,
	 * and nothing is written. Otherwise status goes to SAVING and then to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast when the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return;

		try {
			this.loader.save(this, filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);

		// Broadcast that the playlist was saved.
		Intent saved = new Intent();
		saved.setAction(ACTION_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(saved);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any context without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a write
		// in progress as cancelled; a loader still loading and an expander still working are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {					
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString(STATUS, status.name());
			edit.commit();
		}
	}

	/**
	 * The error carries the current status name so receivers can tell which step failed; the
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(error);
	}

	/**
	 * Runs on the worker thread one intent at a time, in order of arrival, so a SAVE queued after
	 * a LOAD sees the playlist that load stored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day; createLoadIntent always supplies 0
				// instead, which skips the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because a CANCEL can arrive on the main thread while the
				// load runs; the cancelled flag also catches a cancel that came before this intent
				// was handled.
				if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Broadcast that the playlist was loaded.
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(loaded);
					}
				} else {
					// A null playlist here follows NOT_FOUND, STALE or ERROR_LOADING, and the
					// broadcast carries that status.
					Intent loaded = new Intent();
					loaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra(EXTRA_STATUS, status.name());
					loaded.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(loaded);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is kept before expanding so the cancel and error broadcasts below can
				// name the original playlist.
				String playlistId = playlist.id;
				
				// Missing resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not equal to the empty string, so with the save flag set it
				// still reaches savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carries the playback state across so the expanded playlist resumes
							// at the same track. Its position is not carried: nothing in the app
							// reads a playlist's position back.
							this.expander.repeatMode = playlist.repeatMode;
							this.expander.currentIndex = playlist.getCurrentIndex();
							this.expander.shuffleMode = playlist.shuffleMode;
							result = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// A cancel that lands during build wins over any result, so a cancelled expansion
				// never replaces currentPlaylist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Inform the service of the expanded playlist.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						// Broadcast that the playlist was expanded.
						Intent saved = new Intent();
						saved.setAction(ACTION_PLAYLIST_EXPANDED);
						saved.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later SAVE request
						// writes the expanded version.
						currentPlaylist = result;
						saved.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						this.broadcastManager.sendBroadcast(saved);
					}

					if (saveAfterExpanding) {
						// Saving runs on the same worker thread right after the EXPANDED
						// broadcast, moving status on to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {				
				// savePlaylist sets the status again, either to SAVING or, for a null playlist or
				// empty filename, to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - state managed by onStartCommand
				return;
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
	 * effect at once instead of waiting behind the running request. The CANCEL intent is still
	 * passed to super and may later reach onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		return super.onStartCommand(intent, flags, startId);
    }

	
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.action.CANCEL";
	/**
	 * Actions of the local broadcasts sent for each outcome; every one is sent with
	 * CATEGORY_DEFAULT.
	 */
	private final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_ERROR = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager.broadcast.ERROR";

	/**
	 * Preference file and key under which setStatus persists the status name for readStatus.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio358322.PlaylistManager";
	private final static String STATUS = "STATUS";
	
	/**
	 * Intent extra keys, used both on incoming requests and on the outgoing broadcasts.
	 */
	private final static String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audio358322_PlaylistManager() {
		super("Audio358322_PlaylistManager");
	}
}
