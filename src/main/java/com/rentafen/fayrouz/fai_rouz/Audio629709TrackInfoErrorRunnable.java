/*
 * Ends a track info lookup that produced nothing. It removes progress dialog 3 and shows a long
 * toast with the unable_to_get_track_info string, using the owner as context. None of the owner's
 * track info fields change.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629709TrackInfoErrorRunnable implements Runnable {
    final Audio629709 owner;

    Audio629709TrackInfoErrorRunnable(Audio629709 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast appears, so it never remains open.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
