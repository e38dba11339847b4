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
    public final void onError(String text, int http) {
        // Only codes -3 and -1 store the text in lastHtml. Any other code leaves lastHtml
        // unchanged.
        switch (http) {
            case -3:
                owner.lastHtml = text;
                break;
            case -1:
                owner.lastHtml = text;
                break;
            default:
                break;
        }
    }

    final AudioItem item;
    final Audio370336 owner;
}
