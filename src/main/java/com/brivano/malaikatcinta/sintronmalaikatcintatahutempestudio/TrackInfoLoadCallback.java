/*
 * Runs when a track-info lookup for item finishes. It drops dialog 3, clears the owner's lookup
 * task and pending item, fills the owner's track-info fields from the metadata, and opens dialog 2
 * to show them.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Shows the track info of one item of Audio370332 with the metadata read from its file.
 */
final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio370332 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio370332 audio370332, AudioItem audioItem) {
        owner = audio370332;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null info, a file that couldn't be read, leaves artist, album and year empty, so
        // nothing is kept from the previous track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
