/*
 * Opens info dialog 2 for an item when no details could be read. It closes progress dialog 3,
 * drops the owner's metadataTask and pending track, and fills the title and description from the
 * item. The Shoutcast text is blanked and the scroll set to the top before the dialog is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629709ShowTrackInfoRunnable implements Runnable {
    final Audio629709 owner;
    final AudioItem item;

    Audio629709ShowTrackInfoRunnable(Audio629709 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        // Unlike the callback variant, the pending track clears before the fields change. Artist,
        // album and year are always empty.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resetting to 0 makes the new text open at the top, not at the previous track's offset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
