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
    public void onError(String url,int code) {
        // Only a page that isn't a status page records the stream's URL; every other error is dropped.
        if(code==ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE||code==ShoutcastInfoTask.ERROR_NO_BODY) {
            audio.lastBadHtml=url;
        }
    }
}
