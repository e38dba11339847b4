/*
 * Fills in and shows the track info dialog for one AudioItem from its title and description alone,
 * on either an Audio370334 or an Audio370336. Each constructor sets one of those targets and nulls
 * the other, and run picks its path by which one is set.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio370334 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio370334 audioActivity,AudioItem item) {
        super();
        this.audio=audioActivity;
        this.owner=null;
        this.item=item;
    }

    ShowTrackInfoRunnable(Audio370336 audio, AudioItem item) {
        owner = audio;
        this.audio = null;
        this.item = item;
    }

    @Override
    public void run() {
        // The Audio370336 constructor leaves audio null, which sends run to the owner path.
        if (audio == null) {
            runForOwner();
            return;
        }
        audio.removeDialog(3);
        Audio370334.resetTrackInfo(audio);
        Audio370334.prepareTrackInfoDialog(audio);
        audio.trackTitle=item.title;
        // Fields with no source here are set to empty strings so values from an earlier track
        // don't show.
        audio.trackArtist="";
        audio.trackAlbum="";
        audio.trackYear="";
        audio.trackShoutcast="";
        audio.trackDescription=item.description;
        Audio370334.updateTrackInfoViews(audio);
        audio.showingTrackInfo=true;
        audio.showDialog(2);
    }

    private void runForOwner() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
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

    final Audio370336 owner;
}
