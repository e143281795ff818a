/*
 * Closes dialog 3 on the Audio629671 activity and shows a long toast saying track info could not
 * be obtained; no track fields are changed.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629671TrackInfoErrorRunnable implements Runnable {

	final Audio629671 activity;

	Audio629671TrackInfoErrorRunnable(Audio629671 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
