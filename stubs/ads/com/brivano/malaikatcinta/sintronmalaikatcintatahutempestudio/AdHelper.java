/*
 * STAND-IN for the ad network's helper. The screens ask it to put an ad in their ad layout; this
 * stand-in shows no ad: it keeps the layout empty and hidden. It is not the ad network's code.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load an ad into the layout; shows none and hides the layout. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads on show; there are none. */
    public static void refresh() {
    }
}
