/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a file through Playlist.PlaylistLoader and checks its age. Expand appends
 * tracks from string-array resources to the current playlist through Playlist.PlaylistExpander.
 * Save writes the current playlist back through a loader. setStatus persists progress in private
 * SharedPreferences so the static query methods can read it from other components, while the
 * static currentPlaylist holds the last loaded or expanded playlist and onStartCommand flags
 * cancel requests before they are queued.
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

public class Audio358306_PlaylistManager extends IntentService
{
	/**
	 * Shared root of the action strings and the broadcast prefix; callers can read it through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev731714.app806925.Audio358306.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * path can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives;
	 * load and expand replace it, and setCurrentPlaylist lets other code set it.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
		
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last persisted status, read by broadcastError and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in flight; each load or
	 * save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	private static final String PLAYLIST_DATA_NAME =
		"com.mivorio.dev731714.app806925.Audio358306.PlaylistManager";
	
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = 
		"com.mivorio.dev731714.app806925.PlaylistManager.extra.";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILENAME =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS =
		PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	
	public Audio358306_PlaylistManager()
	{
		super("Audio358306_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A max age of 0 is treated by loadPlaylist as no limit, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio358306_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
	 * to its enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			PLAYLIST_DATA_NAME, MODE_PRIVATE);

		if((sharedPreferences != null) &&
			(sharedPreferences.contains(PLAYLIST_STATUS_KEY)))
		{
			result = PlaylistStatus.valueOf(
				sharedPreferences.getString(PLAYLIST_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call, even one made by
	 * an earlier service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
    /**
     * Needs a non-null playlist and a non-empty filename; anything else, or an IOException while
     * writing, falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
		if((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
	    	setStatus(PlaylistStatus.SAVING);
	
	    	// The loader wraps the playlist and performs the write; onDestroy leaves it running
	    	// while status is SAVING.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if(playlistLoader != null)
	    	{
	    		try
	    		{
	    			playlistLoader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					
					// Returning here keeps a successful save from reaching the error path below.
					return;
	    		}
	    		catch(IOException e)
	    		{
	    			e.printStackTrace();
	    		}
	    	}
		}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(
			Audio358306_PlaylistManager.PLAYLIST_DATA_NAME,
			MODE_PRIVATE);
		
    	if(sharedPreferences != null)
    	{
    		SharedPreferences.Editor editor = sharedPreferences.edit();

    		if(editor != null)
    		{
    			editor.putString(PLAYLIST_STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * The current status name tells receivers which step failed; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and is within
	 * maxAgeMillis. Example: limit 86,400,000 and a timestamp 90,000,000 ms before now gives STALE
	 * and null. A negative age (timestamp after now) is also STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null)
		{
    		try
    		{
    			// Taken before loading, so the time spent loading does not count toward the file's
    			// age.
    			long now = System.currentTimeMillis();
    			long ageMillis;
    			
    			playlistLoader.load(this, filename);
    			
    			// On cancel no status is set here, so it stays LOADING. The caller checks for
    			// cancellation. A failure sets ERROR_LOADING.
    			if((!playlistLoader.isCancelled()) &&
    				(!playlistLoader.isFailed()))
    			{
    				ageMillis = now - playlistLoader.timestamp;
    				if((maxAgeMillis <= 0L) || 
    					((ageMillis >= 0L) &&
    					(ageMillis <= maxAgeMillis)))
    				{
    					playlist = playlistLoader.build(this);
		    			setStatus(PlaylistStatus.FRESH);

		    			// AudioService gets the playlist here, before onHandleIntent sends the
		    			// loaded broadcast.
		    			AudioService.onPlaylistLoaded(playlist);
    				}
    				else
    				{
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    			else if(playlistLoader.isFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch(FileNotFoundException e)
    		{
    			// Caught ahead of IOException because FileNotFoundException is its subclass; a
    			// missing file becomes NOT_FOUND instead of ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
		return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader doing a save is not cancelled, so the write is not cut off; a pending or
		// running load or expansion is.
		if(status != PlaylistStatus.SAVING)
		{
			if((playlistLoader != null) &&
				((playlistLoader.isPending()) ||
				(playlistLoader.isRunning())))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((playlistExpander != null) &&
			((playlistExpander.isPending()) ||
			(playlistExpander.isRunning())))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
    	// Gets data from the incoming Intent
		if(intent != null)
		{
	        final String action = intent.getAction();
	        
	        // Load path: set LOADING, validate the filename, load, then send exactly one of an
	        // error, loaded or not-loaded broadcast.
	        if (ACTION_LOAD.equals(action))
	        {
	        	// Persisted first so isLoadingOrExpanding reports true while the file is read.
	        	setStatus(PlaylistStatus.LOADING);
	        	
	            // Gets the playlist file name from the Intent
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);

	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	            	DEFAULT_MAX_AGE_MILLISECS);
	            
				Playlist playlist = null;
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast, without touching the loader.
				if(filename != null && (!"".equals(filename)))
				{
		        	playlist	= loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
				}
	            
	            // Checked after loading, so a cancel that arrived mid-load overrides whatever
	            // status loadPlaylist set.
	            if((cancelled) ||
	            	((playlistLoader != null) &&
	            	(playlistLoader.isCancelled())) ||
	            	((playlistExpander != null) &&
	            	(playlistExpander.isCancelled())))
	            {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            }
	            else if(playlist != null)
				{
	            	if(playlist != null)
	            	{
	        			Intent broadcast = new Intent();
	        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			
	        			// Replaced before the broadcast goes out so receivers calling
	        			// getCurrentPlaylist see the new playlist.
	        			currentPlaylist = playlist;
	        			
	        			broadcast.putExtra(EXTRA_FILENAME, filename);
	        			broadcast.putExtra(EXTRA_PLAYLIST_ID,
	        				playlist.id);
	        			broadcaster.sendBroadcast(broadcast);
	            	}
				}
	            else
	            {
	            	{
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status tells receivers why nothing loaded: NOT_FOUND, STALE,
	            		// ERROR_LOADING, or LOADING when the loader was cancelled.
	            		broadcast.putExtra(EXTRA_STATUS, status.name());
	            		broadcast.putExtra(EXTRA_FILENAME, filename);
		            	broadcaster.sendBroadcast(broadcast);
	            	}
	            }
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	// Expand path: works on a snapshot of currentPlaylist, builds a new playlist with
	        	// the extra tracks, replaces currentPlaylist and can save it.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	// Snapshot of the playlist to expand
	        	Playlist originalPlaylist = currentPlaylist;
	
	        	if (originalPlaylist != null)
				{
					String originalPlaylistId = originalPlaylist.id;

					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving after expansion needs both the boolean extra and a filename other
					// than the empty string.
					boolean saveAfterExpanding = false;
					if(!"".equals(filename))
					{
						if(intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false))
						{
							saveAfterExpanding = true;
						}
					}
					
					// A cancel seen before any work ends the request with CANCELLED_EXPANDING and
					// the original id.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylist.id);
						return;
					}
					else if(originalPlaylist != null)
					{
		    			Resources resources = getResources();
		    			if(resources != null)
		    			{
		    				// The expander takes the original id and title; author, description
		    				// and source are copied onto it below.
		    				playlistExpander = new Playlist.PlaylistExpander(
		    					originalPlaylist.id, originalPlaylist.title);
		    				if(playlistExpander != null)
		    				{
		    	        		String[] audioFiles = resources.getStringArray(
		    	        			filesResId);
		    	        		String[] audioTitles = resources.getStringArray(
		    	        			titlesResId);
		    	        		String[] audioDescriptions = resources.getStringArray(
		    	        			descriptionsResId);
		    	        		String[] audioTrackTypes = resources.getStringArray(
		    	        			trackTypesResId);
		    	        		
		    	        		playlistExpander.author = originalPlaylist.author;
		    	        		playlistExpander.description = originalPlaylist.description;
		    	        		playlistExpander.source = originalPlaylist.source;
		    	        		
		    	        		playlist = playlistExpander.addTracks(audioFiles, audioTitles,
		    	        			audioDescriptions, audioTrackTypes).build();
		    				}
		    			}
					}
					
					// Checked after building, so a cancel during addTracks or build discards the
					// result.
					if((playlistExpander != null) &&
							playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService receives the expanded playlist before currentPlaylist is
		    			// replaced.
		    			AudioService.onPlaylistExpanded(playlist);

		    			if(playlist != null)
		    			{
		    				Intent broadcast = new Intent();
		    				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// Replaced before the broadcast, as in the load path.
		    				currentPlaylist = playlist;
		    				
		    				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcaster.sendBroadcast(broadcast);
		    			}
		    			// Runs after the expanded broadcast, so the persisted status moves from
		    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    			if(saveAfterExpanding)
		    			{
		    				savePlaylist(playlist, filename);
		    			}
					}
					else
					{
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError((String) null, originalPlaylistId);
					}
	        	}
				else
				{
		        	// With no current playlist there is nothing to expand, so the error broadcast
		        	// carries neither filename nor id.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError((String) null, (String) null);
				}
	        }
	        else if(ACTION_SAVE.equals(action))
	        {
	        	// savePlaylist repeats this step after its own argument checks.
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if(ACTION_CANCEL.equals(action))
	        {
	        	// Cancellation is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // onStartCommand runs on the main thread even while the worker is busy, so a cancel
        // reaches the request in flight instead of waiting in the queue. The flag is not cleared
        // afterwards, so later load and expand requests handled by this same instance also end as
        // cancelled.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
    		if(playlistLoader != null)
    		{
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		// stopSelf ends the service once the queue drains, and onDestroy then cancels any
    		// loader or expander still pending or running.
    		stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
}
