/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field shared with the rest of the package, and each
 * outcome is announced through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static readers such as isLoading can check
 * progress from any ContextWrapper. A CANCEL intent is caught in onStartCommand on the main
 * thread, which sets flags and stops the active loader or expander; the handlers check those flags
 * after their blocking work to choose between the success and cancelled broadcasts. Error
 * broadcasts carry whatever status was set just before them, so setStatus must come before
 * broadcastError.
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

public class Audio357288_PlaylistManager extends IntentService {

	// the current playlist
    private static Playlist currentPlaylist;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app806925.Audio357288.PlaylistManager.";
	}

	// sends the broadcasts of this service
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread; loadTask and expandTask are kept in fields so a
     * CANCEL can reach the task that is running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so a later LOAD or EXPAND
     * handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelRequested;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio357288_PlaylistManager() {
		super("Audio357288_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// broadcastManager must exist before any intent is handled, since every outcome, success
		// or error, is sent through it.
		super.onCreate();
		// Set up the broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, because savePlaylist also writes through loadTask;
		// during any other status a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap;
	 * each branch sets its in-progress status first so readStatus reports it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is one day, when the sender gives no max age;
				// createLoadIntent sends 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty name fails at once with ERROR_LOADING, and no load is tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the blocking load: a CANCEL arriving meanwhile sets
                // cancelRequested or cancels the loader, and either one sends CANCELLED_LOADING
                // instead of a result. An expander left over from an earlier EXPAND also counts if
                // it was cancelled.
                if (!cancelRequested && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent bc = new Intent();
                            bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only on this path, and before the
                            // broadcast is sent, so a receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                            bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bc);
                        }
                    } else {
                        final Intent bc = new Intent();
                        bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadPlaylist set (STALE, NOT_FOUND,
                        // ERROR_LOADING).
                        bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
                        bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    // Overrides whatever status loadPlaylist left behind, even FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist, so a successful LOAD or
				// setCurrentPlaylist must come first; otherwise ERROR_EXPANDING is sent with
				// neither filename nor id.
				final Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                final String plId = pl.id;
				// Each of the four ids is read as a string array resource and passed to addTracks
				// in the order files, titles, descriptions, track types.
				final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
				// The save flag counts only when the filename is not the empty string; a missing
				// filename still passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
                // A CANCEL that arrived before this intent was handled stops the expand before any
                // resources are read.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                    return;
                } else {
                    if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            this.expandTask = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if(expandTask != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carry the playback state across so the expanded playlist resumes
                                // at the same track. Its position is not carried: nothing in the
                                // app reads a playlist's position back.
                                expandTask.repeatMode = pl.repeatMode;
								expandTask.currentIndex = pl.getCurrentIndex();
								expandTask.shuffleMode = pl.shuffleMode;
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so a playlist built after cancel() is
                // thrown away and currentPlaylist keeps the unexpanded one.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, plId);
                }
                else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist that becomes current.
					AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent bc = new Intent();
                        bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only after AudioService has been told, then receivers get the
                        // new id.
                        currentPlaylist = playlist;
                        bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bc);
                    }
                    // savePlaylist changes the status to SAVING and then to SAVED or ERROR_SAVING,
                    // so EXPANDED is not the final recorded status in this case.
                    if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
                } else {
					// Reached when no playlist was built, for example when getResources returned
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current; with none, or with no filename, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME");
                Playlist pl = currentPlaylist;
				savePlaylist(pl, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so only here
	 * can a CANCEL reach work already in progress. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;		// set a flag indicating cancellation is expected
				// cancel any running load task
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels the tasks a second time.
				stopSelf();
			}

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough. Each null return leaves a status giving the reason, except a cancelled load, which
	 * keeps LOADING for onHandleIntent to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			try {
				// Taken before load. A timestamp later than this gives a negative age, which also
				// counts as stale. Example: max 86400000 with a file stamped 90000000 ms earlier
				// gives STALE.
				final long startTimeMillis = System.currentTimeMillis();
				loadTask.load(Audio357288_PlaylistManager.this, filename);
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {       // neither cancelled nor failed
                    long ageMillis = startTimeMillis - loadTask.timestamp;
                    // A max age of 0 or less skips this check, so with createLoadIntent's 0 even a
                    // file stamped a year earlier is used.
                    if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is told after FRESH is stored and before the caller broadcasts.
                    final Playlist loadedPlaylist = loadTask.build(Audio357288_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
                if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
        return null;
	}

	/**
	 * Saves through a PlaylistLoader wrapping the playlist, which replaces loadTask, so a CANCEL
	 * marks this saver while onDestroy leaves it alone during SAVING. A null playlist, a null or
	 * empty filename and an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist saveablePlaylist, final String filename) {
		final boolean isValidFilename = !(saveablePlaylist == null || filename == null || "".equals(filename));
		if (isValidFilename) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(saveablePlaylist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(Audio357288_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success
				final Intent bc = new Intent();
				bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bc);
				// Returning here skips the shared error handling below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// in case of invalid parameters (including invalid filename) or if an I/O error occurred do this error handling
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so a
	 * readStatus call made right after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when they
	 * are not null, so receivers must treat both as optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bc = new Intent();
		bc.setAction(getActionPrefix() + "broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
			bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		}
        if (playlistId != null) {
            bc.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		broadcastManager.sendBroadcast(bc);
	}

	/**
	 * May be null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise the stored enum name is
	 * turned back into a value with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev731714.app806925.Audio357288.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Counts EXPANDING as loading too, so callers see both phases as one busy state.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * True during a save or an expand, which can itself end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

	/** Helper method to create an Intent with the LOAD action and the required parameter. */
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		// The explicit class makes the intent start this service directly, and the null data Uri
		// leaves only the action for onHandleIntent to match.
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio357288_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		// never consider a playlist too old to be used
		return intent;
	}
}
