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
        // The pending item is cleared before the fields are set.
        this.self.removeDialog(3);
        this.self.trackInfoTask = null;
        this.self.pendingItem = null;
        this.self.trackTitle = this.item.title;
        this.self.trackArtist = "";
        this.self.trackAlbum = "";
        this.self.trackYear = "";
        this.self.trackShoutcast = "";
        this.self.trackDescription = this.item.description;
        this.self.scrollY = 0;
        this.self.showingTrackInfo = true;
        this.self.showDialog(2);
    }
}
