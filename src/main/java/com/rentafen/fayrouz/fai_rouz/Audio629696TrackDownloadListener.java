/*
 * Listener handed to StreamInfoTask2 for one AudioItem: metadata goes to showTrackInfo together
 * with that item, while errors at most record their text in lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629696TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    final Audio629696 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        this$0.showTrackInfo(val$item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other error codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    /**
     * Binds the Audio629696 instance and the item that both callbacks use.
     */
    Audio629696TrackDownloadListener(Audio629696 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
