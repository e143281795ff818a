/*
 * Reports a failed lookup: dialog 3 is removed from the activity and a long
 * unable_to_get_track_info toast is shown, with no track info fields changed.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629698TrackInfoErrorRunnable  implements Runnable {
    Audio629698TrackInfoErrorRunnable(Audio629698 activity)
    {
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio629698 outer;
}
