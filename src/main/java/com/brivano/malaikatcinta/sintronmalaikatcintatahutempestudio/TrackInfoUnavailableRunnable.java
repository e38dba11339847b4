/*
 * Closes dialog 3 on the given Audio370334 and in its place shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio370334 audio;
    
    TrackInfoUnavailableRunnable(Audio370334 audioActivity) {
        super();
        this.audio=audioActivity;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
