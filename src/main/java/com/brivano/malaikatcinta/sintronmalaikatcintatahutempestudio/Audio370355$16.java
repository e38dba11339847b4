package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

final class Audio370355$16 implements ShoutcastInfoTask.ResultListener {
    final /* synthetic */ Audio370355 this$0;
    
    final /* synthetic */ AudioItem val$item;
    
    Audio370355$16(final Audio370355 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Passes the loaded result on to showTrackInfo for the item this listener was created with.
     */
    @Override
    public final void onResult(LoadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }
    
    @Override
    public final void onError(String received, int error) {
        // Only error codes -3 and -1 keep the received text in lastBadHtml. All other errors are
        // ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = received;
        }
    }
}
