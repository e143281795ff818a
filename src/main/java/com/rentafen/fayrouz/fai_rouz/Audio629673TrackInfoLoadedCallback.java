/*
 * Completes a track info lookup for one playlist item on the Audio629673 activity in bkref. The
 * item supplies the title and description, the TrackInfo supplies artist, album and year, and the
 * shoutcast text is always blanked. Then metadataTask and gettingTrackInfo are cleared and dialog
 * 2 is opened.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Fills the track fields from the item and the fetched info, then replaces dialog 3 with dialog 2.
 */
final class Audio629673TrackInfoLoadedCallback
        implements TrackInfoCallback {

    public Audio629673TrackInfoLoadedCallback(
                    Audio629673 _bkref,
                    AudioItem _audioItem) {
        this.audioItem = _audioItem;
        this.bkref = _bkref;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closing dialog 3 first keeps it from staying open beneath dialog 2.
        bkref.removeDialog(3);
        // The finished task reference is dropped before the fields are filled.
        bkref.metadataTask = null;
        bkref.trackInfoTitle = audioItem.title;
        // A null trackInfo blanks artist, album and year instead of leaving earlier values shown.
        if (trackInfo != null) {
            bkref.trackInfoArtist = trackInfo.artist;
            bkref.trackInfoAlbum = trackInfo.album;
            bkref.trackInfoYear = trackInfo.year;
        } else {
            bkref.trackInfoArtist = "";
            bkref.trackInfoAlbum = "";
            bkref.trackInfoYear = "";
        }
        bkref.trackInfoShoutcast = "";
        bkref.trackInfoDescription = audioItem.description;
        // The new text is shown from its top.
        bkref.trackInfoScrollY = 0;
        bkref.showingTrackInfo = true;
        bkref.gettingTrackInfo = null;
        bkref.showDialog(2);
    }

    private Audio629673 bkref;
    private AudioItem audioItem;
}
