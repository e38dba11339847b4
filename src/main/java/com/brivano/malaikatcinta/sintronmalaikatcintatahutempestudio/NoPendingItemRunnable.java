package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.widget.Toast;

/**
 * Takes down Audio370332's progress dialog when there is no item to look up.
 */
final class NoPendingItemRunnable implements Runnable {
    final Audio370332 owner;

    NoPendingItemRunnable(Audio370332 audio370332) {
        owner = audio370332;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
