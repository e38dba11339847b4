package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.widget.Toast;

final class Audio370355$19 implements Runnable {
    final /* synthetic */ Audio370355 this$0;
    
    Audio370355$19(final Audio370355 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
