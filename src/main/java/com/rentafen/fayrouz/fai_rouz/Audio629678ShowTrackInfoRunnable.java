/*
 * Runnable that fills the Audio629678 track-info fields from an AudioItem alone and opens dialog 2
 * after removing dialog 3. It also drops the activity's references to the lookup task and the
 * pending item, so neither stays set once the dialog is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629678ShowTrackInfoRunnable implements Runnable {
    final Audio629678 audio;
    final AudioItem item;

    Audio629678ShowTrackInfoRunnable(Audio629678 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        // The lookup item is cleared before the track fields are assigned, the reverse of the
        // order in Audio629678TrackInfoLoadedCallback.
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are cleared, so only the item's title and
        // description are filled.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset restarts at the top for each track shown.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
