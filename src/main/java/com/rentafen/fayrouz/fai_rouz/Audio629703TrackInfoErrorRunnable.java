/*
 * Reports a failed track info lookup on activity. trackInfoTask, pendingTrackInfoItem and the
 * track info fields are left as they were; only the progress dialog and a toast are involved.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629703TrackInfoErrorRunnable implements Runnable {
	final Audio629703 activity;

	Audio629703TrackInfoErrorRunnable(Audio629703 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		
		// Removed before the toast, so the progress dialog doesn't stay up after the failure.
		activity.removeDialog(3);  // track info progress dialog
		
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
