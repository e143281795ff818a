/*
 * Receives the outcome of a track info lookup for one item and shows it. Progress dialog 3 is
 * closed and the owner's task and pending item are cleared. The title and description come from
 * the item, and artist, album and year come from the TrackInfo or are empty strings. Info dialog 2
 * then opens with the scroll at the top.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629711TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629711 this$0;
    final AudioItem item;

    Audio629711TrackInfoLoadedCallback(Audio629711 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year, so the previous track's values are not shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Shoutcast text is blanked on every call, so it cannot carry over from an earlier
        // live-stream lookup.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
