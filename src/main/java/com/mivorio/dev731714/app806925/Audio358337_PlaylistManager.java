/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names start with the
 * getActionPrefix string. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. A
 * successful load or expand replaces the static currentPlaylist and notifies AudioService, and a
 * save writes a playlist through a PlaylistLoader. Cancellation arrives through onStartCommand on
 * the main thread, which sets a flag and cancels the active loader or expander; the worker thread
 * checks these after loading or expanding.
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

public class Audio358337_PlaylistManager extends IntentService {
	
	/**
	 * Last value passed to setStatus, copied into the STATUS extra of error and not-loaded
	 * broadcasts; volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread marks these cancelled while the worker thread is still
	 * using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist survives between intents, even after the service stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio358337_PlaylistManager() {
		super("Audio358337_PlaylistManager");
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The current status name is always attached so receivers can tell which stage failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(Audio358337_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Status SAVING is checked first so that destroying the service does not cancel a loader that
	 * is writing a file.
	 */
	@Override
	public void onDestroy() {
		/* a save in progress is left to finish */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error, and
	 * sets a distinct status for each except cancellation, which is left for onHandleIntent to
	 * report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
			
		try {
			
			Playlist playlist = null;
			// Taken before load so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return null;
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - loader.timestamp;
			// A maxAgeMs of 0 skips the check; with a one-day limit of 86400000 ms, a playlist
			// saved one hour earlier has age 3600000 and passes, while a timestamp in the future
			// gives a negative age and is treated as STALE.
			if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
			
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING with an error broadcast instead of reaching
	 * the loader.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set before the loader is replaced so onDestroy sees SAVING and leaves this loader
		// running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);

		if (loader == null) return;
			
		try {
			
			loader.save(this, filename);
				
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
	        intent.setAction(Audio358337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
			
			broadcastManager.sendBroadcast(intent);
				
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so the stored playlist loads whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		
		Intent intent = new Intent(Audio358337_PlaylistManager.getActionPrefix() + "action.LOAD", null, packageContext, Audio358337_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app806925.Audio358337.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * An expand also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio358337_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio358337_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio358337_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * onCreate runs before any intent is handled, so broadcastManager is set before onHandleIntent
	 * uses it.
	 */
	@Override
	public void onCreate() {
        super.onCreate();

        /* prepare the broadcast message sender */
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect right away instead of
	 * waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio358337_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here; onHandleIntent ignores it when it reaches that
		// point.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio358337_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				
				// load action; use the immediately supplied filename
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 /* 1 day */);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist pl = loadPlaylist(filename, maxAgeMs);
				
				// Cancellation is checked first, so a cancelled load is reported as
				// CANCELLED_LOADING even if loadPlaylist returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (pl != null) {
					if (pl != null) {
	
						Intent bcIntent = new Intent();
						bcIntent.setAction(Audio358337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = pl;
						
						bcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
						bcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						
						broadcastManager.sendBroadcast(bcIntent);
					}
					
				} else {
					// The STATUS extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
					// apart.
					Intent bcIntent = new Intent();
			        bcIntent.setAction(Audio358337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
					bcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bcIntent);
				}
			
			} else if ((Audio358337_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				
				// expand action; fill the current playlist from the resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on currentPlaylist, so a successful LOAD must come first.
				Playlist sourcePl = Audio358337_PlaylistManager.currentPlaylist;
				Playlist expandedPl = null;
				if (sourcePl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured here so the later error broadcasts can name the playlist.
				String playlistId = sourcePl.id;
				
				/* resource ids of the arrays to expand from */
				
				int filesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				/* where to save the expanded playlist, if requested */

				String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off whatever the flag says; otherwise the
				// SAVE_AFTER_EXPANDING extra decides, defaulting to false.
				boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
				// expand the playlist
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePl.id);
					return;
				
				} else if (sourcePl != null) {
				
					Resources res = getResources();
					if (res != null) {
						
						// The new playlist gets the source's id, title, author, image, link and
						// description, so it keeps its identity and only its tracks change.
						expander = new Playlist.PlaylistExpander(sourcePl.id, sourcePl.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] types = res.getStringArray(typesResId);
							expander.author = sourcePl.author;
							expander.imageUrl = sourcePl.imageUrl;
							expander.link = sourcePl.link;
							expander.description = sourcePl.description;
							// The four resource arrays are passed together, matched by position.
							expandedPl = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}
				
				// Checked before the success branch so a cancel during addTracks or build is
				// reported as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// broadcast expanded message
				
				if (expandedPl != null) {
					// The status is set before AudioService is notified and before currentPlaylist
					// is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPl);
					
					if (expandedPl != null) {
	
						Intent bcIntent = new Intent();
						bcIntent.setAction(Audio358337_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPl;
						
						bcIntent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
				
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				/* save after expanding if requested */
				
				if (saveAfter) savePlaylist(expandedPl, filename);
				
			} else if ((Audio358337_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				
				// save action; use the immediately supplied filename
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename
				// becomes ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
				
			} else if ((Audio358337_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				/* handled in onStartCommand */
			}
		}
	}
	
	/**
	 * Intent actions and broadcast actions both start with this string, so senders and receivers
	 * must build them the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925.Audio358337.PlaylistManager.";
	}

}
