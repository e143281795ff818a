package com.rentafen.fayrouz.fai_rouz;

final class Audio629707$16 implements StreamMetadataTask.DownloadListener {
	final Audio629707         audio;
	final AudioItem            item;
	
	Audio629707$16(Audio629707 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata md) {
    	Audio629707.access$3300(audio, item, md);
	}

	@Override
	public final void onBadHtml(String html, int responseCode) {
		// Only these two response codes keep the HTML; all others are ignored.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
