/*
 * Runnable bound to one Audio629690 and one AudioItem that drops dialog 3 and the owner's infoTask
 * and pendingItem, then shows dialog 2 for that item.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Fills only title and description from the item and clears every other field before dialog 2 is
 * shown.
 */
final class Audio629690TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	Audio629690TrackInfoFallbackRunnable(Audio629690 owner, AudioItem localItem) { this.owner = owner;
		item = localItem; }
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
		// Reset to 0 so the dialog opens at the top of the new text.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
final Audio629690 owner; 
}
