/*
 * Opens dialog 2 on an Audio629685 activity for the AudioItem in val$item, without any looked-up
 * details. run removes dialog 3, clears metadataTask and pendingItem, and takes title and
 * description from the item. It empties artist, year, album and the shoutcast text and resets the
 * scroll offset before it shows the dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629685ShowTrackInfoRunnable implements Runnable {
	final /* synthetic */ Audio629685 this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audio629685ShowTrackInfoRunnable(Audio629685 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// This gives the same result as receiving null track info: dialog 2 opens with blank
		// artist, album and year for this item.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
