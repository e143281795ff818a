/*
 * Writes a finished lookup for one item into audio's track fields and shows dialog 2. Title and
 * description come from the stored item, and artist, album and year come from mbTrackInfo when
 * present. Both trackInfoTask and trackInfoItem are cleared.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629701TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629701 audio;
    final AudioItem item;

    Audio629701TrackInfoLoadedCallback(Audio629701 audio2, AudioItem audioItem) {
        super();
        audio = audio2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo mbTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (mbTrackInfo != null) {
            audio.trackArtist = mbTrackInfo.artist;
            audio.trackAlbum = mbTrackInfo.album;
            audio.trackYear = mbTrackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The stream text is always cleared here, so an earlier stream's details do not show.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The new text is shown from its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
