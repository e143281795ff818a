/*
 * Copies the item's title and description plus any returned artist, album and year into
 * Audio629696's track fields, clears the pending task and lookup item, resets scroll to zero and
 * shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629696TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio629696 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
        // year as empty strings rather than null.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$item.title;
        if(trackinfo != null)
        {
            // Values are copied as given, so a null artist, album or year inside trackinfo stays
            // null.
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // The shoutcast text is blanked whether or not trackinfo is null.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }

    Audio629696TrackInfoLoadedCallback(Audio629696 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
