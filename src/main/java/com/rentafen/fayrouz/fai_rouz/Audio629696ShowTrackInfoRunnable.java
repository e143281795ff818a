/*
 * Fills the track fields of the given Audio629696 from the AudioItem's title and description
 * alone, leaving artist, album, year and shoutcast blank, then shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629696ShowTrackInfoRunnable implements Runnable {

    final Audio629696 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Gives the same fields as a null track info in Audio629696TrackInfoLoadedCallback, but the lookup item is cleared here
        // before the fields are set.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Scroll position, flag and every field are written before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio629696ShowTrackInfoRunnable(Audio629696 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
