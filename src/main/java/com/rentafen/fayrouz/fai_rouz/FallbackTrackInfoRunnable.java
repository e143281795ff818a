/*
 * Replaces dialog 3 with dialog 2 on the Audio629673 instance, after filling its track-info fields
 * from the item's title and description and blanking the rest.
 */
package com.rentafen.fayrouz.fai_rouz;

final class FallbackTrackInfoRunnable implements Runnable {

    /**
     * Source of the title and description, read only when run executes, not at construction.
     */
    AudioItem audioItem;

    FallbackTrackInfoRunnable(
            final Audio629673 _bkref,
            final AudioItem _audioItem) {
        this.bkref = _bkref;
        this.audioItem = _audioItem;
    }

    @Override
    public final void run() {
        bkref.removeDialog(3);
        bkref.metadataTask = null;
        bkref.gettingTrackInfo = null;
        bkref.trackInfoTitle = audioItem.title;
        bkref.trackInfoArtist = "";
        bkref.trackInfoAlbum = "";
        bkref.trackInfoYear = "";
        bkref.trackInfoShoutcast = "";
        bkref.trackInfoDescription = audioItem.description;
        // The new text is shown from its top.
        bkref.trackInfoScrollY = 0;
        bkref.showingTrackInfo = true;
        bkref.showDialog(2);
    }

    private Audio629673 bkref;

}
