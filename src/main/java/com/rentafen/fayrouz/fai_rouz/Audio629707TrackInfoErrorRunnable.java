/*
 * Runs when track info could not be fetched: removes progress dialog 3 and shows a long toast
 * saying the info is unavailable.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629707TrackInfoErrorRunnable implements Runnable {
    final Audio629707 audio;

    Audio629707TrackInfoErrorRunnable(Audio629707 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	// No track info fields are touched and showingTrackInfo stays as it was.
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
