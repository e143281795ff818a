/*
 * Removes dialog 3 from the given Audio629702 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {
	final Audio629702 activity;
	ToastFailureRunnable(Audio629702 c) {
		activity = c;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG)
		.show();
	}
}
