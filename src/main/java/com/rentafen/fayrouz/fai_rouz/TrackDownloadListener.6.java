package com.rentafen.fayrouz.fai_rouz;

final class TrackDownloadListener implements TrackDownloader.Listener {
    final Audio629708 audio;
    final AudioItem item;

    TrackDownloadListener(Audio629708 audio, AudioItem item) { this.audio = audio; this.item=item;}

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio629708.access$3300(audio, item, metadata);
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
