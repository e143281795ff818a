package com.rentafen.fayrouz.fai_rouz;

final class TrackDetailsRunnable implements Runnable {
    final Audio629676 self;
    final AudioItem item;

    TrackDetailsRunnable(Audio629676 self, AudioItem item) {
        this.self = self;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills in only the title and description, leaving the other fields blank.
        // prepareTrackInfoDialog runs before the fields are set.
        this.self.removeDialog(3);
        this.self.resetTrackInfo();
        this.self.prepareTrackInfoDialog();
        this.self.trackTitle = this.item.title;
        this.self.trackArtist = "";
        this.self.trackAlbum = "";
        this.self.trackYear = "";
        this.self.trackShoutcast = "";
        this.self.trackDescription = this.item.description;
        this.self.refreshTrackInfoViews();
        this.self.showingTrackInfo = true;
        this.self.showDialog(2);
    }
}
