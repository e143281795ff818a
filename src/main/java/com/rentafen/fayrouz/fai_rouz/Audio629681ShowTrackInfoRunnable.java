/*
 * Runnable that fills the Audio629681 track-info fields from an AudioItem alone and opens dialog
 * 2. It removes dialog 3 first. It then drops infoTask and pendingInfoItem, so no finished request
 * stays referenced, and it sets showingTrackInfo before showDialog(2).
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Runnable that shows the track info dialog without any loaded track information.
 */
final class Audio629681ShowTrackInfoRunnable implements Runnable {
    /** The activity that shows the track information. */
    final Audio629681 activity;
    /** Details about the track that was last selected (when available). */
    final AudioItem item;

    /**
     * Instantiates a new show track info runnable.
     * 
     * @param activity The activity for which the track info dialog will be shown.
     * @param item The audio item selected.
     */
    Audio629681ShowTrackInfoRunnable(Audio629681 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Unlike TrackInfoLoadedCallback, this clears the pending item before filling the fields.
        activity.removeDialog(3);
        // infoTask is set to null, so the activity holds no task once the dialog is up.
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        // No info was loaded, so every field except title and description is blank.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A scroll offset of 0 makes the new track open at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
