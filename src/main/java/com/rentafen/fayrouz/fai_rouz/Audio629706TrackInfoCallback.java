/*
 * Fills the owner's track info fields when track info arrives, then shows dialog 2. The title and
 * description always come from the item, while artist, album and year come from the info, or are
 * blank when it is null.
 */
package com.rentafen.fayrouz.fai_rouz;

/** track info loaded callback */
final class Audio629706TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio629706      owner;
    final AudioItem item;

    Audio629706TrackInfoCallback( Audio629706  owner, AudioItem item )
    { 
        this.owner  = owner; 
        this.item   = item;
    }
    
    @Override public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.owner.trackInfoArtist  = info.artist;
            this.owner.trackInfoAlbum   = info.album;
            this.owner.trackInfoYear    = info.year;
        }
        else
        {
            this.owner.trackInfoArtist  = "";
            this.owner.trackInfoAlbum   = "";
            this.owner.trackInfoYear    = "";
        }
        // Shoutcast is always left blank here, whatever the info holds, and the scroll position
        // starts again at the top.
        this.owner.trackInfoShoutcast   = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // The flag is set and the pending track cleared before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(2);
    }
}
