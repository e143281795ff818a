/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.widget.Toast;

/** error callback */
final class Audio629706ErrorRunnable
    implements Runnable
{
    final Audio629706      owner;

    Audio629706ErrorRunnable( Audio629706 owner )
    { 
        this.owner = owner; 
    }
    
    @Override public final void run()
    {
        this.owner.removeDialog( 3 );
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
