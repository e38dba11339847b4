package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Passes a Shoutcast info result for one item on to Audio370332.
 */
final class ShoutcastLoadCallback implements ShoutcastInfoTask.ResultListener {
    final Audio370332 owner;
    final AudioItem item;

    ShoutcastLoadCallback(Audio370332 audio370332, AudioItem audioItem) {
        owner = audio370332;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only a page that isn't a status page marks the stream, so it isn't asked again.
        switch (responseCode) {
            case ShoutcastInfoTask.ERROR_NOT_A_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_NO_BODY:
                owner.lastBadHtml = url;
                break;
        }
    }
}
