package com.rentafen.fayrouz.fai_rouz;

final class Audio629696$16 implements StreamInfoTask2.DownloadListener {

    final Audio629696 this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloadComplete(ShoutcastMetadata shoutcastmetadata)
    {
        Audio629696.access$3300(this$0, val$item, shoutcastmetadata);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other error codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Audio629696$16(Audio629696 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
