package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/** Told the result of a track-info lookup: the metadata, or null when the file can't be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
