/*
 * Completes a track info lookup by moving the result into the owner's fields and swapping progress
 * dialog 3 for info dialog 2. The item supplies the title and description, and the TrackInfo
 * supplies artist, album and year. The Shoutcast text is always blanked. metadataTask and
 * pendingTrackItem are cleared, so the owner no longer holds the finished lookup.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629709TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629709 owner;
    final AudioItem item;

    Audio629709TrackInfoLoadedCallback(Audio629709 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Old dialog and the running task are cleared before the new fields are filled.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blanking the Shoutcast text hides any live-stream section left over from an earlier
        // lookup.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll resets after the fields are set; the pending track clears before the show.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
