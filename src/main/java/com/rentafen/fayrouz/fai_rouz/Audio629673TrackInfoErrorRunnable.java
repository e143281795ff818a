/*
 * Runnable that reports on the Audio629673 activity in bkref that track info could not be
 * obtained; no track fields or tasks are touched.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio629673TrackInfoErrorRunnable implements Runnable {

    public Audio629673TrackInfoErrorRunnable(Audio629673 _bkref) {
        this.bkref = _bkref;
    }

    @Override
    public final void run() {
        bkref.removeDialog(3);

        Toast.makeText(
                bkref,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * This field is not final, but the shown code sets it only in the constructor.
     */
    private Audio629673 bkref;
}
