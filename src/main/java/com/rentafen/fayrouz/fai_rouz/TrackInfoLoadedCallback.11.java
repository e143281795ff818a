package com.rentafen.fayrouz.fai_rouz;

/**
 * Track details callback.
 */
final class TrackInfoLoadedCallback
    implements TrackDetailsCallback
{ // class TrackInfoLoadedCallback

    final Audio629712 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio629712 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    } // constructor

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded details.
        activity
                 .removeDialog(3);
        Audio629712.clearTrackInfoState(activity);
        activity
                 .trackTitle =
                               item.title;

        // Missing details leave artist, album and year as empty strings rather than null.
        if (details != null) {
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
        activity
                 .trackDescription =
                                     item.description;

        /*
         * Invoke the function that will populate all of the views.
         */
        Audio629712.populateTrackInfoViews(activity);

        activity
                 .showingTrackInfo =
                                     true;
        // Unlike ShowTrackInfoRunnable, this prepares the dialog after the views are populated.
        Audio629712.prepareTrackInfoDialog(activity);
        activity
                 .showDialog(2);
    } // function onDetailsLoaded


} // class TrackInfoLoadedCallback
