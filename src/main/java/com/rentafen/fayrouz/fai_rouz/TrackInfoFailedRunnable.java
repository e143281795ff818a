/*
 * Removes dialog 3 from outer, then shows a long toast on it saying the track info could not be
 * obtained.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio629687 outer;

	TrackInfoFailedRunnable(Audio629687 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
