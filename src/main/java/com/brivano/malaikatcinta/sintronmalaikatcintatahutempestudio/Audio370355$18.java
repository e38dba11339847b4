package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370355$18 implements Runnable {
    final /* synthetic */ Audio370355 this$0;
    
    final /* synthetic */ AudioItem val$item;
    
    Audio370355$18(final Audio370355 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same outcome as a null track info: only the title and description are filled before
        // dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.resetInfo();
        this.this$0.resetTrackInfoBrowsing();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.addTrackInfoToReadout();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
