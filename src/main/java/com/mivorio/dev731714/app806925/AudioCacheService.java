/*
 * Keeps an audio cache map (items keyed by URL, each with a local file path and a state) for one
 * cache file at a time, and drives downloads, deletes, saves and loads of that map while reporting
 * every change to clients as local broadcasts. Clients reach it through the binder's public
 * methods or through start intents. The work itself is started on FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, whose results come back as local broadcasts to four
 * inner receivers. Those receivers update cacheMap, the pending-download set and the savingFile,
 * loadingFile and pendingFile markers, then send AudioCache.broadcast.* actions. Maps are handed
 * between saves, loads and file switches through a static registry keyed by cache file name, and
 * the service stays in the foreground while activeDownloads is above zero.
 */
package com.mivorio.dev731714.app806925;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle matters here: onCreate attaches the item listener and registers the receivers, and
 * onDestroy unregisters them, starts a final save if anything changed, then drops the map. Between
 * those calls every public method works on whichever map cacheMap currently points to, which
 * switchTo, a plain load or a merge load can replace at any time.
 */
public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Static and lazily created by register, so it is shared by every instance of the service in
     * the process and getCacheMap returns null until the first registration. A ConcurrentHashMap
     * rejects null values, which is why register removes the entry instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheRegistry = null;

    /**
     * Add a AudioCacheMap map to global cacheRegistry.
     * @param path The path for which the map should be registered.
     * @param map The map to register
     */
    public static void register(String path, AudioCacheMap map) {
        // A null or empty path is ignored, so nothing is ever stored under an empty name; the null
        // test comes before length() so a null path returns here without a NullPointerException.
        if (path=="" || path==null || path.length()<=0)
            return;
        if (cacheRegistry==null) {
            cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheRegistry!=null) {
            if (map!=null) {
                // put replaces any map already registered under the same path, so the latest map
                // registered for a file wins.
                cacheRegistry.put(path, map);
            } else {
                // Passing a null map is how a caller unregisters a path.
                cacheRegistry.remove(path);
            }
        }
    }
    /**
     * Get the AudioCacheMap for a given path from global cacheRegistry.
     * @param path The path to look for
     * @return The AudioCacheMap for the given path.
     */
    public static AudioCacheMap getCacheMap(String path) {
        // Same guard as register: an empty or null path, or a registry not yet created, gives null
        // rather than an exception.
        if (path=="" || path==null || path.length()<=0)
            return null;
        if (cacheRegistry!=null) {
            return cacheRegistry.get(path);
        }
        return null;
    }

    /**
     * Name of the cache file the active cacheMap belongs to; empty until switchFile sets it.
     * Downloads are tagged with it and incoming results are compared against it to decide whether
     * they concern the active map.
     */
    private String currentFile = "";
    /**
     * The active map. It is replaced by switchFile and by merge loads, and set to null in
     * onDestroy, which is why every public accessor checks it for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the file whose save is in flight. startSaver refuses a second save of the same name
     * while it is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that
     * name.
     */
    private String savingFile;
    /**
     * Compared with lastSaveTime by hasChanged: for example a change stamped at 5000 ms after a
     * save stamped at 4000 ms makes hasChanged true until the next SAVED result moves lastSaveTime
     * past it.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the plain (non-merge) load in flight; loadFile will not restart a load of the same
     * name while it is set, and loader results for any other name are ignored.
     */
    private String loadingFile;
    /**
     * A file to load once the running save reports back; the saver receiver loads it and clears it
     * on any of its three outcomes, and loadFile clears it when it starts that file directly.
     */
    private String pendingFile = "";
    /**
     * Handed to every map the service adopts, so a map's own delete result turns into a DELETED
     * broadcast on success or an ERROR broadcast with a readable message on failure.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String url, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Optional second receiver of item state changes; itemListener forwards each change to it only
     * when it is non-null.
     */
    private ItemStateListener listener;

    /**
     * Set in onCreate; every result from the worker services and every notification to clients
     * goes through this in-process broadcaster.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download requests that took the foreground notification and have not yet reached
     * downloadFinished. It is clamped at zero there, so surplus finish calls cannot drive it
     * negative.
     */
    private int activeDownloads;
    /**
     * URLs whose download was started and whose result is still awaited. It is null rather than
     * empty when nothing is pending: addPending creates it and removePending drops it once it
     * empties.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // instantiate ItemStateListener itemListener
    private ItemStateListener itemListener = new ItemStateListener() {
        @Override
        public void onItemStateChanged(String url, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastItemState(url, newState);
            if (listener!=null) {
                listener.onItemStateChanged(url, newState);
            }
        }
    };

    public AudioCacheService() {
        super();
        // The map starts with the delete callback only; onCreate attaches itemListener, so state
        // changes made before onCreate are neither stamped nor broadcast.
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all had unbound.
        return true;
    }

    /**
     * Saves only the active map under currentFile; startSaver itself skips an empty currentFile
     * and a save of the same name already in flight, so repeated calls start at most one save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }


    /**
     * Reacts only to results for the name in savingFile, so results for other saves are ignored.
     * Every outcome clears savingFile so a later save of the same file can start, and then starts
     * any queued pendingFile load. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR
     * hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // Stamped when the result arrives, so any item change stamped before this
                    // moment counts as saved from now on.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile!=null && pendingFile.length()>0) {
                        // The queued load is started only after the save of the current map has
                        // reported back, and pendingFile is then cleared so it is not loaded
                        // twice.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile!=null && pendingFile.length()>0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile!=null && pendingFile.length()>0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Persists a "notfound_" plus file name flag in the service's private preferences; prefetch
     * reads the same key and never requests a flagged file again. It is used both when a file has
     * been merged and deleted and when a merge load found no file. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Merge loads, started by prefetch with MERGE_AND_DELETE, fold a
     * saved map into the active one and never touch loadingFile. Plain loads, started by loadFile,
     * are accepted only for currentFile and clear loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                boolean isChanged = false;
                if (filename!=null && filename.length()>0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // load from filename into current cache and delete filename
                        if (filename.length()>0 && !filename.equals(currentFile)) {
                            // The loaded map is looked up in the registry under the loaded file's
                            // name; if none is registered nothing changes and no LOADED broadcast
                            // is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // switch to the loaded cache map, merging the current one into it
                                map.onDelete = deleteListener;
                                map.listener = itemListener;
                                // When the loaded map is already the active one there is nothing
                                // to merge; otherwise the current map's entries go into the loaded
                                // map, which then becomes active.
                                if (map!=cacheMap && cacheMap!=null) {
                                    // if not reading into itself, merge the two
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // register new cacheMap
                                register(currentFile, cacheMap);
                                // delete loaded file
                                File prefetch = getFileStreamPath(filename);
                                String prefetchPath = prefetch.getAbsolutePath();
                                if (prefetch.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // result is ignored
                                        }
                                    }).execute(prefetchPath);
                                    }
                                // mark this file as loaded, so that we don't try to
                                // load it again
                                markNotFound(AudioCacheService.this, filename);
                                // remove merged cacheMap from registry
                                if (filename.length()>0 && cacheRegistry!=null) {
                                    // The merged map stays reachable only under currentFile, so
                                    // the loaded name no longer resolves to it.
                                    cacheRegistry.remove(filename);
                                }
                                isChanged = true;
                            }
                        }
                        // Stamping the change makes hasChanged true, so the merged entries are
                        // written under currentFile by the next saveIfChanged.
                        if (isChanged) {
                            // file has changed, so mark it as changed to be saved
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // set cacheMap to the loaded map, merging the previous one into it
                        switchFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            // clear pending file
                            pendingFile = "";
                        }
                        // The loaded state counts as a change so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // clear currently loading file
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                // ignore cancellations on files we're not waiting on
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    // clear currently loading file
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.MERGE_AND_DELETE", false);
                // A merge load that found no file is flagged so prefetch skips it from now on; a
                // plain load that found nothing is reported as an error only if it is the load
                // being awaited.
                if (merge) {
                    // If prefetch fails to find cache file, mark it so that we
                    // don't check again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename!=null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.MERGE_AND_DELETE", false);
                // Merge-load errors send no broadcast and set no flag, so a later prefetch of the
                // same file requests it again.
                if (!merge && filename!=null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent; the map is placed in the registry under that name
     * just before the saver starts. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and later and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFile)) {
            Intent cache = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            register(filename, map);
            cache.putExtra("com.mivorio.dev731714.app806925.extra.FILENAME", filename);
            savingFile = filename;
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, cache);
        }
    }

    private void saveFile(String filename) {
        // Saves the active map under any given name; switchTo uses it to write the old file before
        // changing, and SAVE_CACHE uses it for the requested file.
        startSaver(filename, cacheMap);
    }

    final void loadFile(String filename) {
        // A load of the file already in loadingFile is not restarted; a different name replaces
        // loadingFile, so results for the earlier name are then ignored by the loader receiver.
        if (filename!=null && filename.length()>0 && !filename.equals(this.loadingFile)) {
            Intent cache = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            cache.putExtra("com.mivorio.dev731714.app806925.extra.FILENAME", filename);
            loadingFile = filename;
            startService(cache);
            // Starting the file directly satisfies a queued load of the same name, so it is
            // cleared to avoid a second load after the next save.
            if (filename.equals(pendingFile)) {
                // clear pending file if it's this one
                pendingFile = "";
            }
        }
    }

    /**
     * With a map registered under the name, that map is adopted, given this service's callbacks
     * and, if asked, receives the previous map's entries. With none, a fresh empty map is made
     * active, registered and filled by a loader request, and the previous map is not merged
     * whatever mergePrevious says. For example switchFile("b", false) with nothing registered for
     * "b" leaves cacheMap empty until LOADED for "b" arrives. currentFile is set in both cases.
     */
    private void switchFile(String filename, boolean mergePrevious) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map==null) {
            map = new AudioCacheMap(deleteListener);
            cacheMap = map;
            cacheMap.listener = itemListener;
            register(filename, cacheMap);
            loadFile(filename);
        } else {
            map.onDelete = deleteListener;
            map.listener = itemListener;
            if (mergePrevious && cacheMap!=null && map!=cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Switching to the current file does nothing. When no file was chosen yet, the switch merges,
     * so items tracked before any file was set carry over. Otherwise the old map is registered and
     * saved under its own name, then the new file is adopted without merging: switchTo("b") while
     * on "a" saves "a" and leaves "b" holding only its own entries. With cacheMap null, no save
     * happens and the switch goes ahead.
     */
    public final void switchTo(String filename) {
        if (filename.length()>0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchFile(filename, true);
                    return;
                }
                AudioCacheService.register(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchFile(filename, false);
        }
    }

    /**
     * Receivers are registered only when their field is null, so a repeated onCreate on the same
     * instance does not register them twice. savingFile and loadingFile are reset at registration,
     * since no result for an earlier request can reach a receiver registered only now.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // create notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(-1); // secret
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced as well as null, so item updates never go into that
        // shared instance.
        if (cacheMap ==null || cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.listener = itemListener;

        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app806925.FileDownloader.broadcast.ERROR");
            // An intent filter matches only if it lists every category of the incoming intent, and
            // the broadcasts here carry CATEGORY_DEFAULT, so each filter adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver ==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no worker result can change state while the service is
        // shutting down.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            // Clearing savingFile before saveIfChanged means an earlier in-flight save of the same
            // file cannot block the final save below.
            savingFile = "";
        }
        if (loaderReceiver !=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver =null;
            loadingFile = "";
        }
        if (updaterReceiver !=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver =null;
        }

        // Must run before cacheMap is nulled, because startSaver needs the map to register and
        // save it.
        saveIfChanged();
        if (cacheMap !=null) {
            // The map may stay in the static registry after this service is gone, so its callbacks
            // are detached to stop it calling into a destroyed instance.
            cacheMap.listener = null;
            cacheMap.onDelete = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // SAVE_CACHE and LOAD_CACHE act on currentFile when no file name is given, DOWNLOAD and
        // DELETE forward to download and deleteItem, and the other recognised actions do nothing.
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev731714.app806925.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev731714.app806925.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
            // With no name given and no current file, the name stays null or empty and saveFile
            // does nothing.
            if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped unless an item change is newer than the
            // last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.ONLY_IF_CHANGED", false);
            // only save if the cache has changed since last save
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev731714.app806925.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FILENAME");
            if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev731714.app806925.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev731714.app806925.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev731714.app806925.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Thin forwards to the active map; after onDestroy has nulled cacheMap they do nothing.
     */
    public final void setProgress2(String url, int progress) {
        if (cacheMap !=null) {
            cacheMap.setProgress2(url, progress);
        }
    }

    public final void setItemState(String url, CacheItem.CacheState state) {
        if (cacheMap !=null) {
            cacheMap.setItemState(url, state);
        }
    }

    /**
     * The flag is stored as the map's autosave setting for that URL.
     */
    public final void setItemFlag(String url, boolean flagged) {
        if (cacheMap !=null) {
            cacheMap.setAutosave(url, flagged);
        }
    }

    /**
     * Downloader results carry the cache file name that download() put in AUDIO_CACHE_FILENAME
     * when the request was made. isCurrent is true when that name is still the active file;
     * otherwise a result still applies to the active map if that map tracks the URL. The actions
     * are tested with separate ifs, but only one can match a given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename!=null && filename.equals(currentFile);
            // set state to downloading
            if ("com.mivorio.dev731714.app806925.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
                if (uri!=null && uri.length()>0 && (isCurrent || cacheMap.isTracked(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.TO_PATH");
                    cacheMap.setItemState(uri, CacheItem.CacheState.DOWNLOADING);
                    // remember we're downloading it
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }
            // set state to downloaded
            if ("com.mivorio.dev731714.app806925.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.TO_PATH");
                        // Marking autosave before the state change means the itemListener stamp
                        // fired by setItemState already covers the flag, so both are saved
                        // together.
                        cacheMap.setAutosave(uri, true);
                        cacheMap.setItemState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPlay = intent.getParcelableExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT");
                            if (autoplayPlay != null) {
                                try {
                                    autoplayPlay.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // remember whether we were waiting on it before removing it from pending
                        boolean wasPending = isCurrent || isPending(uri);
                        removePending(uri);
                        // let client know it can play it
                        broadcastDownloaded(uri, path);
                        if (wasPending) {
                            downloadFinished();
                        }
                    }
                    // A result tagged with another cache file is handed to AudioCacheUpdater with
                    // that file name, the URL as KEY and the path, so the entry is recorded in
                    // that file rather than in the active map. A URL the active map also tracks
                    // goes through both branches, but its pending mark is already gone, so the
                    // updater's reply does not finish it a second time.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent addDownloadIntent = new Intent(
                                    "com.mivorio.dev731714.app806925.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first so the explicit puts below
                                // override any keys of the same name.
                                addDownloadIntent.putExtras(intent.getExtras());
                            }
                            addDownloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.AUDIO_CACHE_FILENAME", filename);
                            addDownloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.KEY", uri);
                            addDownloadIntent.putExtra("com.mivorio.dev731714.app806925.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, addDownloadIntent);
                        }
                    }
                }
            }
            // The notification text is the last path segment: "/data/cache/song.mp3" gives
            // "song.mp3", a path with only backslashes splits at the last backslash, and a path
            // with neither separator is shown whole. The same id as startForeground is used, so
            // this updates the foreground notification in place.
            if ("com.mivorio.dev731714.app806925.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev731714.app806925.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev731714.app806925.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.TO_PATH");
                        String name = "";
                        if (path!=null) {
                            name = path;
                            int separator = name.lastIndexOf('/');
                            if (separator<0) {
                                separator = name.lastIndexOf('\\');
                            }
                            if (separator>=0) {
                                separator++;
                                name = name.substring(separator);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download counts as finished only if it was awaited or belongs to the
            // current file.
            if ("com.mivorio.dev731714.app806925.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        cacheMap.setItemState(uri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(uri)) {
                            removePending(uri);
                            downloadFinished();
                        }
                    }
                }
            }
            if ("com.mivorio.dev731714.app806925.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        cacheMap.setItemState(uri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE");
                        // A downloader message is passed on as is; without one the generic error
                        // broadcast with an empty FILE is sent.
                        if (message!=null && message.length()>0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            removePending(uri);
                            downloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater for downloads that were recorded into a non-active cache
     * file. SAVED triggers any autoplay and a DOWNLOADED broadcast, and finishes the download if
     * it is still pending; CANCELLED and ERROR only release a pending mark.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.KEY");
                if (key != null && key.length()>0) {
                    String path = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPlay = intent.getParcelableExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT");
                        if (autoplayPlay != null) {
                            try {
                                autoplayPlay.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a still-pending key also decrements
                    // the active count, so a download already finished by the downloader receiver
                    // is not counted twice.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        downloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.KEY");
                if (key != null && key.length()>0) {
                    if (isPending(key)) {
                        removePending(key);
                        downloadFinished();
                    }
                }
            }
            if ("com.mivorio.dev731714.app806925.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev731714.app806925.extra.KEY");
                if (key != null && key.length()>0) {
                    if (isPending(key)) {
                        removePending(key);
                        downloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Removing the last key sets the set back to null, which isPending and addPending both handle.
     */
    private void removePending(String uri) {
        if (pendingDownloads!=null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    /**
     * When the count reaches zero the map is saved if it changed and the foreground notification
     * is removed; stopForeground(true) also dismisses the notification.
     */
    private void downloadFinished() {
        activeDownloads--;
        if (activeDownloads<=0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Returns true when the URL is already awaited, served from the cache or queued, and false
     * when there is no map or key or no network. The foreground notification is taken and the
     * count raised before any check, so each later path that does not leave a download running
     * calls downloadFinished to undo it.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // return true if we're waiting on it
        if (isPending(key)) {
            return true;
        }
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap==null || key==null || key.length()<=0) {
            return false;
        }
        // A cached entry is trusted only if its file still exists; a missing file falls through to
        // a fresh download, and overwrite=true always skips this shortcut.
        if (!overwrite && cacheMap.isInCache(key)) {
            // check that the file exists
            String filePath = cacheMap.getFilePath(key);
            File dlFile = new File(filePath);
            if (dlFile.exists()) {
                // set state to ready
                cacheMap.setItemState(key, CacheItem.CacheState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", key);
                broadcast.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(broadcast);
                downloadFinished();
                return true;
            }
        }
        if (NetworkUtils.isConnectedToInternet()) {
            // queue the download
            // Start FileDownloader
            cacheMap.setItemState(key, CacheItem.CacheState.QUEUED);
            // mkdirs creates the cache directory and any missing parents and does nothing if it
            // already exists, so a first download works on a fresh install.
            File dirFile = new File(cacheMap.getCacheDirectory());
            dirFile.mkdirs();
            String localFile = cacheMap.toFilename(key);
            cacheMap.add(key, localFile);
            Intent current = new Intent(this, FileDownloader.class);
            current.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", key);
            current.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", cacheMap.getFilePath(key));
            current.putExtra("com.mivorio.dev731714.app806925.extra.ACCEPT_HEADER", "audio/*");
            current.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY",autoplay);
            // Tagging the request with the current file lets the downloader receiver tell later
            // whether the result still belongs to the active map after a switch.
            current.putExtra("com.mivorio.dev731714.app806925.extra.AUDIO_CACHE_FILENAME", currentFile);
            current.putExtra("com.mivorio.dev731714.app806925.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent!=null) {
                current.putExtra("com.mivorio.dev731714.app806925.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always sent OVERWRITE false; the overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            current.putExtra("com.mivorio.dev731714.app806925.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            current.putStringArrayListExtra("com.mivorio.dev731714.app806925.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);
            // reject HTML responses
            startService(current);
            // remember that we're waiting on it
            addPending(key);
            return true;
        }
        downloadFinished();
        return false;
    }

    public final boolean downloadItem(String key) {
        // Plain download with no overwrite and no autoplay.
        return download(key,false,false,null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and the request carries currentFile
     * so the result is matched like any other download result; for items in any other state the
     * call does nothing.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null || key==null || key.length()<=0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getItemState(key);
        if (state==CacheItem.CacheState.QUEUED ||
                state==CacheItem.CacheState.DOWNLOADING) {
            // ask for cancellation
            // when the service returns a cancellation,
            // it will be removed from pending downloads
            Intent cancel = new Intent("com.mivorio.dev731714.app806925.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancel.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", key);
            cancel.putExtra("com.mivorio.dev731714.app806925.extra.TIMESTAMP", System.currentTimeMillis());
            cancel.putExtra("com.mivorio.dev731714.app806925.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancel);
        }
    }

    /**
     * Returns false when offline or when the URL is not cached, and true once handling has
     * started, before any asynchronous delete has finished. An empty stored path returns true
     * without changing anything.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap ==null || key==null || key.length()<=0) {
            return false;
        }
        if (NetworkUtils.isConnectedToInternet()) {
            if (cacheMap.isInCache(key)) {
                final String fname = key;
                String localPath = cacheMap.getFilePath(key);
                if (localPath == null || localPath.length() <= 0) {
                    return true;
                }
                // check if file exists
                File checkFile = new File(localPath);
                // A file already gone is marked uncached at once and no DELETED broadcast is sent.
                if (!checkFile.exists()) {
                    // well, it's deleted, so mark it as uncached
                    cacheMap.setAutosave(key, false);
                    cacheMap.setItemState(key, CacheItem.CacheState.READY);
                } else {
                    final String filePath = localPath;
                    // The map is updated and DELETED broadcast only after the asynchronous delete
                    // succeeds; a failure broadcasts an error naming the file path.
                    new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setAutosave(fname, false);
                                cacheMap.setItemState(fname, CacheItem.CacheState.READY);
                                broadcastDeleted(fname, filePath);
                            } else {
                                broadcastErrorMessage(fname,
                                        getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(localPath);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * After onDestroy an empty item is returned instead of null, so callers need no null check.
     */
    public final CacheItem getItem(final String url) {
        if (cacheMap!=null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }
    public final boolean isTracked(String url) {
        if (cacheMap!=null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }
    public final boolean isInCache(String url) {
        if (cacheMap!=null) {
            return cacheMap.isInCache(url);
        }
        return false;
    }
    public final String getFilePath(String url) {
        if (cacheMap!=null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }
    /**
     * Asks the loader to merge a saved cache file into the active map and delete it afterwards.
     * Files flagged by markNotFound and the current file are never requested, so each saved file
     * is merged at most once; the result arrives in the loader receiver's merge branch.
     */
    public final void prefetch(String filename) {
        // merge a saved cache map into the current one, unless it's known to be missing
        if (filename.length()>0) {
            boolean contains = false;
            if (filename.length()>0){
                // skip files already marked as not found
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs!=null) {
                    contains = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!contains && !filename.equals(currentFile)) {
                Intent cache = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                cache.putExtra("com.mivorio.dev731714.app806925.extra.FILENAME", filename);
                cache.putExtra("com.mivorio.dev731714.app806925.extra.MERGE_AND_DELETE", true);
                startService(cache);
            }
        }
    }

    /**
     * Each broadcast helper sends a fresh intent with CATEGORY_DEFAULT through the local
     * broadcaster, so only receivers inside this app process see it; SAVED and LOADED carry the
     * cache file name.
     */
    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Used for both save and load cancellations; the file name goes in FILENAME.
     */
    final void broadcastCancelled(String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FILENAME", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The item URL goes in FILE, matching the key broadcastItemState uses, so clients can tell
     * which item failed.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * The state is sent as its enum name, so receivers turn it back with CacheState.valueOf.
     */
    void broadcastItemState(String url, CacheItem.CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.STATUS", state.name());
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * An empty FILE marks an error that is not tied to one item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev731714.app806925.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app806925.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }
    private boolean hasChanged() {
        // Strictly greater: a change stamped in the same millisecond as the last save counts as
        // saved.
        return lastChangeTime>lastSaveTime;
    }
    /**
     * Built once and reused, so text set by one call stays on the builder until the next call
     * overwrites it; download() sets empty text before startForeground for that reason. The
     * channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void addPending(String key) {
        if (pendingDownloads==null) {
            // An ArraySet ignores duplicates, so adding a URL already pending leaves a single
            // entry.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe for both an absent set and a null key, so callers need not check either.
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

}
