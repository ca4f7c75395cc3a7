/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Every stage change goes through setStatus, which also writes the status to
 * private SharedPreferences, so the static readStatus, isExpanding, isBusyLoading and isBusySaving
 * can answer from any component with a context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read as their input, so a LOAD or
 * setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander through volatile fields.
 */
package com.mivorio.dev731714.app806925;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358347_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by setStatus, read by broadcastError and onDestroy; volatile because the
	 * worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so once a CANCEL arrives every later LOAD or
	 * EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the job in progress so the main thread can cancel it from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared across instances: written after a successful load or expansion, and read as the input
	 * of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio358347_PlaylistManager() {
		super("Audio358347_PlaylistManager");
	}
	
	public static String getActionPrefix() { return "com.mivorio.dev731714.app806925.Audio358347.PlaylistManager."; }
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio358347_PlaylistManager.class);
		i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. Status
	 * records all but a cancelled load, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before load, so time spent reading the file does not count
				// toward the playlist's age.
				final long timeNow = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAge = timeNow - loader.timestamp;
					// Example: with the default max age of 86400000 ms, a timestamp 90000000 ms
					// old is STALE; a negative age, meaning a timestamp ahead of the clock, is
					// STALE too. A max age of 0 or below skips both checks.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status stored by setStatus, or UNKNOWN if none has been stored yet; the stored
	 * string must name a PlaylistStatus constant, since valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	static void setCurrentPlaylist(final Playlist plist)
	{
		currentPlaylist = plist;
	}
	
	private void savePlaylist(final Playlist plist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and goes straight to the
		// error path below.
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(plist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					// Returning here keeps a successful save out of the ERROR_SAVING path below;
					// an IOException falls through to it.
					return;
				}
				catch (IOException ignore) { ignore.printStackTrace(); }
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static readStatus helpers see the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;

        // Save status to preferences
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358347.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor prefEdit = prefs.edit();
        	if (prefEdit != null) {
        		prefEdit.putString("STATUS", newStatus.name());
        		prefEdit.commit();
        	}
        }
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus last stored, so each caller sets its error status before
		// calling this.
		i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(final android.content.ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
    
    static boolean isBusyLoading(final android.content.ContextWrapper ctx) { 
    	final PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts too, since an EXPAND request can end in savePlaylist.
     */
    static boolean isBusySaving(final android.content.ContextWrapper ctx) { 
    	final PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; an expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first so isBusyLoading stays true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// Without this extra the max age defaults to 86400000 ms, which is one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a CANCEL that arrived during
					// the load is reported as CANCELLED_LOADING rather than as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist already get the new playlist.
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status extra tells receivers why, such as the STALE, NOT_FOUND or
						// ERROR_LOADING set by loadPlaylist.
						final Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from the last load or setCurrentPlaylist; with none
				// it ends in ERROR_EXPANDING.
				final Playlist plist = currentPlaylist;
				if (plist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = plist.id;
		            final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
		            // Saving is requested only with a non-empty filename; a null filename still
		            // reads the flag and then fails in savePlaylist with ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plist.id);
						return;
		            } else if (plist != null) {
		                final Resources res = getResources();
		                if (res != null) {
			                expander = new Playlist.PlaylistExpander(plist.id, plist.title);
			                if (expander != null) {
				                // The four extras are string-array resource ids, 0 when absent;
				                // the arrays are passed together to addTracks.
				                final String[] files = res.getStringArray(intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", 0));
				                final String[] titles = res.getStringArray(intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", 0));
				                final String[] descriptions = res.getStringArray(intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
				                final String[] types = res.getStringArray(intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
		                			
				                // The expanded playlist keeps the source's id, title, description,
				                // album, artist and image URL.
				                expander.description = plist.description;
				                expander.album = plist.album;
				                expander.artist = plist.artist;
				                expander.imageUrl = plist.imageUrl;
		                	
				                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
			                }
		                }		        
		            }

		            // A CANCEL during addTracks wins over a built result and reports
		            // CANCELLED_EXPANDING.
		            if (!(expander != null && expander.isCancelled())) {
			            if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
		
							if (expandedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the current playlist before broadcasting, as the load
								// path does.
								currentPlaylist = expandedPlaylist;
								i.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// The save moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
			            } else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
				            broadcastError(null, playlistId);
			            }
		            } else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		            }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the current playlist; savePlaylist turns a missing playlist or
				// filename into ERROR_SAVING.
				final Playlist plist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				savePlaylist(plist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread, so this reaches a load or expansion still
			// running on the worker; super still queues the intent, but onHandleIntent does
			// nothing with it.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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
}
