/*
 * Plays one playlist at a time through a single MediaPlayer and reports every change by local
 * broadcast. Control arrives as started intents in onStartCommand, and as direct calls from bound
 * screens and from playlist managers through the static instance. play(index) releases the old
 * player, builds a new one for an asset or a URI, and prepares it asynchronously. onPrepared
 * starts it, onCompletion picks the next track from the playlist's repeat and advance rules, and
 * onError stops. Every state change goes through setState, which mirrors it into the playlist,
 * moves the service into or out of the foreground and broadcasts it.
 */
package com.mivorio.dev731714.app806925;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind it with the START action and hand it their
 * playlist; PLAY (with TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS are started intents. Every
 * change is sent as a local broadcast: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR. While it plays it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from setDataSource until onPrepared. Stopped is also the state before
     * anything has played.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Action, extra and broadcast names are built from these prefixes, e.g. ACTION + "PLAY" gives
     * com.mivorio.dev731714.app806925.audio.action.PLAY.
     */
    private static final String PACKAGE = "com.mivorio.dev731714.app806925.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' calls. */
    private static AudioService instance;

    /** The track to start at when a playlist handed over later starts by itself. */
    public int startIndex;
    /**
     * It is read only in onPlaylistLoaded. There it starts a stopped service when a playlist the
     * same as its own is handed over again.
     */
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY for a playlist the service does not hold waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * The load intent is kept so onPlaylistExpanded can send it again with the same pending id and
     * index.
     */
    private PendingIntent pendingLoadIntent;
    private LocalBroadcastManager broadcastManager;
    /**
     * The static callbacks post onto the main looper, so the pending fields and the player are
     * only touched on the thread where onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points to this service, so an older service's
        // teardown cannot wipe a newer one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens receive the service itself through the binder and call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // PLAY has three cases. A playlist id with a load intent, for a playlist other than
            // the held one, waits for that playlist. A paused player resumes when no index is
            // given or the index points at the paused track. Anything else plays.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, load);
            } else if (state == PlaybackState.Paused && (index < 0
                    || playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem))) {
                resume();
            } else {
                // With no index it plays the playlist's current track, at least 0. E.g. a current
                // index of -1 plays track 0, while an out-of-range index makes play return without
                // doing anything.
                play(index < 0 && playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance returns false, NEXT leaves playback as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            // An empty playlist is skipped. Otherwise the track that previous selects plays from
            // its start.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Stores the PLAY and fires the load intent. The request completes when onPlaylistLoaded
     * arrives with the same id. If the intent was cancelled, the wait is dropped and ERROR is
     * broadcast.
     */
    private void waitForPlaylist(String playlistId, int index, PendingIntent load) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = load;
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            sendError(getString(R.string.error_unable_to_load_playlist));
        }
    }

    /** A playlist manager loaded a playlist: a PLAY waiting for it plays now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once, so the posted runnable acts on this service even if the
        // static field changes before it runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A pending PLAY for this id wins, and its index -1 becomes 0. Otherwise a
                    // reload of the held playlist starts at startIndex, but only with autoStart
                    // set and the service Stopped.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(Math.max(service.pendingTrackIndex, 0));
                    } else if (service.autoStart && service.playlist != null && service.playlist.isSameAs(loaded)
                            && service.state == PlaybackState.Stopped) {
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist and saves it next: a PLAY waiting for it loads the
     * saved file again.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a pending PLAY for the same id reacts. It sends the stored load intent
                    // again with the same index.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        service.waitForPlaylist(service.pendingPlaylistId, service.pendingTrackIndex,
                                service.pendingLoadIntent);
                    }
                }
            });
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The player is not touched here, so the current track keeps playing until the next play
        // call.
        this.playlist = playlist;
    }

    /** Whether a playlist handed over by its manager starts playing by itself, at startIndex. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded into the player, playing or paused. */
    public boolean hasTrack() {
        // Preparing is excluded, so duration and position stay -1 until onPrepared has started the
        // player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLive();
    }

    /** The track's length in milliseconds, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The playing position in milliseconds, -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public String getNowPlayingText() {
        // Never null, so it can go straight into the notification title and broadcasts.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist this reports sequential order and no repeat, and setRepeatMode then
        // does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    private void play(int index) {
        // A missing playlist or an invalid index returns without any state change or broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the index moves, so at most one player exists.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // An asset path is relative to the playlist folder, e.g. folder music and uri
                // a.mp3 open music/a.mp3 from the assets.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? currentItem.uri
                        : playlist.folder + "/" + currentItem.uri;
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing and the track and text broadcasts go out before prepareAsync, so screens
            // update while the track buffers.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset or a bad URI, drops the half-built
            // player, stops and sends an ERROR naming the track.
            release();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.unable_to_play_track, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This is the only place that turns a prepared track into Playing, and so the first point
        // where the service enters the foreground.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end: the same track again, the next one, or a stop at the list's end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the current index without calling advance.
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        release();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.unable_to_play_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        // Stopping twice sends STATE_CHANGED only once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * The state is left unchanged here. Callers set it themselves.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist gets the same state, so code holding the playlist sees what the service
            // is doing.
            playlist.playbackState = newState;
        }
        // Playing enters the foreground with a freshly built notification. Paused leaves the
        // foreground but keeps the notification, and Stopped removes it. Preparing changes
        // neither.
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        // PLAYER_TYPE is 0 in every broadcast from this service.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /** The notification opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without an owner class the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters name that category
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
