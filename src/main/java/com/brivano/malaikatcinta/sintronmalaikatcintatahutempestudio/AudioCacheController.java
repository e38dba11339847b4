package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.PendingIntent;

/** The audio cache as its clients use it: downloads, deletions and the records of the tracks. */
public interface AudioCacheController {
    void setItemStatus(String url, CacheItem.Status status);

    void setItemProgress(String url, int progress);

    void setItemFlag(String url, boolean flag);

    boolean isDownloaded(String url);

    boolean isInCache(String url);

    CacheItem getItem(String url);

    String getLocalPath(String url);

    boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    void mergeAndDeleteFile(String fileName);

    void setCurrentFile(String fileName);
}
