/*
 * Callback that turns the result of a TrackInfo lookup for one AudioItem into the Audio629678
 * track-info display. Each call removes dialog 3, drops trackInfoTask and pendingTrackItem, writes
 * every track-info field and opens dialog 2. The two branches differ only in where artist, album
 * and year come from.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629678TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629678 audio;
    final AudioItem item;

    Audio629678TrackInfoLoadedCallback(Audio629678 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Both branches take the title and description from the item. Only artist, album and year
        // come from trackInfo. Without trackInfo they are empty strings.
        if (trackInfo != null) {
            // Dialog 3 is removed before dialog 2 is shown, in both branches.
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
            // Shoutcast text is always blanked here, since TrackInfo supplies none.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // Restarting at scroll offset 0 keeps a long earlier description from opening part-way
            // down.
            this.audio.trackInfoScrollY = 0;
            // Set before showDialog(2) runs.
            this.audio.showingTrackInfo = true;
            this.audio.pendingTrackItem = null;
            this.audio.showDialog(2);
            return;
        }
        // Null trackInfo follows the same sequence, but artist, album and year become empty
        // strings, so no earlier track's values remain.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
