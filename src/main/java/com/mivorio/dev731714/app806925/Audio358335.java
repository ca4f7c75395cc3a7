/*
 * Shows one playlist of audio tracks in a RecyclerView, with player controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * loaded from a saved JSON file or expanded from resource arrays by the
 * Audio358335_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into the playlist field and syncs into the audio service. Player
 * state reaches the UI through AudioServiceReceiver broadcasts and through a once-a-second polling
 * runnable that moves the seek bar and time labels. Row context menus set a track as a system
 * sound, share it, show track info through two chained dialogs, or manage its cache entry. onStart
 * binds the services and registers the receivers and onStop undoes both, so the service and
 * receiver fields are usable only between those two calls.
 */
package com.mivorio.dev731714.app806925;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click and context-menu listener for PlaylistAdapter rows as well as for the control
 * buttons, so row positions arrive in onItemClick and onCreateContextMenu and button clicks in
 * onClick.
 */
public class Audio358335 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The parent class names come from a string-array resource, so the list can change without
     * changing this class.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared static checker using the key "material".
     */
    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () { return true; }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isDetailActivity () { return false; }

    private int toolbarColor;

    /**
     * Called with the toolbar's sampled colours; a background of -1 leaves the control strip's
     * colour alone, while the text colour always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady (int background, int textColor) {
        // -1 is the "no colour" marker here, so a real colour whose int value is -1 would also be
        // ignored.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        // Passing -1 through makes applyThemeColors look the text colour up from the toolbar theme
        // instead.
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean enabled = true;

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event"; the callers
     * in this class call it without using the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Request codes for the storage permission flow, one per kind of sound.
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;

    // Sound types passed on to SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * Sound types are kept apart from the request codes above: alarm is request code 3 but sound
     * type 4, so request codes must be translated before reaching setAsSound or getSoundTypeName.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Together these park one "set as sound" job while a permission dialog or the settings screen
     * is up; -1 in either means no job, and every cancel, deny and completion path puts both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Records the job first so that dialog and permission callbacks can resume it, then takes one
     * of three paths: a rationale dialog when the user has denied before, a direct permission
     * request, or running the job at once when storage writing is already granted. The request
     * code used for the permission request equals type, which lets onRequestPermissionsResult tell
     * which sound was wanted.
     */
    private void setSoundOrRequestPermission(final int type, final int index) {
        // Stored before any asynchronous step, because onRequestPermissionsResult reads
        // pendingTrack rather than a parameter.
        pendingRequestCode = type;
        pendingTrack = index;
        // WRITE_EXTERNAL_STORAGE is a runtime permission from Marshmallow on; on older platforms
        // ContextCompat reports it granted when declared in the manifest, so the job runs
        // immediately.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the app has asked before and the user declined without choosing not to be
            // asked again, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons of showConfirmDialog, so
                                // which tells OK (BUTTON_POSITIVE) from Cancel (BUTTON_NEGATIVE).
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Reset pending job and exit.
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    // Re-asks with pendingRequestCode, which was set to type just
                                    // above, so the result still carries the sound kind.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Start the permission request again.
                                        ActivityCompat.requestPermissions(Audio358335.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    // Any other button value is treated like Cancel so a job is
                                    // never left parked without a dialog.
                                    default:
                                        // Reset pending job and exit.
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with Back or an outside tap also drops the
                            // job.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending job and exit.
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Permission has already been granted; we can tackle the
            // job at hand.
            switch (type) {
                // Maps each request code to its sound type, for example SET_ALARM_REQUEST_CODE 3
                // becomes SOUND_TYPE_ALARM 4; a type outside 1 to 3 matches no case and nothing is
                // set, but the job is still cleared below.
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(index, SOUND_TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setAsSound(index, SOUND_TYPE_ALARM);
                    break;
            }
            // The job finished synchronously, so nothing may remain parked for a later callback to
            // replay.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks in this order, stopping with a toast at the first failure: external storage mounted,
     * playlist present, item found at index, item not a live stream, and for ringtones only, a
     * telephony-capable device. On success it hands the item, the playlist folder and the sound
     * type to SetRingtoneService with startService; the sound is set there, not here. Called both
     * directly and from onRequestPermissionsResult with the parked track.
     */
    private void setAsSound(int index, final int soundType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media.
            final Playlist pl = playlist;
            if (pl != null) {
                final AudioItem item;
                if (pl.isValidIndex(index)) {
                    item = pl.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with the
                    // sound's display name in the message.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isCellularPhone is false only for devices reporting no phone radio, so a
                    // ringtone request on such a device is refused here as well as hidden in the
                    // context menu.
                    if (!isCellularPhone() && soundType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item travels as an extra, so AudioItem must be Parcelable or
                    // Serializable; the extra keys must match the ones SetRingtoneService reads.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                    intent.putExtra("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // Uses getSoundTypeName, which throws for anything other than the three SOUND_TYPE
            // values.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a SOUND_TYPE value into its display string for messages; passing a request code such
     * as 3 reaches the default branch and throws.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Fails loudly instead of showing a message with a wrong sound name.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Treats the device as a phone unless TelephonyManager explicitly reports PHONE_TYPE_NONE;
     * when the service is unavailable (null) it also counts as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so this returns false and the
        // ringtone menu item is not added.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the text in statusText even when no title view exists yet, because onSaveInstanceState
     * saves statusText and onCreate restores the title from it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is looked up lazily and cached; playTrack and onStop set titleView to null to
        // force a fresh lookup.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reuses one Toast so quick repeated shuffle or repeat toggles replace the message instead of
     * queueing several toasts; null or empty messages show nothing.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text once and then only updated with setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * progressPending means the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu must apply it; both flags survive recreation through the instance state.
     */
    private boolean progressPending;
    /**
     * refreshPending decides whether the refresh item stays in the options menu; it is set when
     * the playlist can be expanded from resources.
     */
    private boolean refreshPending;

    /**
     * Held so onStop can cancel a running sync and drop the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache state of every playlist track in line with the files
    // on disk and with what the player is currently doing.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio358335 owner;

        /**
         * Runs on a background thread and walks the playlist, comparing each tracked cache entry
         * with the files on disk and with the player, and returns whether any entry changed so
         * onPostExecute can redraw the rows. With an audio service it also fixes playing states;
         * without one it only checks pinned and downloaded entries. Nothing happens unless both
         * the playlist and the cache service are present.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean listChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run; when downloadOnWifi is false every pinned
                // entry gets unpinned and every downloaded entry is reset, because the file check
                // below is AND-ed with it.
                final boolean downloadOnWifi = NetworkUtils.isCacheEnabled();
                final boolean autoCache = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The current item is only taken from the service when the service plays this
                    // very playlist; otherwise each item is compared against AudioItem.empty().
                    boolean playlistIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked once per item, so cancel(true) from onStop ends the scan before
                        // the next item rather than mid-item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Untracked items skip the cache checks but can still be marked as the
                            // playing item below.
                            if (owner.cacheService.isTracked(itemKey)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemKey);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is off, is unpinned.
                                if (cacheItem.pinned) {
                                    // Make sure the item has been downloaded, if not then unpin it.
                                    if (!(downloadOnWifi && owner.hasCachedFile(cacheItem.key))) {
                                        owner.cacheService.setItemFlag(itemKey, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure it is still on disk, if not then update its state.
                                    if (!(downloadOnWifi && owner.hasCachedFile(cacheItem.key))) {
                                        owner.cacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        // Make sure it's pinned.
                                        owner.cacheService.setItemFlag(itemKey, true);
                                    }
                                    // Set in both branches, so any downloaded entry makes the rows
                                    // refresh even when only its pin flag was reasserted.
                                    listChanged = true;
                                }
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Two cases: when autoCache is off or the entry is not QUEUED, an
                                // entry left PLAYING or STREAMING for a track that is not the
                                // current one becomes STOPPED; when autoCache is on and the entry
                                // is QUEUED, a cacheable non-live track is handed to downloadItem.
                                // Example: autoCache true, state QUEUED, cacheable file track
                                // gives a download request.
                                if (!autoCache || oldState != CacheItem.CacheState.QUEUED) {
                                    // Fix-up orphaned items
                                    if ((oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) &&
                                            (!playlistIsCurrent || !itemIsCurrent)) {
                                        owner.cacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                                else if (item.isCacheable()) {
                                    // Live streams cannot be downloaded, so queued live entries
                                    // are left as they are.
                                    if (!item.type.isLive()) {
                                        owner.cacheService.downloadItem(item.uri);
                                    }
                                }
                            }
                            // The current track mirrors the service: playing and streaming gives
                            // STREAMING, playing from a file gives PLAYING, paused gives PAUSED;
                            // this runs even when the item was not tracked before.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(itemKey, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        owner.cacheService.setItemState(itemKey, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(itemKey, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                                // If the service is preparing or stopped we don't do anything.
                            }
                        }
                    }
                }
                else {
                    // We're not playing so it's a simpler case.
                    final int size = owner.playlist.size();
                    // Same pinned and downloaded checks as the branch above, but without touching
                    // playing states because no player is bound.
                    for (int i = 0; i < size; ++i) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        // track.uri is the cache key, matching the itemKey used in the other
                        // branch.
                        if (track != null && owner.cacheService.isTracked(track.uri)) {
                            CacheItem item = owner.cacheService.getItem(track.uri);
                            if (item.pinned) {
                                if (!(downloadOnWifi && owner.hasCachedFile(item.key))) {
                                    owner.cacheService.setItemFlag(track.uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!(downloadOnWifi && owner.hasCachedFile(item.key))) {
                                    owner.cacheService.setItemState(track.uri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    owner.cacheService.setItemFlag(track.uri, true);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
            }
            // false also when the playlist or cache service was missing, so onPostExecute then
            // does nothing.
            return listChanged;
        }

        /**
         * Runs on the UI thread after doInBackground; a task cancelled meanwhile leaves the list
         * untouched.
         */
        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // Guards against drawing into an activity that has already stopped and cancelled the
            // task.
            if(isCancelled()) {
                return;
            }
            // Refreshes the whole adapter since the changed rows are not recorded.
            if (listChanged) {
                if (owner.list != null) {
                    RecyclerView.Adapter adapter = owner.list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * False for a missing cache service or a null or empty key; otherwise true only if a file
     * exists at the path the cache service gives for that key.
     */
    private boolean hasCachedFile(String cacheKey) {
        return cacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(cacheService.getFilePath(cacheKey)).exists();
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows for a live stream. With a real stream
     * status, the title becomes the item title, two line breaks and the song title, for example
     * "Radio" and "Song" give "Radio\n\nSong" where the separator is "\n", and the details list
     * online state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are always cleared, so those dialog sections stay hidden.
     */
    private void applyTrackInfo (AudioItem item, StreamStatus info) {
        String details;
        // The empty status is detected by reference comparison with StreamStatus.empty(), not by
        // equals.
        if (info != null && info != StreamStatus.empty()) {
            String crlf = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            details =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                            + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            details = "";
        }

        // The details go into the shoutcast section; an empty string hides that section in the
        // dialog.
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the stream.
        trackInfoDescription = item.description;
    }

    /**
     * Content of the track info dialog; onSaveInstanceState writes all of these and onCreate reads
     * them back, so an open dialog keeps its text and description scroll position across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog should start or
     * continue a fetch, and it is saved under "GettingTrackInfo" so the fetch restarts after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The URI of the last live stream whose metadata came back empty; volatile so a write is
     * visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URI other than the last failing one; a null URI gives false, which makes
     * the progress dialog show an empty status without fetching.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A row tap plays that row's track.
     */
    @Override
    public void onItemClick (int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * These group ids must stay distinct from the CONTEXT_MENU ids because onContextItemSelected
     * dispatches on the group id across both sets.
     */
    private static final int CACHE_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_MENU_DOWNLOAD = 12;
    private static final int CACHE_MENU_CANCEL = 13;
    private static final int CACHE_MENU_PLAY = 14;
    private static final int CACHE_MENU_STREAM = 15;
    private static final int CACHE_MENU_PAUSE = 16;
    private static final int CACHE_MENU_STOP = 17;
    private static final int CACHE_MENU_RESTART = 18;
    private static final int CACHE_MENU_DELETE = 19;

    /**
     * The group id of each added item names the action and the item id carries the row position,
     * which onContextItemSelected reads back. An action appears only when its flag allows it; with
     * the flag values this class assigns, only track info and share are added.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int position) {
        // No menu is built for an invalid position, so later handlers can assume the position was
        // valid when the menu opened.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(CONTEXT_MENU_TRACK_URL, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs a telephony-capable device, matching the check in setAsSound.
        if (ringtoneAllowed && isCellularPhone()) {
            menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * onCreate passes 0 while track info is pending and one day otherwise; onRestart always passes
     * one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.LOAD", null, this, Audio358335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358335_playlist.json");
        // Sent as a long, so callers pass millisecond counts such as 24 * 60 * 60 * 1000 =
        // 86,400,000.
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays: the expander sets the key, source, current
     * shuffle and repeat modes and this class as owner, its built playlist is handed over through
     * the static setCurrentPlaylist, and the service gets the array ids and is told to save
     * afterwards. The refresh spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio358335/playlist_806925_731714_358335";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService, so the manager already holds this playlist when the intent is
        // processed.
        Audio358335_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358335_track_files);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358335_track_titles);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358335_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358335_track_types);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358335_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner now, or marks it pending if the options menu does not exist yet.
        updateRefreshItem();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad container after the base class's delayed handling.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * there keep them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Assumed non-null after onCreate; several methods call list.getAdapter() without a check.
     */
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; null means spinner changes must
     * wait for the menu.
     */
    private MenuItem refreshItem;

    private Toast toast = null;
    private View trackInfoView;
    /**
     * Gates filling the track info dialog in onPrepareDialog; the OK button and cancelling clear
     * it, showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * When true, the first chance with a bound service plays track 0 and then clears it.
     */
    private boolean playlistNeedsLoad;
    /**
     * Whether the playlist can be expanded from resources; it decides loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean configRetained;
    /**
     * The display rotation as seen in onCreate; -1 until then or when no display was found.
     */
    private int displayRotation = -1;

    /**
     * Ids for the showDialog and onCreateDialog dialog mechanism; removeDialog discards the cached
     * dialog so the next show builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Group ids for row context menu actions; 5 is not used by this class.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_URL = 6;

    /**
     * Resource id passed to StringResolver.resolve for the fallback share text; this class leaves
     * it at -1.
     */
    int sharePlaceholderId = -1;

    /**
     * The playlist shown in the list; it may be the very same object the audio service holds after
     * onServiceConnected or syncPlaylist.
     */
    private Playlist playlist;

    /**
     * Last title text shown, saved across recreation and compared with the no_track text to decide
     * whether to clear the title.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Defaults until applyThemeColors replaces them; iconTint dims the shuffle and repeat icons
     * when those modes are off.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it may still point at the service after
     * onStop unbinds.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true on connection; bindRequested is set as soon as bindService is
     * called, so onStart and playTrack do not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate both the context menu entries and the handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the row share action and shareVisible the toolbar share item.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggles the current time label each time the timer runs it, which makes the time blink while
     * paused; the receivers and onStop stop it and force the label visible so it is not left
     * hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not exist yet, in which case the flag does not flip either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables
     * touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Connection for the audio service; on connect it reconciles the service's playlist with this
     * one and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // bind the service
            audioService = (AudioService)((ServiceBinder)boundService).serviceRef.get();
            // Set before updatePlayerControls so later playTrack calls use the bound path.
            serviceBound = true;
            updatePlayerControls();
            // A service already paused on this playlist makes the time blink at once.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without auto-start; a service holding the
                // same list keeps its own instance, which is adopted here and in the adapter so
                // rows show its current index and state.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    // From here on the activity and the service share one Playlist object.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit auto-play track wins over playlistNeedsLoad, and both end cleared so
                // a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistNeedsLoad = false;
                }
                else if (playlistNeedsLoad) {
                    playTrack(0);
                    playlistNeedsLoad = false;
                }
            }
            // The modes are read from preferences again because the service may have changed them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private CacheConnection cacheHolder;
    private boolean cacheBound;

    /**
     * Connection for the cache service, which selects its cache files as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // bind the service
            cacheService = (AudioCacheService)((ServiceBinder)boundService).serviceRef.get();
            // switchTo runs before prefetch; this activity's cache file is set only after
            // the shared one is selected.
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.prefetch("Audio358335_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheHolder is dropped together with the connection.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Turns audio service broadcasts into UI updates, but only while the service plays this
     * activity's playlist, so another playlist's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action, error included, is ignored for other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a name that is not a PlaybackState and for a missing
                // extra.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // A new track starts: show its title, switch to the pause button, stop
                    // blinking and reset the position to zero.
                    case Preparing:
                        // Show initial item title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may not have been looked up yet, so it is found here before
                    // resetting.
                    case Stopped:
                        // Needed because onStop sets seekBar to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear the title so the stopped track isn't shown as playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerControls sets the seek bar range and restarts position polling
                    // for the new track.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseVisibility(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Pause keeps the position but blinks the time label until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows so the playing row shows its new state.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are dropped while no seek bar has been found.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev731714.app806925.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track text.
                String title = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    // While the player is stopped, an existing title is cleared instead.
                    if (audioService != null) {
                        // Example: a text arriving after a stop, while the title shows a track
                        // name, blanks the title instead of naming the stopped track.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app806925.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message leaves it unchanged.
                final String text = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service once a second and moves the seek bar and current time; each run posts the
     * next only while the service is playing, so the chain ends on the first run after playback
     * stops. updatePlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // -1 is the service's "no position" value; the bar is set to it as given and
                    // the label shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Posting through the seek bar ties the callback to the view's handler.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The dialog manager calls this once per id until removeDialog discards it; the info dialog
     * keeps its inflated view in trackInfoView for onPrepareDialog, and the progress dialog's
     * cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate because fetches report no progress, only a result or an error.
                ProgressDialog gettingInfo = new ProgressDialog(this);
                gettingInfo.setMessage(this.getString(R.string.getting_track_info));
                gettingInfo.setIndeterminate(true);

                gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists; removeDialog makes the next request build
                        // and prepare a fresh dialog, which starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Without this the cached dialog would be shown again without
                            // re-running the fetch setup.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return gettingInfo;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog: the info dialog copies the trackInfo fields into its sections, and
     * the progress dialog starts fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // After recreation the dialog can be restored before showingTrackInfo is true;
                // then its contents are left alone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown together when the
                    // value is non-empty and all hidden with GONE otherwise; album, year,
                    // shoutcast and description below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textArtist != null) {
                            textArtist.setText(trackInfoArtist);
                            textArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textArtist != null) {
                            textArtist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textAlbum != null) {
                            textAlbum.setText(trackInfoAlbum);
                            textAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textAlbum != null) {
                            textAlbum.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textYear != null) {
                            textYear.setText(trackInfoYear);
                            textYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textYear != null) {
                            textYear.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textShoutcast != null) {
                            textShoutcast.setText(trackInfoShoutcast);
                            textShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textShoutcast != null) {
                            textShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textDescription != null) {
                            textDescription.setText(trackInfoDescription);
                            textDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll within; the offset comes from
                            // onSaveInstanceState.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Before layout, scrollTo would be limited by a zero-height child.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textDescription != null) {
                            textDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Start getting track info.
                if (pendingItem != null) {
                    // Live streams are queried for stream metadata, unless this URI is the one
                    // that last returned nothing.
                    if (pendingItem.type.isLive()) {
                        // Example: if lastBadHtml equals this item's URI, no request is made and
                        // an empty status is shown straight away.
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onResult(StreamStatus trackInfo) {
                                    Audio358335.this.showTrackInfo(item, trackInfo);
                                }
                                @Override
                                public void onError(String message, int code) {
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            });
                            // The job fields are set before execute, so the error callback and
                            // onDestroy see the running task.
                            pendingItem = item;
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            // An empty status makes showTrackInfo show just the item's title and
                            // description.
                            showTrackInfo(pendingItem, StreamStatus.empty());
                        }
                    }
                    else {
                        // Start getting track info
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // A null result closes the progress dialog without showing info; a real
                        // result is handed to Audio358335TrackInfoLoadedListener with this
                        // activity and the item.
                        final TrackInfoListener handler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Runs in whatever context the info task delivers results in.
                                if (trackInfo != null) {
                                    new Audio358335TrackInfoLoadedListener(Audio358335.this, item).onTrackInfo(trackInfo);
                                }
                                else {
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        };
                        // Bundled tracks are read from the APK's assets and other tracks from
                        // their URI.
                        if (item.isAsset()) {
                            AssetInfoTask aitask = new AssetInfoTask(handler);
                            infoTask = aitask;
                            try {
                                String assetName = item.uri;
                                // A non-empty playlist folder prefixes the asset path, for example
                                // folder "music" and URI "a.mp3" give "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetName = playlist.folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                aitask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String description = getString(R.string.track_has_no_information);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            // In this fallback the item description goes into the
                                            // shoutcast section and the no-information text into
                                            // the description section.
                                            trackInfoShoutcast = item.description;
                                            trackInfoDescription = description;
                                            showingTrackInfo = true;
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks are queried by URI in a background task.
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // We need to do this in a handler to allow the update to work as it can be called when the app is not active.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Receives stream metadata, possibly from a background callback: it clears the job fields at
     * once, then on the UI thread replaces the progress dialog with the info dialog.
     * applyTrackInfo must run before showDialog because onPrepareDialog reads the fields it sets.
     * A live stream that returned no status is remembered in lastBadHtml so the next request for
     * it skips the network.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        // Cleared before posting, so a recreation in between does not restart the fetch.
        infoTask = null;
        pendingItem = null;
        // We need to do this in a handler to allow the update to work as it can be called when the app is not active.
        if (uiHandler != null) {
            // Posting defers the dialog work to the main thread even when this is called from
            // another thread.
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Also resets the scroll offset to zero for the new content on the next line.
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Runs after showDialog, so the first failed fetch still shows its empty
                    // dialog and only later requests are skipped.
                    if ((trackInfo == null || trackInfo == StreamStatus.empty()) && item.type.isLive()
                            && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets up the toolbar, the player controls and the list, restores the track info and menu
     * state from instanceState, then obtains a playlist: loading the saved file for an expandable
     * playlist, building it from resources otherwise, or waiting when the manager is already busy.
     * Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Used by onStart and onStop for receiver registration.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358335_activity_title);

        // The player controls are inflated into the stub at runtime.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The control buttons all report to this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next are not cached because onClick only needs their ids.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next line uses the view without a null check.
        list = (RecyclerView)findViewById(R.id.recycler);

        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys must match those used there.
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one in onSaveInstanceState.
            lastBadHtml = instanceState.getString("LastBad7Html");

            AudioItem item = instanceState.getParcelable("GettingTrackInfo");
            pendingItem = item;

            // A fetch that was in progress makes the playlist load below pass 0 as the age limit.
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time.
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Menu state is restored so a spinner that was running reappears once the menu is
            // created.
            progressPending = instanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; the track is played when the service connects or the
            // list is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start never auto-plays track 0 by itself.
        playlistNeedsLoad = false;

        // While the manager service is loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audio358335_PlaylistManager.isLoadingOrExpanding(this)) {
            // Scan the assets from which we can create the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio358335_track_types,
                    R.array.Audio358335_track_files);
            // An expandable playlist keeps the refresh item and is loaded from its saved file.
            if (playlistExpandable) {
                refreshPending = true;
                // 0 while track info is showing or being fetched, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day; it fits in an int and widens to long.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio358335/playlist_806925_731714_358335";
                Playlist.PlaylistExpander withResources =
                        expander.withResources(this,
                                R.array.Audio358335_track_files,
                                R.array.Audio358335_track_titles,
                                R.array.Audio358335_track_descriptions,
                                R.array.Audio358335_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                // The modes come from preferences so a new playlist starts with the user's last
                // choice.
                playlist = withResources.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the flags it
            // restored.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio358335_track_types,
                        R.array.Audio358335_track_files);
                // Make sure we try to refresh content.
                refreshPending = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, or marks it pending until the
            // menu exists.
            if (Audio358335_PlaylistManager.isExpanding(this)) {
                // Set the refresh action to a progress indicator until we cancel it.
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window service's default display gives the rotation stored for this instance.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the text colour is looked up from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colours the player controls: main buttons, title and time labels get this.textColor, and the
     * shuffle and repeat indicators get iconTint, the theme's secondary text colour derived from
     * it, or the text colour itself when the toolbar theme attribute is missing. updateShuffleIcon
     * and updateRepeatIcon later re-tint those two icons by mode.
     */
    private void applyThemeColors(int textColor) {
        // With -1 and no toolbar theme, this.textColor keeps its previous value.
        if (textColor == -1) {
            int popupThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (popupThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, popupThemeResId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        // Starts equal to the text colour so it has a value even without a theme.
        iconTint = this.textColor;
        // Looked up again because the first lookup only runs for -1.
        int popupThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (popupThemeResId != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, popupThemeResId), this.textColor);
        }
        // Views are found by id on each call, so this works whether or not the controls were
        // inflated.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.textColor);
        }
        TextView trackMarker = (TextView)findViewById(R.id.time_current);
        if (trackMarker != null) {
            trackMarker.setTextColor(this.textColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators use the dimmer tint; their mode-specific tint is set by the update icon
        // methods.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackMax = (TextView)findViewById(R.id.time_total);
        if (trackMax != null) {
            trackMax.setTextColor(this.textColor);
        }
    }

    /**
     * The item id is the row position and the group id the action, both set in
     * onCreateContextMenu. Sound actions go through the write-settings check and then the storage
     * permission flow; share starts a chooser-less send intent; track info opens the progress
     * dialog; cache actions talk to the cache or audio service. Cases that break out of the switch
     * return true at the end.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int id = item.getItemId();
        // Items without an id are left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatching on the group rather than the item id keeps the row position free to travel
        // in the id.
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound action first needs the flag, then on Marshmallow and later the system
            // write-settings grant; without it the job is parked and the settings screen is
            // offered, and onActivityResult resumes it.
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    // With the grant present, the storage permission is checked next inside
                    // setSoundOrRequestPermission.
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(SET_RINGTONE_REQUEST_CODE, id);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, id);
                        return true;
                    }
                }
                // A disallowed action does nothing but is still reported as handled by the return
                // at the end.
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(SET_NOTIFICATION_REQUEST_CODE, id);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, id);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(SET_ALARM_REQUEST_CODE, id);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, id);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                // The row's track is described with buildNowPlayingText, falling back to the
                // generic listening_to text.
                if (shareAllowed) {

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String shareText = buildNowPlayingText(track);
                            // buildNowPlayingText returns "" only when the track has neither a
                            // title nor a URI.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StringResolver.resolve(this, sharePlaceholderId));
                            }
                            // Started with startActivity directly, so the system chooser shows the
                            // apps that accept plain text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Only parks the item and shows the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case CONTEXT_MENU_TRACK_URL:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLive();
                        // This is the job field that onPrepareDialog, onSaveInstanceState and the
                        // dialog callbacks all read.
                        pendingItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Downloads a cacheable file track and plays it when done: a PendingIntent for
            // AudioService's PLAY action carries the track index, playlist id, manager prefs name,
            // optional title and a nested PendingIntent that reloads the playlist file. Each
            // PendingIntent gets a fresh request code from IdGenerator.next(), because
            // PendingIntents with equal intents and equal request codes are merged and would lose
            // these extras.
            case CACHE_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && (track.isCacheable() && !track.type.isLive())) {
                        // Build a pending intent that starts playback once the track has been downloaded.
                        final int startRequestCode = IdGenerator.next();
                        // Captured in a local so the null check and the extra use the same object.
                        final Playlist callbackPlaylist = playlist;
                        final String trackTitle = track.title;
                        // Targets AudioService explicitly, so the intent reaches it even when the
                        // activity is gone.
                        final Intent startIntent = new Intent("com.mivorio.dev731714.app806925.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", id);
                        startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                        if (callbackPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_ID", callbackPlaylist.id);
                        }
                        // The prefs name lets the receiving side locate this playlist manager's
                        // saved state.
                        startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_MANAGER_PREFIX", Audio358335_PlaylistManager.getPrefsName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev731714.app806925.extra.TITLE", trackTitle);
                        }
                        // Nested so playback started later can reload this playlist from its file
                        // first.
                        Intent loadIntent = Audio358335_PlaylistManager.createLoadIntent(this, "Audio358335_playlist.json");
                        startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0: an existing PendingIntent with the same request code would be
                        // reused as is, so the unique code matters.
                        PendingIntent startPending = PendingIntent.getService(this, startRequestCode, startIntent, 0);
                        if (startPending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay set.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, startPending);
                            }
                            else {
                                // The application context is used so the service intent does not
                                // hold this activity.
                                Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", startPending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Reported as handled even when the track was missing, not cacheable or live.
                return true;
            // Download only, with autoplay false when the request goes by intent.
            case CACHE_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && (track.isCacheable() && !track.type.isLive())) {
                        if (cacheService != null) {
                            cacheService.downloadItem(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CACHE_MENU_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            // Deletion falls back to a DELETE intent when the cache service is not bound.
            case CACHE_MENU_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev731714.app806925.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Play and stream both just play the row; the player decides where the audio comes
            // from.
            case CACHE_MENU_PLAY:
            case CACHE_MENU_STREAM:
                // Play the track.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this playlist and the row index is
            // valid.
            case CACHE_MENU_PAUSE:
            case CACHE_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isValidIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The group id picks the service's pause or stop action for the same intent
                    // shape.
                    Intent playIntent = new Intent(groupId == CACHE_MENU_PAUSE ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                return true;
            // Restarts from zero: when the service plays this list it seeks to 0; in either case a
            // bound cache service has the saved progress for the row reset, and the rows are
            // redrawn.
            case CACHE_MENU_RESTART:
                // Let the track be restarted.
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    // Seeking only happens for the playlist the service is playing, so another
                    // list's playback is not moved.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        restarted = true;
                    }
                    else if (cacheService != null) {
                        // For another playlist only the stored progress is reset; playback is not
                        // touched.
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        restarted = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (restarted) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached by the sound, share and track info cases that break out of the switch.
        return true;
    }

    /**
     * Builds a share line for one track: the title with artist, album and year in parentheses,
     * only the present parts comma-separated, then a space and the URI for remote tracks. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A track without a
     * title uses its URI alone. The result is wrapped in the listening_to text, or is "" when
     * there is nothing to describe.
     */
    private String buildNowPlayingText(AudioItem track) {
        String s = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                s = track.title;
                // Parentheses are added only when at least one of the three parts exists.
                if (hasArtist || hasAlbum || hasYear) {
                    s = track.title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // Remote tracks add their address so the recipient can open it.
                if (track.isRemote()) {
                    if (s.length() > 0) {
                        s += ' ';
                    }
                    s += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                // Without a title, the URI is used alone and the artist, album and year are
                // ignored.
                s = track.uri;
            }
        }
        // Wrapped in the listening_to text, or empty when there is nothing to describe.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
        }

    /**
     * Handles the return from the system write-settings screen; a parked job is resumed through
     * setSoundOrRequestPermission, which checks the storage permission next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; only the current grant state counts, since the user can
        // grant or not before pressing Back.
        if (requestCode == REQUEST_WRITE_SETTINGS_ADV_AA_ACTIVITY_TASK) {
            // Handle user's return from Settings app.
            if (canWriteSettings()) {
                // Both parts of the job must still be parked, otherwise there is nothing to
                // resume.
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setSoundOrRequestPermission(pendingRequestCode, pendingTrack);
                }
            }
            else {
                // Permission was denied, so drop the pending job.
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Kept apart from the permission request codes 1 to 3 so the two callbacks never confuse each
     * other.
     */
    static final int REQUEST_WRITE_SETTINGS_ADV_AA_ACTIVITY_TASK = 50;

    /**
     * True when this app may change system settings, which setting a ringtone, notification or
     * alarm sound requires.
     */
    private boolean canWriteSettings() {
        // From Marshmallow on, this access is granted per app in system settings rather than at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            // Before Marshmallow no permission is needed to write settings.
            return true;
        }
    }

    /**
     * Parks the job, then asks the user before opening the system screen where write-settings
     * access is granted for this package; the answer arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS_ADV_AA_ACTIVITY_TASK.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCodeLet, final int pendingTrackLet) {
        pendingRequestCode = pendingRequestCodeLet;
        pendingTrack = pendingTrackLet;

        // Ask before opening the system screen that grants write settings access.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Reset pending job and exit.
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The action string is the platform's manage-write-settings screen.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the screen for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app806925"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ADV_AA_ACTIVITY_TASK);
                        break;
                    default:
                        // Reset pending job and exit.
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel the entire job.
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Shows a message with OK and Cancel that share one click listener, which tells them apart by
     * the button value, plus a separate listener for Back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below check the "off" entry.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only for an expandable playlist, applying a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareVisible is true in this class, so the share item is always kept here.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Without refreshPending, refreshItem is set to null so later spinner calls only record
        // progressPending.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            // Catches up on an expansion that started before the menu existed.
            if (progressPending) {
                updateRefreshItem();
            }
        }
        else {
            // Nulled along with the removed item so no stale MenuItem is expanded.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows the progress indicator on the refresh item, or remembers to do so
    // once the options menu has been created.
    private void updateRefreshItem() {
        boolean updateComplete = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            updateComplete = true;
        }
        // Remains true when there is no item yet, so onCreateOptionsMenu shows the spinner once
        // the menu is built.
        progressPending = !updateComplete;
    }

    /**
     * Collapses the spinner if the item exists and clears the pending flag, so a menu built later
     * will not show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without an item, so a later menu does not show a finished expansion as
        // running.
        progressPending = false;
    }

    /**
     * Handles toolbar items; items that leave handled false, the shuffle entries included, are
     * also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            default:
                handled = false;
                break;
            // Saves the scroll and playback state first, then rebuilds the playlist from the
            // resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text and the remote URI of its current item come
                // first, because the service knows what is actually playing.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // A remote current item appends its URI after a space; for a local item only
                    // the title text is shared.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += ' ';
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's own current item is described
                    // instead.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the generic listening_to text when nothing could be described.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StringResolver.resolve(this, sharePlaceholderId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent by intent; nothing is sent while no service reference exists.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            // Menu changes pass a null toast text, so no toast appears; the indicator button
            // passes one.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries are handled only when a playlist exists; otherwise the base class
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            return (super.onOptionsItemSelected(item) ? true : false);
        }
        return true;
    }

    /**
     * Dispatches control button clicks by view id; play, pause and stop go to the audio service by
     * intent, while previous and next fall back to moving the list's own position when the service
     * is not playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Hands the playlist to the service before playing, so play always acts on this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    startIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself; otherwise only the
                // list's current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent previousTrackIntent = new Intent(
                            audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previousTrackIntent);
                }
                else {
                    // Nothing is played here; the new position takes effect on the next play.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same as previous, using the playlist's manual advance when the service is not on
                // this list.
                if (isPlayingThisPlaylist()) {
                    Intent nextTrackIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextTrackIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled play with a confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then one track, then all tracks, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks the service to
     * write it to the playlist file; the resulting PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.action.SAVE", null, this, Audio358335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.FILENAME", "Audio358335_playlist.json");
        // Set before startService, so the manager already holds this playlist when the save intent
        // is handled.
        Audio358335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the playlist in the list, creating the adapter on first use and swapping the playlist
     * in later, and scrolls to the row saved by savePlaybackState. Then, with a bound service, it
     * plays autoPlayTrack or track 0 once, but only if the service is stopped or paused on a
     * different playlist. Example: paused on this same playlist, nothing plays but autoPlayTrack
     * is still cleared.
     */
    private void refreshList() {
        if (list == null) {
            return;
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        // The adapter must be a PlaylistAdapter, as the cast below and in playTrack assumes.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358335);
            list.setAdapter(adapter);
        }
        else {
            adapter = list.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences, the same file savePlaybackState writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both the playlist and the service; otherwise the pending values stay for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // Avoids interrupting playback that is running, or paused on this very list.
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback did not start, so auto-play is tried once.
                autoPlayTrack = -1;
            }
            else if (playlistNeedsLoad) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is nothing to clear.
                return;
            }
           // Reached after either auto-play case, whether or not playback started.
           playlistNeedsLoad = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; scroll and playback state go
     * to the activity-private preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app806925.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; without preferences it falls back to
     * the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored as the enum name; a name that is not a RepeatMode makes valueOf throw.
            String name = prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // Used only when no preferences object was available.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(SHUFFLE_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The shuffle mode is stored under "PLAYLIST_MODE", not under a shuffle-named key; existing
     * saved settings depend on these strings.
     */
    static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, updates
     * the icon, stores the mode name and optionally shows a toast. Turning shuffle on shuffles the
     * local list, and also the service's list unless that list already has the same order as the
     * local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        // The service may hold another object than this activity; both get the mode.
        if (current != null) {
            current.shuffleMode = shuffleMode;
            boolean needShuffle = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
            if (needShuffle) {
                boolean sameItems = false;
                if (playlist != null) {
                    sameItems = current.hasSameOrder(playlist);
                }
                // Skipped when both lists hold the same order, for example when they are the same
                // object that was just shuffled above.
                if (!sameItems) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so the mode is stored before the toast appears.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREFS_KEY, shuffleMode.name());
                // Stored as the enum name, which getShuffleMode reads back with valueOf.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, updates the icon, stores the
     * mode name and shows the toast when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the dim iconTint, SHUFFLE keeps the drawable and
     * uses the brighter textColor, and any other mode is reset to the plain icon in iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            // The tint set after the switch is what distinguishes on from off for shuffle.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = iconTint;
                    break;
                case SHUFFLE:
                    tint = textColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in textColor,
     * ALL_TRACKS the plain icon in textColor; any other mode gets the plain icon dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = iconTint;
                    break;
                // Repeat-one has its own drawable, unlike shuffle, which only changes tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = textColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = textColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Keys in the activity-private preferences written by savePlaybackState.
     */
    static final String INDEX_KEY = "listIndex";
    static final String CURRENT_TRACK_KEY = "currentTrack";
    static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, to the activity-private preferences; refreshList restores the scroll from the same
     * key. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or when no row is fully visible, is
            // stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // These preferences are scoped to this activity class, separate from getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays the row at index: moves the playlist's current index, reads the item from the adapter,
     * and when one exists and the service is known, gives the service the playlist and sends PLAY
     * with the index. If not yet bound it binds with the same intent, and onServiceConnected
     * updates the controls.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // Moved even when nothing plays below, so a later Play button starts from this row.
            playlist.setCurrentIndex(index);
        }
        // Assumes the adapter was created by refreshList as a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            // Without a service reference the call only moves the current index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev731714.app806925.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Clearing the cached view makes updatePlayerControls set the new track's title.
                titleView = null;
                // Binding with the play intent also gets controls updated when the service
                // finishes starting.
                if (!serviceBound) {
                    // Bind as well so that the player controls get updated.
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this one; all controls and
     * broadcasts are scoped by it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * plays this playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Another playlist playing still shows the play button here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist, enables it, sets its range
     * to the track duration, shows position and total time, starts position polling if playing and
     * attaches a seek listener; otherwise the bar is disabled. Called on connect, on start, on
     * Playing broadcasts and after playlist loads.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is only possible on this playlist's playback.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached, which playTrack and
                    // onStop force.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    // -1 from the service means no position, shown as zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second polling; progressUpdater stops it by not
                    // re-posting.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call, so only one listener is attached.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch (SeekBar seekBar) { }
                        @Override
                        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; updates made by code through setProgress are
                            // ignored here.
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                        @Override
                        public void onStopTrackingTouch (SeekBar seekBar) { }
                    });
                // Play or pause visibility follows the service's playing flag.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the label up lazily and keeps it; a missing label makes the call a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the duration label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reconciles a newly loaded playlist with the service: when the service holds a different list
     * with the same identity, the service's current item is found in the new list, first by item
     * and then by URI, and becomes its current index; the service's playback state is copied over,
     * and the new list is then handed to the service. A service playing an unrelated list is left
     * untouched.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Compares the service's list with the field, while the code below uses the
                // parameter; every caller passes the field itself.
                if (!current.isEqualTo((Object) this.playlist)) {
                    // A different list is left to the service unchanged.
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // Reconcile the playlists.
                    int index = current.getCurrentIndex();
                    // The index is recomputed when the service's list has no current index or its
                    // current entry is not the item the service is actually on.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Matching by URI catches an item recreated by loading or expanding
                            // that no longer matches as the same object.
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves its current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists were already equal, so rows show the service's state.
                playlist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so an idle service always receives
            // the new list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager broadcasts: LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it into the service and refresh the list; LOADED also
     * saves the list and updates the controls. NOT_LOADED falls back to expanding from resources,
     * and EXPANDED or an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // playlist; a service with no playlist counts as same.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is shared with the manager through its static holder, not
                // the intent.
                Playlist current = Audio358335_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The service then gets the same object this activity now shows.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // A service paused on the newly installed list starts the time blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so expand the playlist from the resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field, which is why the field is written through
                // Audio358335.this.
                Playlist playlist = Audio358335_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio358335.this.playlist = playlist;
                    Audio358335.this.playlist.repeatMode = repeatMode;
                    Audio358335.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio358335.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio358335.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when no playlist came back, so the spinner never stays on after an
                // expansion ends.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws for an unknown name.
                String status = intent.getStringExtra("com.mivorio.dev731714.app806925.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expanding error has an effect: it hides the spinner.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered so SetRingtoneService results are received while started; neither result changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Binds the audio service once and the cache service on every start, registers the three local
     * receivers if absent, and updates the controls. The audio service may not be connected yet,
     * in which case the controls stay disabled until onServiceConnected updates them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from preferences on each start so a setting changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind when playTrack already asked for one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent it = new Intent("com.mivorio.dev731714.app806925.audio.action.START", null, this, AudioService.class);
            it.putExtra("com.mivorio.dev731714.app806925.extra.PLAYER_TYPE", 0);
            bindService(it, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally; onStop unbinds it unconditionally, so the two must stay paired.
        bindService(new Intent("com.mivorio.dev731714.app806925.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent, since onStop nulls them.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app806925.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app806925.Audio358335.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Disables the seek bar until the service is connected and playing this list.
        updatePlayerControls();
    }

    /**
     * When coming back from the stopped state, an expandable playlist is refreshed from the
     * manager's last recorded status: after an expansion it expands again, after a save it reloads
     * the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built from resources and need no refresh.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio358335_PlaylistManager.readStatus(this);
            // Any other status, such as one still in progress, triggers nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day, computed as a long.
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Done in onPause so a recreation or process death afterwards still finds the scroll
        // position.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Saves the playlist when the manager is idle, cancels the cache sync, unbinds both services,
     * unregisters the receivers, stops blinking and drops cached views, reversing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, to avoid a second write at
        // the same time.
        if (playlistExpandable) {
            if (!Audio358335_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled before unbinding so the task stops using the services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or merely requested, because bindService was already called in either
        // case.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The time label is forced visible so it is not left hidden mid-blink.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Views are looked up again after restart.
        titleView = null;
        seekBar = null;
        // An expansion still running shows its spinner again only when it is requested anew.
        hideRefreshItem();
    }

    /**
     * Cancels any info fetch and drops the job and service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Bound references were already released in onStop; this drops the last pointer to the
        // service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info job and dialog content, the menu flags, the expandability and the title
     * text; the keys must match those onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running fetch is saved as its item, so onCreate can restart it with the progress
        // dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read only while the dialog is showing and its view
        // exists.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    int scrollY = scroll.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Lets onCreate restore the title before any service broadcast arrives.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code equals the job's type from setSoundOrRequestPermission; a grant sets the
     * parked track as that sound, and a denial or cancelled request, which delivers empty arrays,
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the three sound request codes are handled here; others go to the base class.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
            case SET_NOTIFICATION_REQUEST_CODE:
            case SET_ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                switch (requestCode) {
                    case SET_RINGTONE_REQUEST_CODE:
                        // Checks only the first result because exactly one permission was
                        // requested.
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingTrack, SOUND_TYPE_RINGTONE);
                        }
                        break;
                    case SET_NOTIFICATION_REQUEST_CODE:
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingTrack, SOUND_TYPE_NOTIFICATION);
                        }
                        break;
                    case SET_ALARM_REQUEST_CODE:
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingTrack, SOUND_TYPE_ALARM);
                        }
                        break;
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs for every request code, including those handled by the base class, so no job
        // outlives a permission answer.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }
}
