/*
 * Handles a failed track info lookup on an Audio629681 activity: run removes dialog 3 and then
 * shows the unable_to_get_track_info message as a long toast. It holds only the activity reference
 * and changes no activity fields, so the activity's task and pending-item fields keep whatever
 * values they had.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Runnable that lets the user know that we were not able to retrieve any
 * information about the current track.
 */
final class Audio629681TrackInfoErrorRunnable implements Runnable {
    /** The activity that shows the track information. */
    final Audio629681 activity;

    /**
     * Create the runnable that tells the user that there is no information available.
     * 
     * @param activity The activity which initiated the runnable.
     */
    Audio629681TrackInfoErrorRunnable(Audio629681 activity) {
        this.activity = activity;
    }
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so only the message remains. This touches dialogs
        // and a Toast, so it must run on the UI thread.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
