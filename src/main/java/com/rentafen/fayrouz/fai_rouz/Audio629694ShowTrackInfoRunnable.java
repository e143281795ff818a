/*
 * Shows dialog 2 on Audio629694 for one AudioItem using only the item's title and description. It
 * first removes dialog 3 and drops the activity's infoTask and pending item, then blanks artist,
 * album, year and Shoutcast text.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629694ShowTrackInfoRunnable
        implements Runnable {

    final Audio629694 outer;

    final AudioItem item;

    Audio629694ShowTrackInfoRunnable(Audio629694 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This gives the same result as the track-details callback with null details. The
        // difference is that the pending item is cleared before the fields are set.
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top of the new text.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // This runs last, after every field is set.
        this.outer.showDialog(2);
    }
}
