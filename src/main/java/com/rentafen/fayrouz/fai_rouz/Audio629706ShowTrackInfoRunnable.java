package com.rentafen.fayrouz.fai_rouz;

/** show track info callback */
final class Audio629706ShowTrackInfoRunnable
    implements Runnable
{
    final Audio629706      owner;
    final AudioItem item;

    Audio629706ShowTrackInfoRunnable( Audio629706 owner, AudioItem item )
    { 
        this.owner  = owner; 
        this.item   = item;
    }
    
    /**
     * Shows only the item's own title and description, with artist, album, year and shoutcast left
     * blank. Unlike the callback, it clears the pending track before filling the fields.
     */
    @Override public final void run()
    {
        this.owner.removeDialog( 3 );
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle        = this.item.title;
        this.owner.trackInfoArtist       = "";
        this.owner.trackInfoAlbum        = "";
        this.owner.trackInfoYear         = "";
        this.owner.trackInfoShoutcast    = "";
        this.owner.trackInfoDescription  = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
