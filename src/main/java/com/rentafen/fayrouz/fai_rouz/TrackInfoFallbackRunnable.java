package com.rentafen.fayrouz.fai_rouz;

/**
 * Fills only title and description from the item and clears every other field before dialog 2 is
 * shown.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	TrackInfoFallbackRunnable(Audio629690 owner, AudioItem localItem) { this.owner = owner;
		item = localItem; }
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio629690.access$5300(owner);
		Audio629690.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio629690.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
final Audio629690 owner; 
}
