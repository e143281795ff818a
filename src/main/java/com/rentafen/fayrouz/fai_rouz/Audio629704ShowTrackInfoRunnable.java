/*
 * Opens dialog 2 on this$0 for an item whose details could not be looked up. run() removes dialog
 * 3, clears currentTask and pendingItem, writes the track info fields from item with the looked-up
 * ones blank, resets the scroll, and shows the dialog last.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629704ShowTrackInfoRunnable implements Runnable {
    final Audio629704 this$0;
    final AudioItem item;

    Audio629704ShowTrackInfoRunnable(Audio629704 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    /**
     * Like the track info callback, but with no lookup: only title and description are filled. The
     * lookup item is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
