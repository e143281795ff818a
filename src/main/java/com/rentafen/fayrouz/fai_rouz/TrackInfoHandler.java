/*
 * Callback that, when track info for an audio item arrives, fills the activity's track-info
 * fields, clears the pending task, removes dialog 3 and shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoHandler implements TrackInfoCallback
{
    final Audio629705 activity;

    final AudioItem audioItem;

    TrackInfoHandler(Audio629705 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, showing empty artist, album and year beside
            // the item's own title and description.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Fields are set before the scroll reset and showDialog, so the dialog shows the new values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
