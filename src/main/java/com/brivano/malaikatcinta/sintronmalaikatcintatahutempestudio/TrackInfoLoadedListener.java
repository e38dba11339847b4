/*
 * Takes a TrackInfo result and shows the track info dialog on an Audio370334 or an Audio370336,
 * combining the item's title and description with the result's artist, album and year. As in
 * ShowTrackInfoRunnable, each constructor sets one target and nulls the other, and onTrackInfo
 * dispatches on which is set. Here the dialog is prepared only after the fields are filled, just
 * before dialog 2 is shown.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio370334 audio;
    final AudioItem item;
    
    TrackInfoLoadedListener(Audio370334 audioActivity,AudioItem item) {
        super();
        this.audio=audioActivity;
        this.owner=null;
        this.item=item;
    }

    TrackInfoLoadedListener(Audio370336 audio, AudioItem item) {
        owner = audio;
        this.audio = null;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        if (audio == null) {
            onTrackInfoForOwner(trackInfo);
            return;
        }
        audio.removeDialog(3);
        Audio370334.resetTrackInfo(audio);
        audio.trackTitle=item.title;
        // A null trackInfo is accepted: artist, album and year then become empty strings instead
        // of being read from it.
        if(trackInfo!=null) {
            audio.trackArtist=trackInfo.artist;
            audio.trackAlbum=trackInfo.album;
            audio.trackYear=trackInfo.year;
        }
        else {
            audio.trackArtist="";
            audio.trackAlbum="";
            audio.trackYear="";
        }
        // Shoutcast text is blanked here whatever trackInfo holds.
        audio.trackShoutcast="";
        audio.trackDescription=item.description;
        Audio370334.updateTrackInfoViews(audio);
        audio.showingTrackInfo=true;
        Audio370334.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    private void onTrackInfoForOwner(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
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
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio370336 owner;
}
