/*
 * Receives a track-details lookup result for one AudioItem and writes it into Audio629676's track
 * fields before dialog 2 is shown. Title and description come from the item whatever the result,
 * and scrollY goes back to 0. Both the task reference and the pending item are dropped.
 */
package com.rentafen.fayrouz.fai_rouz;

// callback for getting track details
final class Audio629676TrackInfoCallback implements TrackInfoCallback {
    final Audio629676 self;
    final AudioItem item;

    Audio629676TrackInfoCallback(Audio629676 self, AudioItem item) {
        this.self = self;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown. If trackDetails is null, artist, album and
        // year are left blank, and the Shoutcast field is always blank.
        this.self.removeDialog(3);
        this.self.trackInfoTask = null;
        this.self.trackTitle = this.item.title;
        if (trackDetails != null) {
            this.self.trackArtist = trackDetails.artist;
            this.self.trackAlbum = trackDetails.album;
            this.self.trackYear = trackDetails.year;
        } else {
            this.self.trackArtist = "";
            this.self.trackAlbum = "";
            this.self.trackYear = "";
        }
        this.self.trackShoutcast = "";
        this.self.trackDescription = this.item.description;
        this.self.scrollY = 0;
        this.self.showingTrackInfo = true;
        // Cleared along with trackInfoTask, so no reference to the finished lookup survives into
        // the shown dialog.
        this.self.pendingItem = null;
        this.self.showDialog(2);
    }
}
