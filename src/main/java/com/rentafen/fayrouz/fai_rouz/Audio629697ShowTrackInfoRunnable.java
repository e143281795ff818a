/*
 * Fills the owner's track info fields from the item alone, with artist, album, year and stream
 * text blank, and shows dialog 2. Dialog 3 is removed and the task and pending item are cleared
 * before any field is written.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629697ShowTrackInfoRunnable implements Runnable {

    final Audio629697 owner;
    final AudioItem item;

    Audio629697ShowTrackInfoRunnable(Audio629697 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
