/*
 * Shown when there is no item to look up: closes the owner's dialog 3 and tells the user in a long
 * toast that track info is unavailable.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.widget.Toast;

final class Audio370355_NoPendingItemRunnable implements Runnable {
    final Audio370355 owner;
    
    Audio370355_NoPendingItemRunnable(final Audio370355 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
