package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/** The audio cache's record of one track, by its URL: its local file, status, flag and progress. */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The name of the downloaded file in the cache folder; empty before a download. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** True while the downloaded file is on disk and may be played instead of the URL. */
    public boolean flagged;
    /** The playback position to resume from, in milliseconds. */
    public int progress;

    /** A record for a track the cache doesn't know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
