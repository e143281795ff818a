/*
 * Callback that turns a TrackInfo lookup result for one AudioItem into the Audio629679 track-info
 * fields and opens dialog 2. A single path handles both null and non-null results, so every field
 * is overwritten on each call.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629679TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio629679 activity;
	final AudioItem item;

	Audio629679TrackInfoLoadedCallback(final Audio629679 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Reset runs before the fields are filled. A null trackInfo leaves artist, album and year
		// empty. Title and description always come from the item.
		activity.removeDialog(3);
		// The finished lookup is dropped from currentTask before any field is written.
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is blanked whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// The scroll position is reset before the pending item is cleared and the dialog shown.
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
