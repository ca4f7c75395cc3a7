/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records its progress through
 * setStatus in a volatile field and in private shared preferences, so other components can query
 * it through readStatus and the is-helpers. The last loaded or expanded playlist is held in a
 * static field: expansion reads it, a successful load or expansion replaces it, and the save
 * action writes it out. Cancel requests are caught in onStartCommand before they are queued; they
 * set a flag, cancel the current loader or expander, and stop the service.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio357299_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.mivorio.dev731714.app806925.Audio357299.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_ACTIONS = PACKAGE_PREFIX + "action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * Extra for the playlist file name.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Extra for the unique identifier associated with the playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_FILE_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio357299.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever loader ran last, for a load or for a save, so that a cancel request or
	 * onDestroy on the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel request and never cleared here; once true, a finished load or a pending
	 * expansion is reported as cancelled rather than broadcast as a result.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with the same local manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Most recently loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, whereas a load intent
	 * without this extra falls back to the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String playlistFileName)
	{
		Intent serviceIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio357299_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		serviceIntent.putExtra(EXTRA_MAX_FILE_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	public Audio357299_PlaylistManager()
	{
		super("Audio357299_PlaylistManager");
	}

	/**
	 * Returns null unless the file loads completely and passes the age check; the status it leaves
	 * behind tells onHandleIntent why no playlist was returned.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxFileAge)
	{
		Playlist result = null;

		// Load from the prepared playlist file if possible.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load begins, so the time the load itself takes is not counted
				// toward the file's age.
				long requestTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// If the loader ends pending or cancelled, the result stays null and the status
				// stays LOADING for the caller's cancel check to handle.
				if (!loader.isPending() && !loader.isCancelled())
				{
					long fileAge = requestTime - loader.timestamp;
					// With maxFileAge 86400000 and a file stamped 90000000 ms before the request,
					// fileAge is 90000000 and the file is STALE; a timestamp later than the
					// request gives a negative age and is stale as well.
					if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge))
					{
						// The file is older than allowed.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted value rather than a service field, so it works from any context,
	 * including when the service is not running; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREF_STATUS))
			{
				String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	/**
	 * The field is static, so a playlist set here is what the next expand or save action operates
	 * on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * True only while the most recently persisted status is LOADING or EXPANDING; a finished state
	 * such as EXPANDED makes it false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The save path reuses the loader field, so while SAVING the loader is left as it is; an
		// expander that is still running is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent incomingIntent)
	{
		// Each branch first writes an in-progress status so that readStatus callers can see the
		// work has started before it finishes.
		if (incomingIntent != null)
		{
			final String action = incomingIntent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = incomingIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Defaults to one day.
				long maxAge = incomingIntent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLISECS, 86400000L);
				// A missing or empty file name ends the request with ERROR_LOADING and an error
				// broadcast, and nothing is read.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the full playlist.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Don't broadcast if service stopped.
				if (cancelled || (loader != null && (loader.isPending() || loader.isCancelled())) || (expander != null && expander.isCancelled()))
				{
					// Replaces whatever status loadPlaylist left, so the error broadcast carries
					// CANCELLED_LOADING; an expander cancelled during an earlier expand request
					// also triggers this path.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						// Broadcast the result so any listeners can update.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist gets this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status extra explains the failure, for example STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the loaded playlist.
				Playlist playlist = null;
				// Read once into a local that shadows the static field, so a concurrent
				// setLoadedPlaylist cannot swap the playlist partway through the expansion.
				Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistID = loadedPlaylist == null ? "" : loadedPlaylist.id;
				if (loadedPlaylist != null)
				{

					// Get the resources to expand.
					int filesResID = incomingIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each of the four IDs is passed to getStringArray, so each must name a
					// string-array resource.
					int titlesResID = incomingIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = incomingIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = incomingIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Also get where to save the expanded playlist.
					final String newPlaylistFilename = incomingIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// Requires the boolean extra to be true; an empty name turns the save off,
					// while a null name still counts as a request and savePlaylist then reports
					// ERROR_SAVING.
					final boolean requestedSave = !"".equals(newPlaylistFilename)
							&& incomingIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Don't expand if service stopped.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field before the tracks are added, so a cancel that
							// arrives on the main thread can reach the expander while it is
							// working.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								String[] fileUrls = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Copies the loaded playlist's metadata so the expanded playlist
								// keeps its author.
								expander.author = loadedPlaylist.author;
								playlist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Don't save or broadcast if service stopped.
					if (expander != null && expander.isCancelled())
					{
						// A cancel that arrives during addTracks or build skips the static update,
						// the broadcast and the save.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded result that replaces the static field below.
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast the result so any listeners can update.
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist lets a later save action write the
							// expanded tracks rather than the originals.
							Audio357299_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Create new file with all items in it.
						if (requestedSave)
						{
							// Runs after the expanded broadcast, so the status then moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, newPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// With no playlist loaded there is nothing to expand, so the error carries
					// neither a file name nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist savePlaylist = getLoadedPlaylist();
				final String newPlaylistFilename = incomingIntent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Saves whatever the static field holds; if nothing has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(savePlaylist, newPlaylistFilename);
			}
			else if (ACTION_CANCEL_ACTIONS.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Wraps the playlist in a fresh loader that performs the write, and reports SAVED with a
	 * broadcast on success or ERROR_SAVING with an error broadcast when the write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, final String newPlaylistFilename)
	{
		if (playlist == null || newPlaylistFilename == null || "".equals(newPlaylistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(newPlaylistFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, newPlaylistFilename);

					setStatus(PlaylistStatus.SAVED);

					// Broadcast the result so any listeners can update.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, newPlaylistFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(newPlaylistFilename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first, and commit writes the preference synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name, so callers set the failure status first; the file
	 * name and ID are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the cancel intent is then queued anyway and handled as a no-op in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel the loader or expander if this was a cancel request.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL_ACTIONS.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
