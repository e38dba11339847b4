package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.Context;

/** The app's name, which texts fall back to when a track has none. */
public final class AppStrings {
    private AppStrings() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
