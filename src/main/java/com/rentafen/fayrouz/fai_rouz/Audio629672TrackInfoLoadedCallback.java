/*
 * Handles the end of a track info lookup for one playlist item on the Audio629672 activity. It
 * fills the activity's track fields from the item and from the returned TrackInfo, drops the task
 * and the pending item, and opens dialog 2 with the scroll position reset to the top.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629672TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629672 outer;
    final AudioItem item;

    Audio629672TrackInfoLoadedCallback(Audio629672 activity, AudioItem playlistItem) {
        outer = activity;
        item = playlistItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first so that it is not left open behind dialog 2.
        this.outer.removeDialog(3);

        // Fields are cleared and then refilled. With no trackInfo, the artist, album and year
        // become empty rather than keeping the previous track's values.
        this.outer.trackInfoTask = null;
        this.outer.trackTitle = this.item.title;

        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;

            this.outer.trackAlbum = trackInfo.album;

            this.outer.trackYear = trackInfo.year;
        }

        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;

        this.outer.trackInfoScrollY = 0;
        // Unlike the Runnable fallback, the pending item is cleared here after
        // showingTrackInfo is set to true.
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;

        this.outer.showDialog(2);
    }
}
