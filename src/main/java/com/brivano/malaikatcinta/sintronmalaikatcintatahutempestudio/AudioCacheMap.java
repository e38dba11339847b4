package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, one {@link CacheItem} per track URL. Downloaded files live in the
 * cache folder under the names the map generates.
 */
public class AudioCacheMap {
    /** Told when a downloaded file the map dropped has been deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String key, String fileName, boolean success);
    }

    /** The map of a service that has none yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getCacheDir() {
        return CachePrefs.getCacheFolder().getPath();
    }

    /** A new path in the cache folder for the URL's file, keeping the file's name and type. */
    public String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = TextUtils.isEmpty(name) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "-" + name).getPath();
    }

    /** True when the map has a record for the URL. */
    public boolean isDownloaded(String url) {
        return url != null && items.containsKey(url);
    }

    /** True when the URL's record names a file in the cache folder. */
    public boolean isInCache(String url) {
        return isDownloaded(url) && !TextUtils.isEmpty(items.get(url).fileName);
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * The path of a URL's downloaded file; given a name of a file in the cache folder instead,
     * the path of that file.
     */
    public String getLocalPath(String urlOrFileName) {
        String name = isDownloaded(urlOrFileName) ? items.get(urlOrFileName).fileName : urlOrFileName;
        return new File(getCacheDir(), name).getPath();
    }

    public void setLocalPath(String url, String path) {
        record(url).fileName = new File(path).getName();
    }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = record(url);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    public void setFlag(String url, boolean flag) {
        record(url).flagged = flag;
    }

    public void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Takes the other map's records, which are the newer ones, except where only this map has the
     * track downloaded. A downloaded file that a taken record replaces is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem newer = entry.getValue();
            CacheItem older = items.get(key);
            if (older != null && older.flagged && !newer.flagged) {
                continue;
            }
            items.put(key, newer);
            if (older != null && older.flagged && !TextUtils.isEmpty(older.fileName)
                    && !older.fileName.equals(newer.fileName)) {
                final String fileName = older.fileName;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, fileName, success);
                        }
                    }
                }).execute(getLocalPath(fileName));
            }
        }
    }
}
