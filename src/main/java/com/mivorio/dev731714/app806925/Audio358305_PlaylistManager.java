/*
 * Runs playlist loading, expansion and saving one queued intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. A load reads a saved file and
 * discards it when it is older than a maximum age. An expansion builds a new playlist from the
 * shared one plus four string-array resources, and can save the result afterwards. The static
 * sharedPlaylist carries results between these steps and to other components, and it is set before
 * each success broadcast goes out. Each status change is also written to private shared
 * preferences, so the static isLoading, isExpanding and isBusy queries need no service reference.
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

public class Audio358305_PlaylistManager extends IntentService
{
	// Actions
	public static String getActionPrefix()
	{
		// The trailing dot lets action names be appended directly. setStatus and readStatus strip
		// it to name the preferences file, so both must derive that name the same way.
		return "com.mivorio.dev731714.app806925.Audio358305.PlaylistManager.";
	}
	
	/**
	 * onHandleIntent handles these request actions, except CANCEL, which onStartCommand acts on
	 * before the queue reaches it.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	/**
	 * A zero or negative value turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These four ids are read by an expand request, and getStringArray is called on each one, so
	 * all four must name existing arrays.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holds a PlaylistStatus constant name, sent with NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	
	// Reference to local broadcast manager instance
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// After expanding or loading from file the current playlist is shared & static
	// so that other components can get at it.
	private static Playlist sharedPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or change the same fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * A CANCEL request sets this and the worker reads it. Nothing in this class clears it, so it
	 * holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio358305_PlaylistManager()
	{
		super("Audio358305_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a reference to the local broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a pending or running load has its loader marked
		// cancelled.
		if (status == PlaylistStatus.SAVING)
		{
			// Don't stop a save in progress.
		}
		else
		{
			if(loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// An unfinished expansion is stopped whatever the status is, including while saving.
		if(expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				// Stop an expansion that is still going on
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because a queued intent would only run after the current work
			// item finishes. The super call still enqueues the cancel intent, and onHandleIntent
			// then matches no action for it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Stop the playlist load/save/expand routine immediately
				if (loader != null)
				{
					// This may be a save's loader, since savePlaylist replaces the field.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}		
				// Stop this service
				stopSelf();
			}
		}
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 86400000 ms, which is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that loaded while a
					// cancel arrived is discarded and not shared.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// User cancelled the loading process.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Broadcast the fact that the playlist was loaded
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is shared before the broadcast, so a receiver calling
							// getCurrentPlaylist sees it. The status stays FRESH, as loadPlaylist
							// left it.
							sharedPlaylist = loadedPlaylist; 
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);   
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast the fact that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);   
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Filename not provided.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load, expansion or setCurrentPlaylist
				// stored.
				Playlist playlistToExpand = sharedPlaylist;
				if (playlistToExpand == null)
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand != null ? playlistToExpand.id : null;
				Playlist expandedPlaylist = null;
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this point skips building entirely.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);
					return;
				}
				else if (playlistToExpand != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the source's id and title, and the next lines copy
						// its artist, album, artwork and genre.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
							String[] expFilenames = resources.getStringArray(filesRes);
							String[] expTitles = resources.getStringArray(titlesRes);
							String[] expDescs = resources.getStringArray(descriptionsRes);
							String[] expTrackTypes = resources.getStringArray(trackTypesRes);
							expander.artist = playlistToExpand.artist;
							expander.album = playlistToExpand.album;
							expander.artwork = playlistToExpand.artwork;
							expander.genre = playlistToExpand.genre;
							// Building runs on the worker thread, so a cancel from onStartCommand
							// can interrupt it; the next check handles that.
							expandedPlaylist = expander.addTracks(expFilenames, expTitles, expDescs, expTrackTypes).build();
						}
					}
				}
				// This is checked before expandedPlaylist, so a cancelled expansion is reported as
				// cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					// User cancelled the expansion process.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						// AudioService is told first, then sharedPlaylist is replaced and
						// broadcast. The save starts only after that, so SAVED always follows
						// EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know the playlist was expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast the fact that the playlist was expanded.
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist; 
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Expansion produced no playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Whatever sharedPlaylist holds is saved; a null playlist or filename becomes an
				// ERROR_SAVING broadcast.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}
				long playlistAgeMillisecs = now - loader.timestamp;
				// Example: now is 10000, the timestamp is 4000 and the limit is 5000, so the age
				// is 6000 and the file is stale. A timestamp later than now gives a negative age,
				// which is also stale.
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
				{
					// Playlist on storage is out of date 
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					// Only a fresh file is built and passed to AudioService.
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// No saved playlist file yet.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a cancel reach this save. onDestroy leaves it running
			// because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the failure report below, which every other path reaches.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Playlist or filename missing, or writing failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field serves this instance, and the preference copy serves readStatus callers.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null)
			{
				prefsEd.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any following
				// broadcast is sent.
				prefsEd.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status set just before it, which names the step that
		// failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358305_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero turns off the age check, so a file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return sharedPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// If the key is missing, the status stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding counts as loading, so callers waiting for a usable playlist also wait through
		// the expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// Loading is not counted as busy; only saving or expanding is.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
