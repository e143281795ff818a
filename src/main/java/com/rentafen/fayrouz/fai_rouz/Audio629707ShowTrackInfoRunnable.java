/*
 * Fills the track info fields of an Audio629707 from a playlist item alone, with no fetched
 * metadata, and then opens info dialog 2. Progress dialog 3 is removed and the running task and
 * pending track are cleared first, so no fetch counts as running once the dialog appears.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629707ShowTrackInfoRunnable implements Runnable {
    final Audio629707                              audio;
    final AudioItem                                item;

    Audio629707ShowTrackInfoRunnable(Audio629707 audio, AudioItem item) {
        this.audio               = audio;
        this.item                = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	// Unlike Audio629707TrackInfoLoadedCallback, the pending track is cleared here before the fields are filled.
    	audio.gettingTrackInfo = null;
    	audio.trackInfoTitle       = item.title;
        // All fields except title and description are blanked, as in the null branch of
        // Audio629707TrackInfoLoadedCallback.
        audio.trackInfoArtist      = "";
        audio.trackInfoAlbum       = "";
        audio.trackInfoYear        = "";
        audio.trackInfoShoutcast   = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0 so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
