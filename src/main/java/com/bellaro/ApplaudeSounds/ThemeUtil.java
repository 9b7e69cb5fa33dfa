package com.bellaro.ApplaudeSounds;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from the current theme. */
final class ThemeUtil {

    private ThemeUtil() {
    }

    /** The colour the theme attribute names, or 0 when the theme has none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource the theme attribute refers to, or 0 when the theme has none. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) return 0;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    static Context getThemeWrapper(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, for controls that are off, or the fallback. */
    static int getTintColor(Context context, int fallbackColor) {
        int color = getThemeColor(context, android.R.attr.textColorSecondary);
        return color != 0 ? color : fallbackColor;
    }
}
