/*
 * Closes dialog 3 on Audio629692 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629692TrackInfoErrorRunnable implements Runnable {
	final Audio629692 activity;
	Audio629692TrackInfoErrorRunnable(Audio629692 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
