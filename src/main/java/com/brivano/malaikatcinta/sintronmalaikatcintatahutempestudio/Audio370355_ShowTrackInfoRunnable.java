/*
 * Opens the owner's dialog 2 in place of dialog 3 using only the item's title and description, for
 * when no lookup result exists.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370355_ShowTrackInfoRunnable implements Runnable {
    final Audio370355 owner;
    
    final AudioItem item;
    
    Audio370355_ShowTrackInfoRunnable(final Audio370355 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same outcome as a null track info: only the title and description are filled before
        // dialog 2 opens.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        this.owner.resetTrackInfoScroll();
        // Every field is set again here, so nothing left from an earlier lookup is shown.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        // The description comes from the playlist item, not from any lookup.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
