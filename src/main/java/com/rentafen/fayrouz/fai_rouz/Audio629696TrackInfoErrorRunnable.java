/*
 * Handles a failed track info lookup by removing dialog 3 on the given Audio629696 and showing a
 * long toast saying track info could not be obtained.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629696TrackInfoErrorRunnable implements Runnable {

    final Audio629696 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio629696TrackInfoErrorRunnable(Audio629696 audio)
    {
        this$0 = audio;
    }
}
