package com.rentafen.fayrouz.fai_rouz;

final class Audio629698$18  implements Runnable {
    Audio629698$18(Audio629698 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Fallback with no track details: only the title and description are filled, and the rest are
     * blank.
     */
    @Override
    public final void run()
    {

        this.outer.removeDialog(3);

        Audio629698.access$5300(this.outer);

        Audio629698.access$5500(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Audio629698.access$5100(this.outer);

        this.outer.showingTrackInfo = true;
        // Opened only after all fields are set.
        this.outer.showDialog(2);
    }

    final Audio629698 outer;
    final AudioItem item;
}
