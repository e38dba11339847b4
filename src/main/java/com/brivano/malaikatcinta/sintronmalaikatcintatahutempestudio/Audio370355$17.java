package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370355$17 implements TrackInfoListener {
    final /* synthetic */ Audio370355 this$0;
    
    final /* synthetic */ AudioItem val$item;
    
    Audio370355$17(final Audio370355 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.this$0.removeDialog(3);
        this.this$0.resetInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.addTrackInfoToReadout();
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoBrowsing();
        this.this$0.showDialog(2);
    }
}
