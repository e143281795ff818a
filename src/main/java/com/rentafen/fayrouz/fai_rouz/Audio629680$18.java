package com.rentafen.fayrouz.fai_rouz;

final class Audio629680$18 implements Runnable {
    final Audio629680 this$0;
    final AudioItem val$item;

    Audio629680$18(final Audio629680 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Shows the track info with only the title and description, leaving every other detail blank.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio629680.access$5300(this.this$0);
        // Unlike the details callback, this runs before the fields are set and before
        // showingTrackInfo becomes true.
        Audio629680.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio629680.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
