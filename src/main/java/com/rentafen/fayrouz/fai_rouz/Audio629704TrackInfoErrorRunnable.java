/*
 * Reports a failed track info lookup on this$0. currentTask, pendingItem and the track info fields
 * are not touched, so this runnable does not end any lookup state by itself.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629704TrackInfoErrorRunnable implements Runnable {
    final Audio629704 this$0;

    Audio629704TrackInfoErrorRunnable(Audio629704 activity) {
        this.this$0 = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast. No track info fields are changed.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
