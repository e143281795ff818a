package com.rentafen.fayrouz.fai_rouz;

import android.os.AsyncTask;

/**
 * The tasks behind the track info dialog. A screen keeps the running one in trackInfoTask, so
 * that cancelling the progress dialog or leaving the screen can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
