/*
 * Fills the activity's track info fields from an AudioItem alone, with no loaded metadata, and
 * then opens dialog 2. It writes straight into the activity's fields and dialogs, so it has to run
 * on the activity's UI thread.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Zap any previously loaded track metadata and populate the basic track info elements.
 */
final class Audio629712ShowTrackInfoRunnable
    implements Runnable {

    final Audio629712 activity;

    final AudioItem item;

    Audio629712ShowTrackInfoRunnable(Audio629712 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
    }

    @Override
    public final void run() {
    // Dialog 3 is removed first, as the other track info paths do.
    activity.removeDialog(3);

    // Both pending references are dropped before the fields are refilled, so no earlier load stays
    // recorded against this item.
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;

    // Populate basic track info from the AudioItem instance passed to this function.
    activity.trackTitle = item.title;

    // We do not know any music info yet.
    activity.trackArtist = "";
    // Empty strings rather than null let the dialog read these fields without null checks.
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";

    // Populate the track description.
    activity.trackDescription = item.description;

    // Open the track info views at the top.
    activity.trackInfoScrollY = 0;

    // Show the track info dialog.
    activity.showingTrackInfo = true;
    // showingTrackInfo is set before the dialog is shown.
    activity.showDialog(2);
    } // function run

} // class Audio629712ShowTrackInfoRunnable
