package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio629699 owner;
    
    TrackInfoLoadedCallback(final Audio629699 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }
    
    /**
     * A null trackInfo still shows the dialog, with artist, album and year blanked. The comment is
     * always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio629699.access$5300(this.owner);
        this.owner.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackPath = this.val$item.path;
        Audio629699.access$5100(this.owner);
        // showingTrackInfo is set before showDialog(2).
        this.owner.showingTrackInfo = true;
        Audio629699.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
