/*
 * Applies the TrackInfo result of a lookup for one AudioItem to an Audio629684 activity.
 * onTrackInfo removes dialog 3, clears metadataTask and fills the display fields. It then resets
 * the scroll offset, sets showingTrackInfo and clears pendingTrackItem, and only after that does
 * it show dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629684TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio629684 activity;

    final AudioItem item;

    Audio629684TrackInfoLoadedCallback(Audio629684 audioItem_, AudioItem item_) {
        this.activity = audioItem_;
        this.item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The finished lookup is dropped first.
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast section is always emptied on this path, so stream details left from an
        // earlier item are hidden.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
