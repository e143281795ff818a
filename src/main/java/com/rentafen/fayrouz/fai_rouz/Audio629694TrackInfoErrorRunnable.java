/*
 * Runnable for a failed track lookup on Audio629694; it changes no track field and does not open
 * dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629694TrackInfoErrorRunnable
        implements Runnable {

    final Audio629694 outer;

    Audio629694TrackInfoErrorRunnable(Audio629694 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of track info.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
