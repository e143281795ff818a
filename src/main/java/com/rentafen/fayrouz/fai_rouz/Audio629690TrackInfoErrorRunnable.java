/*
 * Error path for a track info lookup on Audio629690; it shows a long failure toast and changes no
 * track field.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629690TrackInfoErrorRunnable implements Runnable {
	Audio629690TrackInfoErrorRunnable(Audio629690 owner) { this.owner = owner; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); }
final Audio629690 owner; 
}
