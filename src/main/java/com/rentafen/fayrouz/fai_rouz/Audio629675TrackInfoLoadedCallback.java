/*
 * Callback for one audio item's TrackInfo lookup in Audio629675. It clears infoTask, takes only
 * artist, album and year from the result, and takes title and description from the stored item. It
 * then resets scrollY to 0 and sets showingTrackInfo, so no lookup state remains once dialog 2 is
 * requested.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Fills the activity's track-info fields from a lookup result, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio629675TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629675 activity;
    final AudioItem item;

    Audio629675TrackInfoLoadedCallback(Audio629675 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with only title and description filled.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Genre is always blank on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.scrollY = 0;
        this.activity.showingTrackInfo = true;
        // Cleared after the fields are filled, while Audio629675ShowTrackInfoRunnable clears it
        // before them. Both paths leave it null before showDialog(2).
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
