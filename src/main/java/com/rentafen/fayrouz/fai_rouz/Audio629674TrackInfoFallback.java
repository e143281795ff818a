/*
 * Puts Audio629674 into its track-info state from the audio item alone. The task and pending-item
 * references are dropped, and artist, album, year and Shoutcast text become empty strings rather
 * than null. trackInfoScrollY returns to 0, and showingTrackInfo is set before showDialog(2) is
 * called.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows the track info dialog with only the item's own title and description, all other fields
 * blank.
 */
final class Audio629674TrackInfoFallback implements Runnable {
    final Audio629674 activity;
    final AudioItem audioItem;

    Audio629674TrackInfoFallback(Audio629674 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then dialog 2 is shown at the end.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
