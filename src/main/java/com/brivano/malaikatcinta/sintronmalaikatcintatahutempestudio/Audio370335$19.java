package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.widget.Toast;

final class Audio370335$19 implements Runnable {
    final Audio370335 owner;

    Audio370335$19(Audio370335 audio370335) {
        owner = audio370335;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
