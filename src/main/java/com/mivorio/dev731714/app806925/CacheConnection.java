package com.mivorio.dev731714.app806925;

/** The audio cache as a bound screen uses it. */
public interface CacheConnection {
    boolean download(String key, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    boolean isTracked(String url);

    CacheItem getItem(String url);

    String getFilePath(String url);
}
