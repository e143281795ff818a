/*
 * Holds only its Audio629693 activity, so running it leaves trackInfoTask, trackInfoItem and every
 * track field as they were.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio629693TrackInfoErrorRunnable
  implements Runnable
{
  final Audio629693 this$0;
  
  Audio629693TrackInfoErrorRunnable(Audio629693 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
