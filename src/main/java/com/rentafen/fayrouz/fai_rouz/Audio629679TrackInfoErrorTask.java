/*
 * Runnable that runs when an Audio629679 track-info lookup fails. Its only effect on the user is a
 * long toast built from a string resource.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629679TrackInfoErrorTask implements Runnable {

	final Audio629679 activity;

	Audio629679TrackInfoErrorTask(final Audio629679 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes the progress dialog and shows a long toast. No track-info fields change.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
