/*
 * Turns a finished lookup for item into this$0's track info dialog. onTrackInfo removes dialog 3
 * and clears currentTask. It copies the result's artist, album and year when there is a result,
 * fills title and description from item, and shows dialog 2 once every field is set.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629704TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629704 this$0;
    final AudioItem item;

    Audio629704TrackInfoLoadedCallback(Audio629704 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    /**
     * A null trackInfo gives empty artist, album and year. Title and description always come from
     * the item, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // currentTask is dropped, so this$0 no longer holds the finished lookup.
        this.this$0.currentTask = null;
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The new text is shown from its top, and the lookup item is cleared before dialog 2 is
        // shown.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
