/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast whose action is one of the BROADCAST_ constants.
 * Every step writes a PlaylistStatus both to a volatile field and to private shared preferences,
 * so other components can query progress through the static readStatus helpers without a reference
 * to the service. A loaded or expanded Playlist is published in a static field before its
 * broadcast goes out, and ACTION_SAVE writes that same shared playlist. Cancel requests bypass the
 * queue in onStartCommand by flagging the running loader or expander, and onHandleIntent checks
 * those flags after the work returns.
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

/**
 * Loads, expands and saves Playlist objects in a background thread.
 */

public class Audio358312_PlaylistManager extends IntentService {
	/**
	 *  Package prefix for action and broadcast identifiers.
	 */
	private static final String PACKAGE_PREFIX = 
			"com.mivorio.dev731714.app806925.";
	
	private static final String CLASS_PREFIX = 
			"Audio358312.PlaylistManager.";
	
	private static final String ACTION_PREFIX = 
			PACKAGE_PREFIX + CLASS_PREFIX + "action.";
	
	/**
	 * Returns the package and class prefix without the trailing "action." segment that
	 * ACTION_PREFIX adds.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + CLASS_PREFIX;
	}
	
	private static final String BROADCAST_PREFIX = 
			PACKAGE_PREFIX + CLASS_PREFIX + "broadcast.";
	
	/**
	 * Name of the shared preferences holding the current status.
	 */
	private static final String PREFS_NAME =
			PACKAGE_PREFIX + "Audio358312.PlaylistManager";
	
	/**
	 * Actions a client activity can send to initiate loading of a Playlist.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	
	/**
	 * Actions a client activity can send to initiate expansion of the current
	 * shared Playlist.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	/**
	 * An action a client activity can send to initiate saving of the current
	 * shared Playlist.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";	
	/**
	 * An action a client activity can send to cancel any Playlist operation
	 * currently in progress.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Broadcast type; see EXTRA_FILENAME. Indicates that the current shared
	 * Playlist was loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast type; see EXTRA_FILENAME and EXTRA_STATUS. Indicates that the
	 * Playlist could not be loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
				
	/**
	 * Broadcast type. Indicates that the current shared Playlist was expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast type; see EXTRA_FILENAME. Indicates that Playlist save
	 * succeeded.
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast type; see EXTRA_STATUS. Indicates that a Playlist loading,
	 * expansion, or save operation failed, or was cancelled.
	 */
	static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = 
			PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
			
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID =
			PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS =
			PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
		
	/**
	 * Key under which setStatus stores the enum constant name and readStatus reads it back.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Latest status of this instance; it is the value sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet, otherwise converts the stored name back
	 * with valueOf, which throws if the text matches no PlaylistStatus constant. Every path in
	 * onHandleIntent sets the status before sending its broadcast, so a receiver calling this on
	 * receipt sees the status of that outcome.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
			newStatus = PlaylistStatus.valueOf(
							sharedPreferences.getString(
									PREF_KEY_STATUS,
									PlaylistStatus.UNKNOWN.name()
							)
			);			
		}
		return newStatus;
	}	
	
	/**
	 * Assigned by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setSharedPlaylist, and
	 * null until one of them runs; ACTION_EXPAND and ACTION_SAVE both work on whatever it holds
	 * when their intent is handled.
	 */
	private static Playlist sharedPlaylist = null;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}		
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}	
	
	/**
	 * All three helpers read the persisted status rather than the field, so they can be called
	 * from any component and report whatever setStatus last committed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {		
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set to true only by ACTION_CANCEL in onStartCommand; once set, a finished load is reported
	 * as CANCELLED_LOADING and an expansion as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, so volatile makes the newest reference visible to cancellation; loadPlaylist
	 * and savePlaylist both replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;

	public Audio358312_PlaylistManager() {
		super("Audio358312_PlaylistManager");
	}		

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process, so receivers must register with this same
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader field holds the writer made by savePlaylist, so it
		// is left untouched; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	// The status becomes LOADING at once and then ERROR_LOADING for a missing name,
        	// CANCELLED_LOADING if any cancel flag is set afterwards, or whatever loadPlaylist
        	// set.
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);   		
        		final String filename = 
        				intent.getStringExtra(EXTRA_FILENAME);
        		// The default of 86,400,000 ms is one day (24 x 60 x 60 x 1000); newLoadIntent
        		// always supplies 0 instead, which turns the age check off.
        		long maxAgeMilliSecs = intent.getLongExtra(
        				EXTRA_MAX_AGE_MILLISECS,
        				86400000L);        				
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);        		       		
        		// Cancellation is checked before the result, so a playlist that was built is still
        		// reported as cancelled; broadcastPlaylistLoaded is then skipped and
        		// sharedPlaylist keeps its previous value.
        		if (cancelled 
        				|| (loader != null && loader.isCancelled())
        				|| (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
        		else {        			
        			// The broadcast carries the status loadPlaylist set, such as STALE, NOT_FOUND
        			// or ERROR_LOADING, so a receiver can tell why nothing was loaded.
        			if (playlist == null) {
        				Intent notLoadedBroadcast = new Intent();
        		        notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
        		        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
        		        broadcastManager.sendBroadcast(notLoadedBroadcast);
        			}
        			else {
        				broadcastPlaylistLoaded(playlist, filename);
        			}
        		}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		// The shared playlist is read once, so the rest of the expansion uses one source
        		// even if setSharedPlaylist is called meanwhile.
        		final Playlist existingPlaylist = sharedPlaylist;
        		if (existingPlaylist != null) {
        			final String existingPlaylistId = existingPlaylist.id;
        			// Missing resource-id extras default to 0.
        			final int filesResId = 
        					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId =
        					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId =
        					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId =
        					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String filename = 
        					intent.getStringExtra(EXTRA_FILENAME);
        			boolean saveAfterExpanding = false;
        			// The save flag is read whenever the filename is not the empty string; a null
        			// filename still reads it, and savePlaylist then reports ERROR_SAVING.
        			if (!"".equals(filename)) {
        				saveAfterExpanding = intent.getBooleanExtra(
        						EXTRA_SAVE_AFTER_EXPANDING, 
        						false
        				);
        			}
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, existingPlaylist.id);
    				}
    				else if (existingPlaylist != null) {
    					final Resources resources = getResources();
    					if (resources != null) {    						
    						// The expander starts from the shared playlist's id and title and
    						// copies its description, image URL and link, so the expanded playlist
    						// keeps that metadata alongside the tracks added from the four
    						// resource arrays.
    						expander = new Playlist.PlaylistExpander(
    								existingPlaylist.id,
    								existingPlaylist.title
    						);
    						if (expander != null) {
    							final String[] files = resources.getStringArray(filesResId);
    							final String[] titles = resources.getStringArray(titlesResId);
    							final String[] descriptions = resources.getStringArray(descriptionsResId);
    							final String[] trackTypes = resources.getStringArray(trackTypesResId);
    							expander.description = existingPlaylist.description;
    							expander.imageUrl = existingPlaylist.imageUrl;
    							expander.link = existingPlaylist.link;
    	        				playlist = expander.addTracks(
            							files,            							
            							titles,
            							descriptions,
            							trackTypes    							
    			        		).build();
    	        			}
    	        		}
        			}	        		
            		// Cancellation wins over a result: a built playlist is dropped and
            		// CANCELLED_EXPANDING is reported instead.
            		if (expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, existingPlaylistId);
            		}
            		else if (playlist != null) {
            			// AudioService.onPlaylistExpanded is called first, then
            			// broadcastPlaylistExpanded replaces sharedPlaylist and notifies
            			// receivers, and only then does the optional save run, which moves the
            			// status on to SAVED or ERROR_SAVING with its own broadcast.
            			setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(playlist);
            			broadcastPlaylistExpanded(playlist);
            			if (saveAfterExpanding) {
            				savePlaylist(playlist, filename);
            			}	        			
        			}
            		else if (!cancelled) {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, existingPlaylistId);
            		}
        		}
        		else {
        			// There was no shared playlist to expand, so the error carries neither a
        			// filename nor an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);        			
        		}
        	}        	
        	else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever sharedPlaylist holds at this moment; a null playlist or a missing
        		// filename ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final Playlist playlist = sharedPlaylist;
        		final String filename = 
        				intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
        	}        	 
        	else if (ACTION_CANCEL.equals(action)) {        		
            	// Handled by onStartCommand; nothing to do here.
            }        	
    	}        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, whereas the IntentService queue
    	// reaches a cancel only after the current job finishes. The flags set here are picked up
    	// by the checks in onHandleIntent once the loader or expander returns, and the queued copy
    	// of the cancel does nothing there.
    	if (intent != null) {
    		final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {        		        		
        		cancelled = true;
            	if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }	
    	}
    	return super.onStartCommand(intent, flags, startId);                
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {        
    	Playlist playlist = null;
    	// A new loader is made for each request; the timestamp it gets from load is the reference
    	// for the age check.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    		try {
        			// The time is taken before load, so time spent loading does not add to the
        			// age.
        			long now = System.currentTimeMillis();
    				loader.load(
    						this, 
    						filename    							
    				);
    				// If the load was cancelled or failed without throwing, the result is null. A
    				// failure sets ERROR_LOADING here; a cancel is reported by the caller.
    				if (!loader.isCancelled() && !loader.isFailed()) {
    					long age = now - loader.timestamp;        				
        				// Example with the one-day default: a timestamp 90,000,000 ms before now
        				// gives an age above 86,400,000, so the result is STALE and null; a
        				// timestamp later than now gives a negative age and is also STALE.
        				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
		        			playlist = null;
		        			setStatus(PlaylistStatus.STALE);
        				}        			        		        						
        				else {
		                	// Only a fresh result is built, passed to AudioService and returned. A
		                	// cancelled load sets no status here and leaves LOADING for the caller
		                	// to replace.
		                	playlist = loader.build(this);
		        			setStatus(PlaylistStatus.FRESH);
		        			AudioService.onPlaylistLoaded(playlist);	        				
        				}
    				}
    				else if (loader.isFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
                }
                catch (FileNotFoundException ex0) {
        			playlist = null;
        			// FileNotFoundException is caught before IOException, its superclass, so a
        			// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
        			setStatus(PlaylistStatus.NOT_FOUND);
                }
        		catch (IOException ex) {
        			ex.printStackTrace();
        			playlist = null;
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
    	}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader kept in the loader field. On success it commits SAVED and
	 * then broadcasts PLAYLIST_SAVED with the filename; an IOException or invalid input sends the
	 * error broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					if (false) { throw (IOException)null; }
        			loader.save(
        					this,
            				filename
        			);
        			setStatus(PlaylistStatus.SAVED);
        			Intent savedBroadcast = new Intent();
        	        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        	        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	        savedBroadcast.putExtra(EXTRA_FILENAME, filename);
        	        broadcastManager.sendBroadcast(savedBroadcast);
	    		}
        		catch (IOException ex) {
        			ex.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
        		}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}        		
	}		
	
	/**
	 * Updates the field used by this instance's broadcasts, then persists the status with commit,
	 * which writes synchronously, so the stored value is in place before the caller sends its
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status is always attached, but the filename and playlist id only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(
			String filename,
			String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
	}	
	        
	/**
	 * A null playlist sends nothing and leaves sharedPlaylist unchanged. Otherwise sharedPlaylist
	 * is set before sending, so a receiver can fetch it with getSharedPlaylist.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
		    Intent expandedBroadcast = new Intent();
	        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        sharedPlaylist = playlist;
	        expandedBroadcast.putExtra(
	        		EXTRA_PLAYLIST_ID, 
	        		playlist.id
	        );	        
	        broadcastManager.sendBroadcast(expandedBroadcast);
		}		
	}

	/**
	 * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist accept a
	 * stored copy of any age.
	 */
	static Intent newLoadIntent(
    		Context context,
    		String filename) {
    	Intent intent = new Intent(
    			ACTION_LOAD,
    			null,
    			context,
    			Audio358312_PlaylistManager.class
    	);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
	/**
	 * The feedUrl argument is sent as EXTRA_FILENAME. The playlist must be non-null because its id
	 * is read; the only caller checks this first.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String feedUrl) {		
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;        
        loadedBroadcast.putExtra(EXTRA_FILENAME, feedUrl);
        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedBroadcast);        
	}        
		
}
