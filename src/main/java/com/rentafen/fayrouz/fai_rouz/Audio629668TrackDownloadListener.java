/*
 * Passes stream metadata for one item to the outer screen's showTrackInfo, and for the error codes
 * below remembers the failing URL in the outer screen's lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629668TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629668 outer;
	final AudioItem item;

	Audio629668TrackDownloadListener(Audio629668 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata data) {
		// data is handed on unchanged together with the item this listener was built for.
		outer.showTrackInfo(item, data);
	}

	/**
	 * Only errors -3 and -1 record the URL in lastBadHtml; every other code is ignored.
	 */
	@Override
	public final void onError(String url, int error) {
		if (error == -3 ||
				error == -1) {
			outer.lastBadHtml = url;
		}
	}
}
