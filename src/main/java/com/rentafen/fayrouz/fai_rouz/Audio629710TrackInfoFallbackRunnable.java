/*
 * Shows info dialog 2 for an item when no details are available. It closes progress dialog 3,
 * drops the owner's infoTask, and fills only the title and description from the item. Every other
 * field is blanked and the scroll is set to the top before dialog 2 opens.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629710TrackInfoFallbackRunnable implements Runnable {
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		// Here the pending item is cleared before the fields are filled.
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A zero offset opens the dialog at the top of the new description.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio629710TrackInfoFallbackRunnable(Audio629710 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio629710 owner;
	final AudioItem item;
}
