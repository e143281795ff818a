/*
 * Opens info dialog 2 for an item that has no details. Progress dialog 3 is removed and the
 * owner's trackInfoTask and trackInfoItem are cleared. The title and description come from the
 * item, while artist, album, year and Shoutcast text become empty strings. The scroll offset
 * returns to 0 before the dialog is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629711ShowTrackInfoRunnable implements Runnable {
    final Audio629711 this$0;
    final AudioItem item;

    Audio629711ShowTrackInfoRunnable(Audio629711 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        // This matches onTrackInfo with no info, except that the pending item clears before the
        // track fields are set.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
