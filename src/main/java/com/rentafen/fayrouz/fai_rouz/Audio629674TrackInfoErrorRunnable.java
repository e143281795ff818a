/*
 * Runnable that changes only the Audio629674 activity's dialogs and shows a toast. None of its
 * track fields or tasks are changed, so any earlier track info stays as it was.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast that track info could not be fetched.
 */
final class Audio629674TrackInfoErrorRunnable implements Runnable {
    final Audio629674 activity;

    Audio629674TrackInfoErrorRunnable(Audio629674 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
