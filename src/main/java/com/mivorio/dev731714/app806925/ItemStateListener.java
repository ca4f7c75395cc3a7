package com.mivorio.dev731714.app806925;

/** Told each time a cached track's state changes. */
public interface ItemStateListener {
    void onItemStateChanged(String url, CacheItem.CacheState state);
}
