/*
 * Failure path of a track info lookup on an Audio629684 activity. run removes dialog 3 and then
 * shows a long toast, and it leaves metadataTask and pendingTrackItem as they are.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629684TrackInfoErrorRunnable implements Runnable {

    final Audio629684 activity;

    Audio629684TrackInfoErrorRunnable(Audio629684 audioItem_) {
        this.activity = audioItem_;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast instead of a dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
