/*
 * Sends a stream metadata lookup for the AudioItem in val$item back to an Audio629685 activity.
 * Metadata goes to showTrackInfo with that item, and the error codes -3 and -1 store the first
 * onError argument in lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629685TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final /* synthetic */ Audio629685 this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audio629685TrackDownloadListener(Audio629685 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 are recorded; any other code leaves lastBadHtml as it was.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = errorMessage;
		}
	}
}
