/*
 * Reports a failed track info lookup on audio. trackInfoTask, trackInfoItem and the track fields
 * are left as they were.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629701TrackInfoErrorRunnable implements Runnable {
    final Audio629701 audio;

    Audio629701TrackInfoErrorRunnable(Audio629701 audio2) {
        super();
        audio = audio2;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure as a toast without showing dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
