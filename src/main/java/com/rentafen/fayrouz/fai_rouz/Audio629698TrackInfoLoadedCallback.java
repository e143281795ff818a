/*
 * Applies a finished track info lookup for one item to the activity and opens dialog 2. Title and
 * overview always come from the stored item, and artist, album and year come from the details when
 * present. Both the task and gettingTrackInfo are cleared, so the activity no longer holds the
 * finished lookup.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629698TrackInfoLoadedCallback  implements TrackInfoCallback {
    Audio629698TrackInfoLoadedCallback(Audio629698 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        // Removes dialog 3 before filling the fields that dialog 2 shows.
        this.outer.removeDialog(3);

        this.outer.trackInfoTask = null;

        this.outer.trackInfoTitle = this.item.title;

        // With no details, the fields are set to empty strings, so this path never leaves them
        // null.
        if (details != null)
        {

            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Always cleared here, so stream metadata from an earlier track does not show.
        this.outer.trackInfoShoutcast = "";

        // The overview text is the item's own description, never anything from the lookup.
        this.outer.trackInfoOverview = this.item.description;

        // The new text opens at its top, not at the previous item's scroll offset.
        this.outer.trackInfoScrollY = 0;

        this.outer.showingTrackInfo = true;

        this.outer.gettingTrackInfo = null;

        // Shown last, after every trackInfo field has been set.
        this.outer.showDialog(2);
    }

    final Audio629698 outer;
    final AudioItem item;
}
