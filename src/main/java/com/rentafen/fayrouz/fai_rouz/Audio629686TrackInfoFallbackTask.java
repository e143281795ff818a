/*
 * Runnable for an Audio629686 activity. It first removes dialog 3 and clears infoTask and
 * pendingItem, so no lookup stays recorded. It then resets the scroll offset and sets
 * showingTrackInfo before dialog 2 is shown for the item passed to the constructor.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Shows the info dialog with only the item's title and description. All other fields are set
 * empty.
 */
final class Audio629686TrackInfoFallbackTask implements Runnable {
	final Audio629686 owner;
	final AudioItem item;

	Audio629686TrackInfoFallbackTask(Audio629686 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
