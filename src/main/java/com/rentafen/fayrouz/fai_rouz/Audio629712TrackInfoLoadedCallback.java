/*
 * Turns the result of a track info load for one AudioItem into the activity's track info fields,
 * then shows dialog 2. The title and description always come from the item, while artist, album
 * and year come from the TrackInfo when one arrives. It ends the same way as
 * Audio629712ShowTrackInfoRunnable, so dialog 2 reads the same fields whichever path filled them.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Track details callback.
 */
final class Audio629712TrackInfoLoadedCallback
    implements TrackInfoCallback
{ // class Audio629712TrackInfoLoadedCallback

    final Audio629712 activity;
    final AudioItem item;

    Audio629712TrackInfoLoadedCallback(Audio629712 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    } // constructor

    @Override
    public final void onTrackInfo(TrackInfo details) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded details.
        activity
                 .removeDialog(3);
        // Clearing the task marks the load as finished; trackInfoItem stays set until every field
        // below is written.
        activity.trackInfoTask = null;
        activity
                 .trackTitle =
                               item.title;

        // Missing details leave artist, album and year as empty strings rather than null.
        if (details != null) {
            // Values are copied as given, so a null artist, album or year inside a non-null
            // TrackInfo reaches the activity as null.
            activity
                     .trackArtist =
                                    details.artist;
            activity
                     .trackAlbum =
                                   details.album;
            activity
                     .trackYear =
                                 details.year;
        } // if
        else {
            activity
                     .trackArtist =
                                    "";
            activity
                     .trackAlbum =
                                   "";
            activity
                     .trackYear =
                                 "";
        } // else

        // The shoutcast field is always blanked here, whether or not details arrived.
        activity
                 .trackShoutcast =
                                   "";
        // The description comes from the item even when details arrived, because TrackInfo
        // supplies no description here.
        activity
                 .trackDescription =
                                     item.description;

        /*
         * Open the track info views at the top.
         */
        activity.trackInfoScrollY = 0;

        // The flag is set before showDialog, so code that builds the dialog already sees it as
        // showing.
        activity
                 .showingTrackInfo =
                                     true;
        // Unlike ShowTrackInfoRunnable, this clears the pending item after the fields are set.
        activity.trackInfoItem = null;
        activity
                 .showDialog(2);
    } // function onTrackInfo


} // class Audio629712TrackInfoLoadedCallback
