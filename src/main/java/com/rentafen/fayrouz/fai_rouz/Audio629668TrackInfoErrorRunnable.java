/*
 * Runs on the outer screen's thread when track info could not be fetched: it closes the progress
 * dialog (id 3) and shows a long toast.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629668TrackInfoErrorRunnable implements Runnable {
	final Audio629668	outer;

	Audio629668TrackInfoErrorRunnable(Audio629668 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure; the track fields are left unchanged.
		outer.removeDialog(3);
		// The message comes from the unable_to_get_track_info string resource.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
