package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/**
 * Passes a Shoutcast info result for one item on to the owner.
 */
final class Audio370335$16 implements ShoutcastInfoTask.ResultListener {
    final Audio370335 owner;
    final AudioItem item;

    Audio370335$16(Audio370335 audio370335, AudioItem audioItem) {
        owner = audio370335;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String responseBody, int responseCode) {
        // Only codes -3 and -1 keep the response body; any other error leaves lastBadHtml
        // unchanged.
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = responseBody;
                break;
        }
    }
}
