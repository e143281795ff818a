package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows only the item's own title and description, with artist, album, year and shoutcast left
 * empty.
 */
final class FallbackTrackInfoRunnable implements Runnable {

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
        bkref.resetTrackInfo();
        bkref.prepareTrackInfo();
        bkref.trackInfoTitle = audioItem.title;
        bkref.trackInfoArtist = "";
        bkref.trackInfoAlbum = "";
        bkref.trackInfoYear = "";
        bkref.trackInfoShoutcast = "";
        bkref.trackInfoDescription = audioItem.description;
        // Every field is assigned before this call, so the view shows the fresh values.
        bkref.updateTrackInfoView();
        bkref.showingTrackInfo = true;
        bkref.showDialog(2);
    }

    private Audio629673 bkref;

}
