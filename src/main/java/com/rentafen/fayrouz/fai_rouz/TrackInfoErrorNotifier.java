/*
 * Runnable that removes the owning Audio629686's dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio629686 owner;

	TrackInfoErrorNotifier(Audio629686 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		int resId = R.string.unable_to_get_track_info;
		Toast.makeText(owner, resId, Toast.LENGTH_LONG).show();
	}
}
