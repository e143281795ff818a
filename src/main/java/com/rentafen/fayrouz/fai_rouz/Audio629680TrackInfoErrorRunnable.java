/*
 * Runnable for a failed Audio629680 track-info lookup: it removes dialog 3 and shows a long toast,
 * changing no track-info field.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629680TrackInfoErrorRunnable implements Runnable {
    final Audio629680 this$0;

    Audio629680TrackInfoErrorRunnable(final Audio629680 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
