package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/** Told when the audio cache changes the status of a track. */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
