package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class TrackInfoLoadedListener implements TrackInfoListener {
    TrackInfoLoadedListener(Audio370336 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearLocalPopupMessage();
        owner.trackInfoTitle = item.title;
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
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.disableTrackInfo();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio370336 owner;
}
