/*
 * Fills the owner's track-info fields from the playlist item alone, with blank metadata, then
 * swaps dialog 3 for dialog 2. Unlike TrackInfoLoadCallback, it leaves trackInfoTask and
 * pendingTrackInfoItem as they are.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Shows what Audio370332's playlist knows of an item whose file could not be opened.
 */
final class TrackInfoRetryRunnable implements Runnable {
    final Audio370332 owner;
    final AudioItem item;

    TrackInfoRetryRunnable(Audio370332 audio370332, AudioItem audioItem) {
        owner = audio370332;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
