/*
 * Holds only its Audio629695 activity; running it leaves trackInfoTask, pendingTrackInfoItem and
 * the track fields unchanged and only reports the failure.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be found.
 */
final class Audio629695TrackInfoErrorRunnable implements Runnable
{
	 
	Audio629695TrackInfoErrorRunnable(Audio629695 paramAudio)
	  {
	      outer = paramAudio;
	    }

	  @Override
	  public void run()
	  {
	    outer.removeDialog(3);
	    // Dialog 3 is removed before the message appears.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }

  
	  final Audio629695 outer;
}
