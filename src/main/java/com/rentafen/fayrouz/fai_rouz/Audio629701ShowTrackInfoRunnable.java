/*
 * Ends a track info lookup that produced no details and shows what the item itself holds. run()
 * removes dialog 3, clears trackInfoTask and trackInfoItem, writes the track fields, resets the
 * scroll, and shows dialog 2 last.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows dialog 2 with only the item's title and description, and empty artist, album, year and
 * shoutcast fields.
 */
final class Audio629701ShowTrackInfoRunnable implements Runnable {
    final Audio629701 audio;
    final AudioItem item;

    Audio629701ShowTrackInfoRunnable(Audio629701 audio2, AudioItem audioItem) {
        super();
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Unlike the TrackInfoCallback path, the lookup item is cleared before the fields are filled.
        audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The text starts at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
