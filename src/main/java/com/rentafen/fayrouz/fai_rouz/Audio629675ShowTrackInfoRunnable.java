/*
 * Sets up Audio629675's dialog 2 without any lookup result. infoTask and pendingTrackInfoItem are
 * cleared first, and title and description are copied from the item. Artist, album, year and
 * Shoutcast text become empty strings, scrollY returns to 0, and showingTrackInfo is set before
 * showDialog is called.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and genre are
 * left blank.
 */
final class Audio629675ShowTrackInfoRunnable implements Runnable {
    final Audio629675 activity;
    final AudioItem item;

    Audio629675ShowTrackInfoRunnable(Audio629675 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, the same order as the lookup callback.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
