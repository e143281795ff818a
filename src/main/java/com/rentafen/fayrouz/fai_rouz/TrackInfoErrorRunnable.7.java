package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio629697 owner;

    TrackInfoErrorRunnable(Audio629697 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
