/*
 * Wraps Theme.resolveAttribute and obtainStyledAttributes so that callers get plain colour ints
 * and resource ids. They get 0, or a given fallback, when the theme has nothing for the attribute.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme. The screens tint their controls with these:
 * resolveResourceId finds the toolbar theme, getThemeStyle applies it, and getPrimaryColor and
 * getInactiveColor read the active and inactive colours from it.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives attr, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value before its type is
        // checked.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour written inline in the theme arrives as ARGB data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise a resource such as a colour state list is loaded through ContextCompat, which
        // gives the state list's default colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * The resource (for example a style) that the theme names in attr, or 0 when it names none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false here, so a reference is not followed, and data holds the id the
        // attribute points to, for example a style.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The context with the style themeResId laid over its theme.
     */
    public static Context getThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a themed context, used for active controls.
     */
    public static int getPrimaryColor(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of a themed context, used for inactive indicators. Without one,
     * the active colour is used.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        return getTextColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getTextColor(Context themed, int attr, int fallback) {
        // The one-element array puts the colour at index 0. recycle runs in finally, so the
        // TypedArray is returned even if getColor throws.
        TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
