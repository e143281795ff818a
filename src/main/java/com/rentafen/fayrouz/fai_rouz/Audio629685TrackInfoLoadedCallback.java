/*
 * Applies the TrackInfo result of a lookup for the AudioItem in val$item to an Audio629685
 * activity. onTrackInfo removes dialog 3 and clears metadataTask. It takes title and description
 * from the item and artist, year and album from the result. It then empties the shoutcast text,
 * resets the scroll offset, sets showingTrackInfo and clears pendingItem before it shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629685TrackInfoLoadedCallback implements TrackInfoCallback {
	final /* synthetic */ Audio629685 this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audio629685TrackInfoLoadedCallback(Audio629685 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The pending dialog and task are cleared first, so a late result does not act again.
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// With null track info the dialog still opens, showing blank fields.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoYear = trackInfo.year;
			this.this$0.trackInfoAlbum = trackInfo.album;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoAlbum = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// Fields are set before showDialog(2), so the dialog has them.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
