/*
 * Runnable that reports a failed track info lookup on Audio629691 with a long toast.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629691TrackInfoErrorRunnable implements Runnable {

	Audio629691TrackInfoErrorRunnable(Audio629691 activity) {
		super();		
		owner = activity;
	}
	
	final Audio629691 owner;
	
	@Override
	public final void run() 
	{
		// Only dialog 3 is removed here. No track fields change and dialog 2 is not shown.
		owner.removeDialog(3);

		// LENGTH_LONG keeps the failure message up longer than a short toast would.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
