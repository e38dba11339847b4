package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Forwards a Shoutcast task's result and raw response text for one item to the owning activity.
 */
final class ShoutcastTaskListener implements ShoutcastInfoTask.ResultListener {
    ShoutcastTaskListener(Audio370336 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.onHandleTaskResult(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that isn't a status page stores the stream's URL in lastBadHtml. Any other
        // code leaves lastBadHtml unchanged.
        switch (code) {
            case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
                owner.lastBadHtml = url;
                break;
            case ShoutcastInfoTask.ERROR_NO_BODY:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    final AudioItem item;
    final Audio370336 owner;
}
