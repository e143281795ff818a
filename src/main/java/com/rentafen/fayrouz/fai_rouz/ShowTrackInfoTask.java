/*
 * Runnable posted for an item that clears the owner's pending info request, fills its track-info
 * fields from the item and opens the info dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows track info with only the title and description filled in. All tag fields are left empty.
 */
final class ShowTrackInfoTask
    implements Runnable
{
    final AudioItem val$item;
    final Audio629699 owner;
    
    ShowTrackInfoTask(final Audio629699 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed and the task and pending-item references are cleared before dialog 2
        // opens, with its scroll reset to the top.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
