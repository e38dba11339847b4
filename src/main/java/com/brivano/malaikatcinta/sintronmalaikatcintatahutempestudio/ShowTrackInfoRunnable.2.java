package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio370336 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearLocalPopupMessage();
        owner.disableTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio370336 owner;
}
