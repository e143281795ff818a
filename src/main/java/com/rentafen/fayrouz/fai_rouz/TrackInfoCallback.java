package com.rentafen.fayrouz.fai_rouz;

/**
 * Receives what AssetInfoTask or StreamInfoTask read from a track: its tags, or null when the
 * file could not be read. It is called on the main thread, and not at all once the task is
 * cancelled.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
