/*
 * Receives a track details lookup for one AudioItem on Audio629694 and copies it into the
 * activity's track info fields. It removes dialog 3 and drops infoTask first, then sets every
 * field, clears the pending item and shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629694TrackInfoLoadedCallback
        implements TrackInfoCallback {

    final Audio629694 outer;

    final AudioItem item;

    Audio629694TrackInfoLoadedCallback(Audio629694 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        // The title always comes from the captured item, even when details are present.
        this.outer.trackInfoTitle = this.item.title;
        // Null details become empty strings, so the info fields are never null when dialog 2 reads
        // them.
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast info is always cleared, and the description always comes from the item itself.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Reset so the dialog opens at the top of the new text.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        // Every info field is set before showDialog(2) so that the dialog reads current values.
        this.outer.showDialog(2);
    }
}
