/*
 * Failure path of a track info lookup. One run removes progress dialog 3 and shows the
 * unable_to_get_track_info toast for the long duration, with the owner as the toast's context.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast, leaving the track info fields unchanged.
 */
final class Audio629710TrackInfoErrorRunnable implements Runnable {
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	Audio629710TrackInfoErrorRunnable(Audio629710 owner) {
		this.owner = owner;
	}
	
	final Audio629710 owner;
}
