/*
 * Copies a finished lookup for val$item into the owner's track info fields and shows dialog 2. It
 * clears infoTask and pendingItem, so the owner no longer holds the lookup, and it resets the
 * scroll so the new text starts at the top.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629699TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio629699 owner;
    
    Audio629699TrackInfoLoadedCallback(final Audio629699 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }
    
    /**
     * A null trackInfo still shows the dialog, with artist, album and year blanked. The stream status is
     * always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, before any field is written.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        // The description always comes from val$item, never from the lookup.
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
