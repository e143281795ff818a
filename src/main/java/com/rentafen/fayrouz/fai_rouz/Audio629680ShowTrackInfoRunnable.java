/*
 * Runnable for Audio629680 that shows dialog 2 with a track built from the AudioItem alone, after
 * removing dialog 3 and dropping metadataTask. It matches Audio629680TrackInfoLoadedCallback with
 * null details, apart from when pendingItem is cleared.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629680ShowTrackInfoRunnable implements Runnable {
    final Audio629680 this$0;
    final AudioItem val$item;

    Audio629680ShowTrackInfoRunnable(final Audio629680 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Shows the track info with only the title and description, leaving every other detail blank.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        // Unlike the details callback, the pending item is cleared before the fields are set and
        // before showingTrackInfo becomes true.
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album, year and Shoutcast text are blanked, so nothing from an earlier track is
        // shown.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The scroll position restarts at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
