package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute, or -1 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, -1);
        }
        finally {
            values.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, which icons drawn like text take. */
    public static int getPrimaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or the fallback. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return textColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int textColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColorStateList(0) != null ? values.getColorStateList(0).getDefaultColor() : fallback;
        }
        finally {
            values.recycle();
        }
    }
}
