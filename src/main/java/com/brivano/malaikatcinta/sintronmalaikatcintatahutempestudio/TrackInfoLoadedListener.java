package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio370334 audio;
    final AudioItem item;
    
    TrackInfoLoadedListener(Audio370334 audioActivity,AudioItem item) {
        super();
        this.audio=audioActivity;
        this.item=item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio370334.resetTrackInfo(audio);
        audio.trackTitle=item.title;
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
        // Always blank here, whatever the trackInfo holds.
        audio.trackShoutcast="";
        audio.trackDescription=item.description;
        Audio370334.updateTrackInfoViews(audio);
        audio.showingTrackInfo=true;
        Audio370334.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
