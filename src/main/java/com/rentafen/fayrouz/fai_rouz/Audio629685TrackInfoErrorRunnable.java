/*
 * Failure path of a track info lookup on an Audio629685 activity: run removes dialog 3 and shows
 * the unable_to_get_track_info message as a long toast.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629685TrackInfoErrorRunnable implements Runnable {
	final /* synthetic */ Audio629685 this$0;
	
	Audio629685TrackInfoErrorRunnable(Audio629685 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// This only closes dialog 3 and shows a toast; the receiver and info fields are left
		// untouched.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
