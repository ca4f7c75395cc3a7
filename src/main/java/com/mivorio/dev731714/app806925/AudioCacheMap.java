/*
 * Keeps one CacheItem per track address, holding a file name, state, pinned flag and progress, in
 * the order addresses were first tracked. Reads and updates lock on the map. setItemState notifies
 * the listener only after releasing that lock. merge copies the other map under the other map's
 * lock, then locks this map one entry at a time. write and read turn the records into a UTF-8 JSON
 * array and back.
 */
package com.mivorio.dev731714.app806925;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, one CacheItem per track address. The files lie in the cache folder,
 * "audio" in java.io.tmpdir, which Android sets to the app's cache folder. Item state changes go
 * to {@link #listener}; files deleted while merging are reported to {@link #onDelete}.
 */
public class AudioCacheMap {
    /**
     * Told of each file merge tries to delete, with the track address, the full path and whether
     * deletion succeeded.
     */
    public interface DeleteCallback {
        void onDeleted(String url, String filePath, boolean deleted);
    }

    /** A map that stands for "no cache loaded". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * May be null; setItemState checks before calling it.
     */
    public ItemStateListener listener;
    /**
     * May be null; it is checked when a deletion result arrives, not when merge starts.
     */
    public DeleteCallback onDelete;
    /**
     * Insertion order is kept, and write follows it, so records are saved in the order tracks were
     * first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteCallback onDelete) {
        this.onDelete = onDelete;
    }

    /**
     * Worked out anew from java.io.tmpdir on every call; the folder is not created here.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A file name for an address: a hash of it, then the last part of its path. */
    public String toFilename(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        // Characters other than letters, digits, '.', '_' and '-' become '_'. The hex hash in
        // front keeps equal names from different addresses apart, and toHexString writes a
        // negative hash as unsigned hex.
        return Integer.toHexString(url.hashCode()) + "_" + last.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        // A tracked item's stored name wins; otherwise the derived name is used, so an untracked
        // address still gets a path.
        String name = item != null && item.fileName != null ? item.fileName : toFilename(url);
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized boolean isTracked(String url) {
        return url != null && items.containsKey(url);
    }

    /** The track is downloaded and kept. */
    public synchronized boolean isInCache(String url) {
        CacheItem item = items.get(url);
        // Being tracked is not enough: only the pinned flag makes this true.
        return item != null && item.pinned;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An untracked address gets CacheItem.empty() instead of null, and that item is not added
        // to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Starts tracking the address when it is new. */
    public void setItemState(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(url);
            // For a new record this compares against the state CacheItem starts with.
            changed = item.state != state;
            item.state = state;
        }
        // The listener runs outside the lock, and only when the state really changed.
        if (changed && listener != null) {
            listener.onItemStateChanged(url, state);
        }
    }

    /** Marks the downloaded file as kept, or no longer kept. */
    public synchronized void setAutosave(String url, boolean keep) {
        // Pinning an unknown address creates its record first.
        track(url).pinned = keep;
    }

    public synchronized void setProgress2(String url, int progress) {
        // Unlike the other setters, this drops progress for an untracked address instead of
        // creating a record.
        if (items.containsKey(url)) {
            items.get(url).progress = progress;
        }
    }

    public synchronized void add(String url, String fileName) {
        // Replaces any earlier name. A null name makes getFilePath fall back to toFilename.
        track(url).fileName = fileName;
    }

    /**
     * Every caller holds this map's lock. A new record starts with the name from toFilename.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url, toFilename(url));
            items.put(url, item);
        }
        return item;
    }

    /**
     * Takes in the other map's records of tracks this one lacks. Where both keep a file for one
     * track in different places, this map's file stays and the other's is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The copy lets iteration go on without holding the other map's lock, but the CacheItem
        // objects are shared, not copied.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            CacheItem mine;
            synchronized (this) {
                mine = items.get(entry.getKey());
                if (mine == null) {
                    // A track this map lacks is taken over as the same object, and no file is
                    // touched for it.
                    items.put(entry.getKey(), entry.getValue());
                    continue;
                }
            }
            CacheItem other2 = entry.getValue();
            // Deletion needs both records pinned and a name on their side that differs from ours.
            // For example, mine pinned as a_x.mp3 and theirs pinned as b_x.mp3 deletes b_x.mp3
            // from the cache folder. In every other case their record is dropped, nothing is
            // deleted and this map's record is kept.
            if (mine.pinned && other2.pinned && other2.fileName != null && !other2.fileName.equals(mine.fileName)) {
                final String url = entry.getKey();
                final String path = new File(getCacheDirectory(), other2.fileName).getPath();
                // FileDeleter reports back through this listener, which forwards the address, path
                // and outcome to onDelete.
                new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (onDelete != null) {
                            onDelete.onDeleted(url, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Each record becomes an object with key, fileName, state by enum name, pinned and progress,
     * in map order. The stream is left open. A null fileName leaves that key out, and read turns
     * it back into null.
     */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray records = new JSONArray();
            for (CacheItem item : items.values()) {
                records.put(new JSONObject().put("key", item.key).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("pinned", item.pinned)
                        .put("progress", item.progress));
            }
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so callers deal with a single exception type.
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        // The whole stream is read into memory, 8192 bytes at a time, before parsing starts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            AudioCacheMap map = new AudioCacheMap();
            JSONArray records = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Only fileName is optional. A missing key, state, pinned or progress raises
                // JSONException.
                CacheItem item = new CacheItem(record.getString("key"), record.optString("fileName", null));
                // An unknown state name throws IllegalArgumentException, which is caught below.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.pinned = record.getBoolean("pinned");
                item.progress = record.getInt("progress");
                // A repeated key keeps the later record, in the position of the first.
                map.items.put(item.key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // Both parse failures become one IOException, which AudioCacheLoader reports as ERROR.
            throw new IOException("Not an audio cache file", e);
        }
    }
}
