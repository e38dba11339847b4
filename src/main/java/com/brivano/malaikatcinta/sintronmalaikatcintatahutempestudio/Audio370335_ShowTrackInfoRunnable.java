/*
 * Replaces the owner's dialog 3 with dialog 2 using only the item's own title and description,
 * with no lookup result at all.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370335_ShowTrackInfoRunnable implements Runnable {
    final Audio370335 owner;
    final AudioItem item;

    Audio370335_ShowTrackInfoRunnable(Audio370335 audio370335, AudioItem audioItem) {
        owner = audio370335;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        // The lookup fields get empty strings rather than null, and only after
        // prepareTrackInfoDialog has run.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
