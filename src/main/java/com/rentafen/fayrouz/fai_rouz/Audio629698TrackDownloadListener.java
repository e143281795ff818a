/*
 * Carries one item through a StreamInfoTask2 download. Metadata is forwarded with the item to
 * outer.showTrackInfo. Errors never reach the user from here, and they only update lastInfoHtml
 * for the codes checked below.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629698TrackDownloadListener  implements StreamInfoTask2.DownloadListener {
    Audio629698TrackDownloadListener(Audio629698 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String info, int errorCode)
    {

        // Keeps the info text only for codes -3 and -1; for any other code it is dropped.
        if ((errorCode == -3) || (errorCode == -1))
        {
            this.outer.lastInfoHtml = info;
        }
    }

    final Audio629698 outer;
    final AudioItem item;
}
