/*
 * Stand-in for the ad network SDK, which cannot be had here: no ad is fetched or shown, and the
 * screens' contentAdLayout stays empty.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /**
     * Loads the content ad into layout. With no ad network, the layout is left empty.
     */
    public static void loadAd(Context context, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /**
     * Refreshes the ads when the app comes back. With no ad network there is nothing to refresh.
     */
    public static void refresh() {
    }
}
