/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents that the worker handles one at a time. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read progress from any context. Results go out as local broadcasts carrying the file name,
 * the playlist id or the status name. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read, so a LOAD has to succeed first. CANCEL is acted on in onStartCommand,
 * before it is queued, by flagging the service and cancelling the running loader or expander.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358319_PlaylistManager extends IntentService {
	
	public static final String ACTION_ROOT = "com.mivorio.dev731714.app806925.Audio358319.PlaylistManager";
	
	public static String getActionPrefix() {
		return ACTION_ROOT+".";
	}
	
	/**
	 * Each action and broadcast name is the root plus a dot plus a suffix, e.g. ACTION_ROOT +
	 * ".action.LOAD".
	 */
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";

	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";

	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";


	
	/**
	 * Extras use their own root, which already ends in a dot, so names are built by plain
	 * concatenation.
	 */
	public static final String EXTRA_ROOT = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";

	public static final String EXTRA_FILE = EXTRA_ROOT+"FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_ROOT+"FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT+"TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT+"DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT+"TRACK_TYPES_RES_ID";

	/**
	 * A value of 0 or below turns off the staleness check in loadPlaylist; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_ROOT+"MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT+"PLAYLIST_ID";

	public static final String EXTRA_STATUS = EXTRA_ROOT+"STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Package-visible so other classes can open the same preferences file that setStatus writes.
	 */
	static final String PREFS_NAME = ACTION_ROOT;
	private static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so setStatus has to run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read or
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives any one service instance and is shared by every caller of
     * the accessors.
     */
    private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist load) {
		currentPlaylist = load;
	}
	/**
	 * Returns null when the load is cancelled, fails, is stale or finds no file, leaving the
	 * reason in status; only a built playlist sets FRESH and is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// If the loader was cancelled or failed here, null is returned; a failed load sets
			// ERROR_LOADING.
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return playlist;
			
			// The time is taken before loading. With maxAge 86,400,000 and a file stamped 25 hours
			// earlier, age is 90,000,000, which is over the limit, so the result is STALE; a stamp
			// in the future gives a negative age and is also STALE.
			if (maxAge > 0) {
				long age = now - loader.timestamp;
				if (age < 0 || age > maxAge) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error
	 * broadcast; on success status becomes SAVED and PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing loader means a CANCEL during a save reaches this saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILE, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit(); 
		} } 
	}
	
	/**
	 * Only non-null extras are added, so receivers have to allow for a missing file name or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILE, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public Audio358319_PlaylistManager() {
		super("Audio358319_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, unlike the one-day default used when the extra
	 * is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio358319_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILE, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return loadIntent;
	}

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
		// them.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; a pending or running load is marked CANCELLED,
		// and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isPending() || loader.isRunning()))			
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))	expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILE);
			// The default 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000L * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loading, so a cancellation from any of the three sources replaces
			// whatever status loadPlaylist set with CANCELLED_LOADING.
			if (this.cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILE, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist
				// get the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILE, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = this.getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = (playlist != null) ? playlist.id : null;

			// An absent id reads as 0, which names no resource, so all four ids are needed for
			// getStringArray below.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String file = intent.getStringExtra(EXTRA_FILE);
			// A null file passes this test; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !("".equals(file)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist newPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						// The expander starts from the current playlist's arrays before the
						// resource arrays are passed to addTracks.
						expander.files = playlist.files;
						expander.descriptions = playlist.descriptions;
						expander.titles = playlist.titles;
						expander.trackTypes = playlist.trackTypes;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancellation during expansion wins over a built result, and the expanded playlist
			// is dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Order matters: status becomes EXPANDED, AudioService is notified, currentPlaylist is
			// replaced, the broadcast goes out, and only then does an optional save move status
			// through SAVING.
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding) savePlaylist(newPlaylist, file);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever getCurrentPlaylist holds; with no playlist loaded, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE));
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
		
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work the worker is
	 * still doing. The cancelled flag is never cleared, so later LOAD or EXPAND intents handled by
	 * this same instance report cancellation.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);    
    }


}
