/*
 * Runnable for a failed Audio629678 track-info lookup: it removes dialog 3 and shows a long toast,
 * leaving every track-info field untouched.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629678TrackInfoErrorRunnable implements Runnable {
    final Audio629678 audio;

    Audio629678TrackInfoErrorRunnable(Audio629678 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
