/*
 * Takes the TrackInfo a lookup returns for one item and opens the owner's dialog 2 in place of
 * dialog 3, showing the item's title and description with the result's artist, album and year.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370335_TrackInfoListener implements TrackInfoListener {
    final Audio370335 owner;
    final AudioItem item;

    Audio370335_TrackInfoListener(Audio370335 audio370335, AudioItem audioItem) {
        owner = audio370335;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result, as a failed read gives, leaves artist, album and year as empty strings
        // instead.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank on this path, even when a result arrives.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
