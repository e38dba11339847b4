package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370355_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Audio370355 owner;
    
    final AudioItem item;
    
    Audio370355_ShoutcastResultListener(final Audio370355 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Passes the loaded result on to showTrackInfo for the item this listener was created with.
     */
    @Override
    public final void onResult(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String url, int error) {
        // Only a page that isn't a status page keeps the stream's URL in lastBadHtml. All other
        // errors are ignored.
        if (error == ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE || error == ShoutcastInfoTask.ERROR_NO_BODY) {
            this.owner.lastBadHtml = url;
        }
    }
}
