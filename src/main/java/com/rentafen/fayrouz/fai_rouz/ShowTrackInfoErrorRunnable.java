/*
 * Closes dialog 3 on the given Audio629708 and shows a long toast saying the track information
 * could not be obtained.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio629708 audio;

    ShowTrackInfoErrorRunnable(Audio629708 audio) { this.audio = audio; }
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
