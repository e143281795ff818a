package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;

/**
 * What the screens show about the app itself: the name that the "listening to" share text falls
 * back to, and the theme colour they resolve once along with it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The theme's primary colour.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label. The name is the same in every theme colour, so themeColor does not change
     * it.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
