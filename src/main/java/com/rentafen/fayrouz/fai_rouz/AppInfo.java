/*
 * Static helpers that read the app's label resource id from its ApplicationInfo and turn an id
 * into the label string; getAppName expects the id that getAppNameResId returned.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;

/**
 * What the screens show about the app itself: the name that the "listening to" share text falls
 * back to.
 */
public final class AppInfo {
    /**
     * A private constructor keeps the class usable only through its static methods.
     */
    private AppInfo() {
    }

    /**
     * The string resource of the app's label.
     */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the label was not given as a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name, from the resource that getAppNameResId gives.
     */
    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
