/*
 * Records a finished download in a cache map that may not be loaded. onHandleIntent uses the map
 * registered for the file name; failing that, it reads the map from disk through
 * AudioCacheLoader.read, and failing that, it starts an empty one. It then marks the key
 * downloaded and saves the map with AudioCacheSaver.write. The SAVED or ERROR broadcast carries
 * all of the request's extras back.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache map of a file other than the cache service's current
 * one, saves that file, and reports back to the cache service with the download's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = AudioCacheLoader.PREFIX + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.runInForeground(this);
        String cacheFile = intent.getStringExtra(AudioCacheLoader.PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheLoader.PREFIX + "extra.KEY");
        String path = intent.getStringExtra(AudioCacheLoader.PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, cacheFile);
                }
                catch (FileNotFoundException e) {
                    // A file that does not exist yet means nothing was recorded for it, so an
                    // empty map starts it; any other read failure ends in ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // The file name is stored before the status changes, so a status listener on a
            // registered map already sees the path.
            map.setLocalPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, cacheFile, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra hands the receiver the key, the path and the cache file name without
        // listing them here.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
