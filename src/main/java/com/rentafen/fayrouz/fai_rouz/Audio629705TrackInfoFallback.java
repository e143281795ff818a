/*
 * Ends a track info lookup on activity that produced no details. run() removes dialog 3, clears
 * trackInfoTask and trackInfoItem, and writes the track info fields from audioItem. It then resets
 * the scroll to the top, sets showingTrackInfo, and shows dialog 2 last.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Used when no track info is available: it shows only the item's title and description and leaves
 * the other fields blank.
 */
final class Audio629705TrackInfoFallback implements Runnable
{
    final Audio629705 activity;
    final AudioItem audioItem;

    Audio629705TrackInfoFallback(Audio629705 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
