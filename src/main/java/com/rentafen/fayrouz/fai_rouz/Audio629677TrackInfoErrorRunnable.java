/*
 * Failure handler for Audio629677's track lookup: dialog 3 is removed, then a long
 * unable_to_get_track_info toast appears.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629677TrackInfoErrorRunnable
  implements Runnable
{
  final Audio629677 owner;

  Audio629677TrackInfoErrorRunnable(Audio629677 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
