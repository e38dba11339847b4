package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.os.Environment;

import java.io.File;

/** Where the audio cache keeps its downloads, and when it may use them. */
public final class CachePrefs {
    private CachePrefs() {
    }

    /** The cache folder on the shared storage. */
    static File getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + CachePrefs.class.getPackage().getName() + "/audio_cache");
    }

    /** True when the shared storage can be written, so a track may be downloaded or deleted. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the shared storage can at least be read, so downloaded tracks can be played. */
    public static boolean isCacheAllowed() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when tracks left queued for download may be fetched again without being asked. */
    public static boolean isAutoDownloadEnabled() {
        return canDownload();
    }
}
