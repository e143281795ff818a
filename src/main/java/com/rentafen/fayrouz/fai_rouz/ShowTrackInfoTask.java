package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows track info with only the title and path filled in. All tag fields are left empty.
 */
final class ShowTrackInfoTask
    implements Runnable
{
    final AudioItem val$item;
    final Audio629699 owner;
    
    ShowTrackInfoTask(final Audio629699 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, as in TrackInfoLoadedCallback.
        this.owner.removeDialog(3);
        Audio629699.access$5300(this.owner);
        Audio629699.access$5500(this.owner);
        this.owner.trackTitle = this.val$item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackPath = this.val$item.path;
        Audio629699.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
