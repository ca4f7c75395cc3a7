package com.mivorio.dev731714.app806925;

/** What the audio cache knows of one track, keyed by its address. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STREAMING, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem(null, null);

    public String key;
    /** The file's name in the cache folder. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept in the cache. */
    public boolean pinned;
    /** Where playback of the track last stopped, in milliseconds. */
    public int progress;

    public CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /** The shared placeholder for an untracked address. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
