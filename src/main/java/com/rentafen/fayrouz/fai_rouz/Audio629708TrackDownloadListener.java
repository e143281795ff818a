/*
 * Receives the result of a StreamInfoTask2 lookup for one item. Metadata is passed to the owner's
 * showTrackInfo together with the item fixed at construction. An error only records text on the
 * owner, and only for the codes checked below.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629708TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629708 audio;
    final AudioItem item;

    Audio629708TrackDownloadListener(Audio629708 audio, AudioItem item) { this.audio = audio; this.item=item;}

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // No dialog work happens here. The owner's showTrackInfo does the dialog swap.
        audio.showTrackInfo(item, metadata);
    }
    
	@Override
	public final void onError(String response, int httpCode) {
		// keep the response only for these two error codes
		if (httpCode == -1 || httpCode == -3) {
			// Any other code leaves the previously stored lastBadHtml unchanged.
			audio.lastBadHtml = response;
		}
	}
}
