/*
 * Handles a failed track info lookup on the owner: dialog 3 is removed, then a long
 * unable_to_get_track_info toast is shown. Nothing else changes.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class Audio629699TrackInfoErrorTask
    implements Runnable
{
    final Audio629699 owner;
    
    Audio629699TrackInfoErrorTask(final Audio629699 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
