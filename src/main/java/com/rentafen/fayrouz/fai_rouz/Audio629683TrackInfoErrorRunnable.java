/*
 * Failure path of a track info lookup on Audio629683: run removes dialog 3 and shows a long toast,
 * and it leaves every activity field unchanged.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629683TrackInfoErrorRunnable implements Runnable {
	final Audio629683 audio;

	Audio629683TrackInfoErrorRunnable(Audio629683 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, then tells the user the lookup failed.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
