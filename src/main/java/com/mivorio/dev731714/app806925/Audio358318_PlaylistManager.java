/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static query helpers can read progress from any
 * component. LOAD and EXPAND place their result in a static playlist that later EXPAND and SAVE
 * intents work on, so a LOAD, or a setCurrentPlaylist call, has to come first. CANCEL is
 * intercepted in onStartCommand on the main thread: it sets a flag and cancels the loader or
 * expander the worker thread is currently using.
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

public class Audio358318_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names begin with this string plus a dot, which getPrefix returns; the
	 * extra keys use a shorter prefix and do not match it.
	 */
	private static final String pkg = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager";

	private static final String PREFS_FILENAME = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.action.CANCEL";

	private static final String AUDIO_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String AUDIO_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String AUDIO_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String AUDIO_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String AUDIO_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev731714.app806925.Audio358318.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	// Current playlist, shared between intents
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast sent by this class goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread in order to cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL and never cleared in this class, so any LOAD or EXPAND that runs later
	 * in the same instance ends up reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * An in-memory copy of the persisted status; broadcastError and onDestroy read it instead of
	 * going to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Factory method for creating and <b>LOAD</b> playlist <b>Intent</b>.
     * 
     * @return {@link Intent}
     */
	static Intent newLoadIntent(Context context, String filename) {

		// Builds an explicit intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio358318_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; when the extra is missing,
		// onHandleIntent falls back to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public Audio358318_PlaylistManager() {
		super("Audio358318_PlaylistManager");
	}

	/**
	 * Returns a built playlist only if the load was neither cancelled nor failed and the playlist
	 * is not too old. Otherwise it returns null, with the reason recorded by setStatus; on
	 * cancellation the status the caller set is left in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Kept in the field so that a CANCEL or onDestroy can mark it cancelled while load runs.
		playlistStore = new Playlist.PlaylistLoader();

		if(playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent in load does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				//If the load was cancelled or failed, don't return any playlist.
				if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {

					//check age, if required
					final long playlistAge = now - playlistStore.timestamp;
					// Example: maxAgeMillis 86400000 and a timestamp two days old give an age of
					// 172800000, so the playlist is STALE. A timestamp in the future gives a
					// negative age, which is also stale. A maxAgeMillis of 0 never counts as
					// stale.
					boolean playlistIsTooOld = (maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge  > maxAgeMillis));

					if(playlistIsTooOld) {
						setStatus(PlaylistStatus.STALE);
					} else {

						playlist = playlistStore.build(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch has to stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works when the service is not running; it returns UNKNOWN
	 * when no status has ever been stored. valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName = PlaylistStatus.UNKNOWN.name();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS)) {
			statusName = sharedPreferences.getString(KEY_STATUS, statusName);
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	/**
	 * @return The prefix for actions and broadcasts.
	 */
	public static String getPrefix() {
		return pkg + ".";
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE intents will use, without going through a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio358318_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the current playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or an empty filename never reaches the loader; the error broadcast
		// leaves out the filename when it is null.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			
			// The SAVING status set just above makes onDestroy leave this loader alone, so a save
			// is not cancelled midway.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if(playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					//	Notify other tasks that the playlist has been saved
					Intent intent = new Intent();
					intent.setAction(AUDIO_PLAYLIST_MANAGER_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// The saved broadcast carries only the filename; receivers fetch the playlist
					// through getCurrentPlaylist.
					broadcastManager.sendBroadcast(intent);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if(preferencesEditor != null) {
				preferencesEditor.putString(KEY_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so every caller runs setStatus first to make the broadcast
	 * report the current reason.
	 */
	private void broadcastError(String filename, String duplicatePlaylistId) {
		
		//	Notify other tasks that there has been an error
		Intent intent = new Intent();
		intent.setAction(AUDIO_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(duplicatePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, duplicatePlaylistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read SharedPreferences on every call rather than the field, so they can be
	 * used from outside the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before onHandleIntent, because every broadcast depends on this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
    @Override
    public void onDestroy() {

		// Cancel a running load, unless a save is in progress.
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && (playlistStore.isPending() || playlistStore.isRunning())) {

			// A running load is cancelled by setting its state directly; during SAVING this is
			// skipped.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

        // The expander is cancelled no matter what the status is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
    
	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
    protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the extras are checked, so the status reflects the
				// request even if it fails right away.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from newLoadIntent carry 0 and so skip the age check; other senders get
                // the one-day default when they omit the extra.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					//	Should never get here!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
                    //Tries to load playlist
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

					//If we've been cancelled while loading/expanding, don't go on.
					if(	cancelled ||
                        ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {

						// Cancellation wins over a successful load. The expander check can match
						// an expander left over from an earlier EXPAND in this instance.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

                        //We loaded the playlist: broadcast it with its id.
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(AUDIO_PLAYLIST_MANAGER_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            //Set the current playlist before broadcasting.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // The playlist is not sent in the broadcast; receivers get it from
                            // getCurrentPlaylist, which is why currentPlaylist is assigned first.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {

                        //We didn't load the playlist: it was stale, missing or couldn't be read.
                        Intent intent1 = new Intent();
                        intent1.setAction(AUDIO_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING. It is
                        // also ERROR_LOADING when the loader failed without throwing.
                        intent1.putExtra(EXTRA_STATUS, status.name());

                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

                // Using the local copy keeps the playlist the same for the whole expansion even if
                // setCurrentPlaylist or another intent replaces the static one.
                final Playlist tmpPlaylist = currentPlaylist;   //Local copy of the current playlist.
				String duplicatePlaylistId = null;
				Playlist playlist = null;
				if(tmpPlaylist != null) {
					duplicatePlaylistId = tmpPlaylist.id;

					// Each resource id falls back to 0 when its extra is missing.
					final int resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, but a null one passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancellation is checked once before expanding; the return skips both the
					// expansion and the outcome handling below.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylist.id);
						return;
					} else if(tmpPlaylist != null) {
						
						final Resources resources = getResources();
						if( resources != null) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it during addTracks or build; it starts with the current playlist's
							// id and title.
							playlistExpander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);

							if( playlistExpander != null) {
								final String[] streamNames = resources.getStringArray(resourceId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								//Copy the playlist's details to the expander.
								{
									playlistExpander.description = tmpPlaylist.description;
									playlistExpander.imageUrl = tmpPlaylist.imageUrl;
									playlistExpander.author = tmpPlaylist.author;
									playlistExpander.link = tmpPlaylist.link;
								}
								
								playlist = playlistExpander.addTracks(streamNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during addTracks or build is reported as cancelled
					// even when build returned a playlist.
					if(((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(playlist);

						//broadcast the playlist before saving it
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(AUDIO_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//Set the current playlist before broadcasting.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}

						if( saveAfterExpanding) {
							// The save runs after the broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// The error includes the id of the playlist that was being expanded, so
						// receivers know which one failed.
						broadcastError(null, duplicatePlaylistId);
					}
				} else {
					// No current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, or the
                // filename is null or empty, the status becomes ERROR_SAVING.
                savePlaylist (currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here: cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		//	Pick up the CANCEL 
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so the flag and
			// the cancel calls reach work already running on the worker thread.
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			//	Stop the service.
			stopSelf();
		}

		// The super call also queues the CANCEL intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
