/*
 * Failure path for Audio629676's track lookup: only dialog 3 is removed and a long toast is shown.
 * trackInfoTask, pendingItem and the track fields are left untouched.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

// runnable to show a message on failure to get track info
final class Audio629676TrackInfoErrorRunnable implements Runnable {
    final Audio629676 self;

    Audio629676TrackInfoErrorRunnable(Audio629676 self) {
        this.self = self;
    }

    @Override
    public final void run() {
        this.self.removeDialog(3);
        // Toast needs a thread with a Looper, so run this on the main thread.
        Toast.makeText(this.self, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
