/*
 * Reports a failed lookup: dialog 3 is removed and a long toast is shown, while the track info
 * fields and task reference are left as they were.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629697TrackInfoErrorRunnable implements Runnable {

    final Audio629697 owner;

    Audio629697TrackInfoErrorRunnable(Audio629697 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
