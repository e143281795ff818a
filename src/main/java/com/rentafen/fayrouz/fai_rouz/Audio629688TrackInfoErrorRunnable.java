/*
 * Failure path for a track info lookup: it removes dialog 3, then shows a long toast, and leaves
 * every track info field untouched.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629688TrackInfoErrorRunnable implements Runnable {
   final Audio629688 activity;

   Audio629688TrackInfoErrorRunnable(Audio629688 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
