package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio370334 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio370334 audioActivity,AudioItem item) {
        super();
        this.audio=audioActivity;
        this.item=item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Audio370334.resetTrackInfo(audio);
        Audio370334.prepareTrackInfoDialog(audio);
        audio.trackTitle=item.title;
        audio.trackArtist="";
        audio.trackAlbum="";
        audio.trackYear="";
        audio.trackShoutcast="";
        audio.trackDescription=item.description;
        Audio370334.updateTrackInfoViews(audio);
        // Set before showDialog so the flag is already true when the dialog is shown.
        audio.showingTrackInfo=true;
        audio.showDialog(2);
    }
}
