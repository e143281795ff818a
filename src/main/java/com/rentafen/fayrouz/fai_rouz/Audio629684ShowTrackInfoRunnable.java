/*
 * Opens dialog 2 on an Audio629684 activity for one AudioItem when no looked-up details exist. run
 * removes dialog 3, clears metadataTask and pendingTrackItem, and takes title and description from
 * the item. It blanks artist, album, year and the shoutcast text, resets the scroll offset and
 * sets showingTrackInfo before it calls showDialog(2).
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629684ShowTrackInfoRunnable implements Runnable {

    final Audio629684 activity;

    final AudioItem item;

    Audio629684ShowTrackInfoRunnable(Audio629684 audioItem_, AudioItem item_) {
        this.activity = audioItem_;
        this.item = item_;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. The pending item is cleared before
        // these fields are set.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
