/*
 * Failure path for Audio629675's lookup: dialog 3 goes away and a long toast appears. infoTask,
 * pendingTrackInfoItem and the track-info fields are left as they were.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that no track info could be fetched.
 */
final class Audio629675TrackInfoErrorRunnable implements Runnable {
    final Audio629675 activity;

    Audio629675TrackInfoErrorRunnable(Audio629675 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
