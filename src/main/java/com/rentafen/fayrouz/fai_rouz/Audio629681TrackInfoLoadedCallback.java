/*
 * Turns the TrackInfo result of a lookup for one AudioItem into the contents of dialog 2 on an
 * Audio629681 activity. onTrackInfo removes dialog 3 and drops infoTask. It then copies title and
 * description from the item and artist, album and year from the result. It blanks the shoutcast
 * text, resets the scroll offset, sets showingTrackInfo and clears pendingInfoItem, and only then
 * shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Callback that receives track information once it has been loaded.
 */
final class Audio629681TrackInfoLoadedCallback implements TrackInfoCallback {
    /** The activity that shows the track information. */
    final Audio629681 activity;
    /** Details about the track that was last selected (when available). */
    final AudioItem item;

    /**
     * Instantiate a listener to receive the {@link TrackInfo} data received for the current track.
     * 
     * @param activity The activity showing the track information.
     * @param item The current track.
     */
    Audio629681TrackInfoLoadedCallback(Audio629681 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old state cleared before new values are set, so no fields
        // from an earlier track remain.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast section is always emptied on this path, so stream details left from an
        // earlier lookup are not shown for this item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Labels are refreshed and the view prepared before dialog 2 is shown, so it opens with
        // the new values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(2);
    }
};
