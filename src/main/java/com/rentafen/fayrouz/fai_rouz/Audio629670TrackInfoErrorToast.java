/*
 * Runnable that tells the user, with a long toast on the Audio629670 activity, that track info
 * could not be obtained.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629670TrackInfoErrorToast implements Runnable {
    final Audio629670 activity;
	
	Audio629670TrackInfoErrorToast(Audio629670 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed. The track info fields and dialog 2 are left untouched.
		activity.removeDialog(3);
		// The activity serves as the Context for the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
