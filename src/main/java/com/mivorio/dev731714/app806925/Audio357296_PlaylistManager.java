/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts and a status value kept in shared preferences. A
 * load reads a file through a Playlist.PlaylistLoader, checks its age and keeps the result in the
 * static loadedPlaylist. An expand builds a new playlist from that loaded playlist plus
 * string-array resources, and can then save it. A save writes loadedPlaylist to a file. Other
 * components poll the persisted status through the static helpers, and a cancel intent stops the
 * current loader or expander at once.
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

/**
 * Helps load, expand and save playlists.
 */
public class Audio357296_PlaylistManager extends IntentService
{
	/**
	 * Action and extra constants.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio357296.PlaylistManager.";
	/**
	 * Each action string is matched in onHandleIntent, and ACTION_CANCEL is also matched in
	 * onStartCommand.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Broadcast constants.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Every outcome broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so
	 * only receivers registered inside this app get it.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Public so receivers can read the status name that error and not-loaded broadcasts attach.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Status is written here as well as held in the field, so any Context can read it through
	 * getStatus without a reference to the running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app806925.Audio357296.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	// Maximum playlist age used when a load intent gives none: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and checked by onHandleIntent after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared across service instances: load and expand replace it, and expand and save read it as
	 * their source.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Gets the current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With no stored status yet, such as on first run, the result is UNKNOWN.
		if (prefs == null || !prefs.contains(PREF_KEY_STATUS))
		{
			s = PlaylistStatus.UNKNOWN;
		}
		else
		{
			// The stored string is the enum name written by setStatus, so valueOf turns it back
			// into the same constant.
			s= PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being expanded or saved.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an an intent for loading a playlist.
	 * @param context Context for creating intent
	 * @param filename File that contains the playlist
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio357296_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist skip the staleness check, so intents built here
		// load a file of any age; an intent without this extra would use the one-day default
		// instead.
		i.putExtra(EXTRA_MAX_AGE, 0l);
		return i;
	}
	
	/**
	 * Sets the loaded playlist.
	 */
	/* package */ static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist; 
	}

	/**
	 * The status name attached is the current field value, so callers set the failure status
	 * before calling this; the filename and playlist ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The field is updated first for this thread, then the name is committed synchronously so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Loads the text file at the specified filename.
	 * @param filename Name of the file to load.
	 * @param maxAgeMs Maximum age in milliseconds. If older than this
	 * value then discard; zero or less skips the check.
	 * @return Loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		// Returns null when the file is missing, unreadable, cancelled, failed or stale, and the
		// status set here tells which case it was.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try
		{
			if (loader != null)
			{
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long currentTimeMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Check age if max age is greater than zero
					boolean isStale = false;
					if (maxAgeMs > 0)
					{
						long ageMs = currentTimeMs - loader.timestamp;
						// Example with maxAgeMs 86400000: a timestamp 1000 ms before now gives
						// ageMs 1000 and the playlist is fresh; a timestamp 90000000 ms back, or
						// any timestamp later than now, makes it stale.
						isStale = ageMs < 0l || ageMs > maxAgeMs;
					}
					if (isStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the built playlist here, before
						// onHandleIntent stores it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file is told apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving so onDestroy and a cancel intent can see it,
			// though onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// Returning here keeps a successful save from reaching the error status below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public Audio357296_PlaylistManager()
	{
		// The name given to the superclass is used for the IntentService worker thread.
		super("Audio357296_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		// broadcastManager must be set before onHandleIntent runs, because every outcome path
		// sends through it.
		super.onCreate();
		// Set up our broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop an active loader unless saving, and any active expander.
		if (status != PlaylistStatus.SAVING)
		{
			// Only a loader still running or pending is marked cancelled; a finished one is left
			// as it is.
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellations are handled here as soon as they arrive, rather than
		// after the queued intents in onHandleIntent.
		if (intent != null)
		{
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker thread, so setting the flags here lets a running load or expansion see the
			// cancel right away.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
		// The cancel intent is still passed to the superclass, so it is queued and later reaches
		// onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Written before the filename is checked, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without EXTRA_MAX_AGE uses the one-day default, while createLoadIntent
				// always puts 0, which disables the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				Playlist result = null;
				// A null or empty filename fails at once with ERROR_LOADING and an error broadcast
				// that carries no filename.
				if (filename != null && !"".equals(filename))
				{
					result = loadPlaylist(filename, maxAge);
					// A cancel request or a cancelled loader or expander counts as a cancelled load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (result != null)
						{
							if (result != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent so a receiver calling
								// getLoadedPlaylist gets this playlist.
								loadedPlaylist = result;						
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							// Reached for missing, stale or unreadable files; the status set by
							// loadPlaylist tells receivers which.
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded; with none, the request ends with
				// ERROR_EXPANDING and an error broadcast with no IDs.
				Playlist source = (loadedPlaylist != null ? loadedPlaylist : null);
				if (source != null)
				{
					// Kept in a local so the error broadcasts below name the source playlist.
					String sourcePlaylistId = source.id;
					Playlist target = null;
					// Each resource ID defaults to 0 when the intent lacks the extra, and the four
					// arrays are passed together to addTracks.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the extra says; a null filename
					// still reads the extra, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips building entirely and reports
					// CANCELLED_EXPANDING.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{
						if (source != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								// The new expander keeps the source's ID and title, and the lines
								// below copy artist, album, genre and image URL, so the expanded
								// playlist keeps the source's identity and metadata.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null)
								{
									String[] files = r.getStringArray(filesId);
									String[] titles = r.getStringArray(titlesId);
									String[] descriptions = r.getStringArray(descriptionsId);
									String[] trackTypes = r.getStringArray(trackTypesId);
									expander.artist = source.artist;
									expander.album = source.album;
									expander.genre = source.genre;
									expander.imageUrl = source.imageUrl;
									// target stays null if resources or the expander are
									// unavailable, which leads to ERROR_EXPANDING below.
									target = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The cancel check comes before the target check, so a cancel during building
					// reports CANCELLED_EXPANDING even if a target was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else
					{
						if (target != null)
						{
							// AudioService gets the expanded playlist before loadedPlaylist is
							// replaced and the broadcast goes out.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(target);
							if (target != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = target;
								i.putExtra(EXTRA_PLAYLIST_ID, target.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs only after the expanded broadcast, so receivers see
							// EXPANDED first and then the save result.
							if (saveAfterExpanding)
							{
								savePlaylist(target, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs pass; on bad input it moves
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist source = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now, which is the most recent successful
				// load or expansion.
				savePlaylist(source, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing; this is handled in onStartCommand
			}
		}
	}
}
