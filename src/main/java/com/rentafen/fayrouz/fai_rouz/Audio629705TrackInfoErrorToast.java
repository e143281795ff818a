/*
 * Reports a failed track info lookup on activity. trackInfoTask, trackInfoItem and the track info
 * fields are not changed, so the contents of dialog 2 stay as they were.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long error toast. As a Runnable, it can be posted to the UI thread.
 */
final class Audio629705TrackInfoErrorToast implements Runnable
{
    final Audio629705 activity;

    Audio629705TrackInfoErrorToast(Audio629705 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
