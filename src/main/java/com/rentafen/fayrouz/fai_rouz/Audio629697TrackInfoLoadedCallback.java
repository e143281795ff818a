/*
 * Turns a finished track info lookup for one item into the owner's info dialog. onTrackInfo clears
 * currentTask and pendingTrackItem, takes title and description from the stored item and artist,
 * album and year from the result, then shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629697TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio629697 owner;
    final AudioItem item;

    Audio629697TrackInfoLoadedCallback(Audio629697 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Removes dialog 3 and shows dialog 2 filled from the lookup result. A null result still shows
     * it, with artist, album and year blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream text is always blanked here, so text from an earlier stream lookup does not
        // show.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
