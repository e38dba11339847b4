package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Passes load results to the Audio370334 activity for the given item.
 */
final class TrackInfoResultListener implements ShoutcastInfoTask.ResultListener {
    final Audio370334 audio;
    final AudioItem item;
    
    TrackInfoResultListener(Audio370334 audioActivity,AudioItem item) {
        super();
        this.audio=audioActivity;
        this.item=item;
    }

    @Override
    public void onResult(LoadResult result) {
        Audio370334.showTrackInfo(audio, item, result);
    }

    @Override
    public void onError(String errorMessage,int where) {
        // Only where codes -3 and -1 record the message; every other error is dropped.
        if(where==-3||where==-1) {
            audio.lastBadHtml=errorMessage;
        }
    }
}
