/*
 * Failure path of a track info lookup on Audio629682: it removes dialog 3 and shows a long toast,
 * and it changes no activity fields.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629682TrackInfoErrorRunnable implements Runnable {
	final Audio629682 audio;

	Audio629682TrackInfoErrorRunnable(Audio629682 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before reporting the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
