/*
 * Runs when track info could not be got: it removes dialog 3 and shows a long toast, and leaves
 * every track info field as it was.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Track info error runnable.
 */
final class Audio629712TrackInfoErrorRunnable
    implements Runnable {

    final Audio629712 activity;

    Audio629712TrackInfoErrorRunnable(Audio629712 activity) {
    this.activity = activity;
    }

    @Override
    public final void run() {
    // Removes the same dialog id that the success paths remove, then shows the error toast.
    activity.removeDialog(3);
    // The activity is the toast's context, so this must run on its UI thread.
    Toast.makeText(
                 activity,
                 R.string.unable_to_get_track_info,
                 Toast.LENGTH_LONG
                 ).show();
    } // function run

} // class Audio629712TrackInfoErrorRunnable
