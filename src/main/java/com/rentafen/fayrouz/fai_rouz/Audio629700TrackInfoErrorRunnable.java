/*
 * Reports a failed track info lookup to the user without touching this$0's track info fields, its
 * refresh animation or trackInfoItem.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629700TrackInfoErrorRunnable
	implements Runnable
{

	final Audio629700 this$0;
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Closes dialog 3 and shows a long toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Audio629700TrackInfoErrorRunnable(Audio629700 activity)
	{
		this$0 = activity;
	}
}
