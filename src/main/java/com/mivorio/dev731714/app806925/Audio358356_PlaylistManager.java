/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. Progress is stored as a
 * PlaylistStatus in SharedPreferences, so other components can read it through the static query
 * helpers without binding to the service. Loading reads a file and checks its age; expanding
 * builds a new playlist from string-array resources on top of the static shared playlist; saving
 * writes the shared playlist to a file. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags and cancels the current loader or expander; onHandleIntent
 * checks those flags once the work returns.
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

public class Audio358356_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app806925.Audio358356.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app806925.PlaylistManager.";
	private static final String PREFS_FILE_NAME = "com.mivorio.dev731714.app806925.Audio358356.PlaylistManager";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_LOAD = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; 
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
    private static final String KEY_STATUS = "STATUS";
			
	/**
	 * Written by notifyPlaylistLoaded, notifyPlaylistExpanded and setSharedPlaylist; read by the
	 * expand and save actions, so a playlist must be loaded or set before either of them can
	 * succeed.
	 */
	private static Playlist sharedPlaylist = null;
	
    static final PlaylistStatus LOAD_DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * put its name in their status extra.
	 */
	private volatile PlaylistStatus status = LOAD_DEFAULT_STATUS;									 
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by onStartCommand and never reset, so once a cancel arrives every later load or
	 * expand in this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
			
	/**
	 * Replaced for each load or save; volatile because onStartCommand and onDestroy reach it from
	 * the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;	
					
	public Audio358356_PlaylistManager() {
		super("Audio358356_PlaylistManager");		
	}
			
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; a stored value always comes from
	 * setStatus writing name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = LOAD_DEFAULT_STATUS;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {			
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, LOAD_DEFAULT_STATUS.name()));
		}		
		return status;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
			
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows;
	 * a receiver calling getStatus then sees the matching value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor  = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());	
				editor.commit();
			}					
		}
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
		
    /**
     * A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio358356_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
		            
	@Override
	public void onDestroy() {
		// A loader left running by a save is not cancelled here, so an in-progress write is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);    	        	                
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With the extra missing, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000
            	// ms.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            	// An empty or null name fails at once; with a null name the error broadcast
            	// carries no filename extra.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
            		// Cancellation wins over any result. A playlist that was loaded and marked
            		// FRESH is still reported as CANCELLED_LOADING, even though AudioService has
            		// already been told about it.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);    		        		                    		        		        		
            		} else if (loadedPlaylist != null) {
            			notifyPlaylistLoaded(loadedPlaylist, filename);
            		} else {
            			// Covers stale, missing and unreadable files; the status extra tells
            			// receivers which case occurred.
            			notifyPlaylistNotLoaded(filename);
            		}
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);    	        	                
        		Playlist playlist = sharedPlaylist;
        		if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING); 
            		broadcastError((String)null, (String)null);
        		} else {
        			final String playlistId = playlist.id;
        			// Each id must name a string-array resource; getStringArray throws for an id
        			// that does not exist, including the default 0.
        			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A null filename passes the empty-string test, so the save can be requested;
        			// savePlaylist then rejects the null name and reports ERROR_SAVING.
        			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));        			
            		Playlist expandedPlaylist;
            		// A cancel that arrived before this point skips the expansion and broadcasts
            		// the cancellation once, here.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError((String)null, playlist.id);
            			expandedPlaylist = null;
            		} else {
            			expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            		}
            		// The status check keeps a cancellation already reported above from being
            		// broadcast a second time; a cancel that arrives during addTracks is reported
            		// here instead.
            		if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError((String)null, playlistId);            			                		
            		} else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED); 
            			// AudioService gets the expanded playlist before the broadcast, and
            			// notifyPlaylistExpanded then makes it the shared playlist.
            			AudioService.onPlaylistExpanded(expandedPlaylist);
            			notifyPlaylistExpanded(expandedPlaylist);
            			if (saveAfterExpanding) {
            				savePlaylist(expandedPlaylist, filename);
            			}
            		} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                		setStatus(PlaylistStatus.ERROR_EXPANDING); 
                		broadcastError((String)null, playlistId);            			            			            			
            		}
        		}        	
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);  
        		// Saves whatever playlist is currently shared; if none has been loaded,
        		// savePlaylist reports ERROR_SAVING.
        		savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));        	
            } else if (ACTION_CANCEL_LOAD.equals(action)) {        	                    
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
	    	    
    /**
     * The time is read before load runs, so time spent loading does not count toward the age.
     * Example: max 86,400,000 ms and a file stamped two days earlier gives an age of 172,800,000
     * ms, which is over the limit, so the status becomes STALE and null is returned. A timestamp
     * in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist result = null;
		// Stored in the field before load so that onStartCommand can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long todayMilliSecs = System.currentTimeMillis();								
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAgeMilliSecs = todayMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);			 
						AudioService.onPlaylistLoaded(result);
					} else {
				        setStatus(PlaylistStatus.STALE);			 						
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;				
    }
    
    /**
     * The loader field now holds the saving loader, which onDestroy leaves running while the
     * status is SAVING. Only a successful save returns early; every other path falls through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					notifyPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);    					
    }
    
    /**
     * Returns null when there is no playlist or no Resources; otherwise the new playlist keeps the
     * id, title, author, image, description and link of the source.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist result = null;
    	if (playlist != null) {
            final Resources resources = getResources(); 
            if (resources != null) {
            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            	if (expander != null) {	
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;
                    expander.description = playlist.description;
                    expander.link = playlist.link;
                    result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            	}
	    	}
    	}
    	return result;
    }
    
    /**
     * The status extra holds the current status, so setStatus must be called before this method.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);    	
    }
    
    /**
     * The playlist is made shared before the broadcast is sent, so a receiver can fetch it at once
     * with getSharedPlaylist.
     */
    private void notifyPlaylistLoaded(Playlist playlist, String filename) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED); 
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		sharedPlaylist = playlist;
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);    			
    	}
    }

    private void notifyPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		sharedPlaylist = playlist;
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);    			
    	}
    }

    private void notifyPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);    			    	
    }
	
    private void notifyPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);    			    	
    }
	
	@Override
	public void onCreate() {		
		super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL_LOAD.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The broadcast actions share this prefix, so receivers can use it to build the action names
	 * they filter on.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
