/*
 * Receives a lookup's TrackInfo for one item, fills the owner's track fields from the item and the
 * result, and swaps dialog 3 for dialog 2.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370355_TrackInfoListener implements TrackInfoListener {
    final Audio370355 owner;
    
    final AudioItem item;
    
    Audio370355_TrackInfoListener(final Audio370355 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo, as a failed read gives, leaves artist, album and year as empty
        // strings; a result copies them as they are.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the item itself, whatever the lookup found.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoScroll();
        this.owner.showDialog(2);
    }
}
