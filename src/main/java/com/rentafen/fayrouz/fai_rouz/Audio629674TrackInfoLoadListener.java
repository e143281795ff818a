/*
 * Callback handed to a track lookup for one audio item. When the lookup reports back, dialog 3 is
 * removed and only artist, album and year are taken from the result. Audio629674 ends up with
 * neither a running task nor a pending item before showDialog(2) is called.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows the track info dialog once a lookup finishes, whether or not it found anything.
 */
final class Audio629674TrackInfoLoadListener implements TrackInfoCallback {
    final Audio629674 activity;
    final AudioItem audioItem;

    Audio629674TrackInfoLoadListener(Audio629674 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = audioItem.title;
        // With no result, artist, album and year are blank. Title and description always come from
        // the audio item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Emptied on every path, so Shoutcast text left by an earlier lookup is not carried into
        // this dialog.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The new text is shown from its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
