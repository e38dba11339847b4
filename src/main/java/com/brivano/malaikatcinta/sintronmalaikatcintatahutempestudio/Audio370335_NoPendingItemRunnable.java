/*
 * Removes the owner's dialog 3 and shows a long toast saying track info couldn't be got; it
 * touches dialogs, so it runs on the main thread.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.widget.Toast;

final class Audio370335_NoPendingItemRunnable implements Runnable {
    final Audio370335 owner;

    Audio370335_NoPendingItemRunnable(Audio370335 audio370335) {
        owner = audio370335;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
