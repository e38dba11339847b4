package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Passes a Shoutcast info result for one item on to the owner.
 */
final class Audio370335_ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Audio370335 owner;
    final AudioItem item;

    Audio370335_ShoutcastResultListener(Audio370335 audio370335, AudioItem audioItem) {
        owner = audio370335;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that isn't a status page keeps the stream's URL; any other error leaves
        // lastBadHtml unchanged.
        switch (code) {
            case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_NO_BODY:
                owner.lastBadHtml = url;
                break;
        }
    }
}
