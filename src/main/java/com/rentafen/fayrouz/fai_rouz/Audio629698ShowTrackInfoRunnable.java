/*
 * Shows the activity's info dialog for an item when no looked-up details are available. run() ends
 * the lookup by clearing trackInfoTask and gettingTrackInfo, then fills title and overview from
 * the item and resets the scroll.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629698ShowTrackInfoRunnable  implements Runnable {
    Audio629698ShowTrackInfoRunnable(Audio629698 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Fallback with no track details: only the title and description are filled, and the rest are
     * blank.
     */
    @Override
    public final void run()
    {

        this.outer.removeDialog(3);

        this.outer.trackInfoTask = null;

        this.outer.gettingTrackInfo = null;

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoOverview = this.item.description;

        // The dialog opens at the top, not at a previous item's scroll offset.
        this.outer.trackInfoScrollY = 0;

        this.outer.showingTrackInfo = true;
        // Opened only after all fields are set.
        this.outer.showDialog(2);
    }

    final Audio629698 outer;
    final AudioItem item;
}
