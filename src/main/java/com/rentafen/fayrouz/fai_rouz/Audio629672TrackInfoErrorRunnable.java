/*
 * Closes dialog 3 on the Audio629672 activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629672TrackInfoErrorRunnable implements Runnable {
    final Audio629672 outer;

    Audio629672TrackInfoErrorRunnable(Audio629672 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
