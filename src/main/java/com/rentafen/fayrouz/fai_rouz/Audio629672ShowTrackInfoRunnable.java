/*
 * Runnable that shows the track info dialog on the Audio629672 activity when only playlist data is
 * at hand. It closes dialog 3, drops the running task and the pending item, takes the title and
 * description from the item, blanks the other fields and opens dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629672ShowTrackInfoRunnable implements Runnable {
    final Audio629672 outer;
    final AudioItem item;

    Audio629672ShowTrackInfoRunnable(Audio629672 activity, AudioItem playlistItem) {
        outer = activity;
        item = playlistItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        this.outer.trackInfoTask = null;
        // The pending item is cleared right after the task, before the fallback title and
        // description are filled in.
        this.outer.pendingItem = null;

        this.outer.trackTitle = this.item.title;
        // No track info is available here, so only the item's title and description are shown.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;

        // The new text starts from its top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}
