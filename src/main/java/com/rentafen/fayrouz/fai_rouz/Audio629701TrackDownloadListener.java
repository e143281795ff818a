/*
 * Ties one AudioItem to a StreamInfoTask2 download for audio. onMetadata passes that item together
 * with the downloaded metadata to audio.showTrackInfo. onError changes nothing on audio besides
 * lastBadHtml, so this listener removes no dialog and shows no message.
 */
package com.rentafen.fayrouz.fai_rouz;

import com.rentafen.fayrouz.fai_rouz.StreamInfoTask2.DownloadListener;

/**
 * Sends stream metadata to the track info display and keeps the response text for some failure
 * codes.
 */
final class Audio629701TrackDownloadListener implements DownloadListener {
    final Audio629701 audio;
    final AudioItem item;

    Audio629701TrackDownloadListener(Audio629701 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Only result codes -3 and -1 store the text in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onError(String str, int i) {
        // Remember the response text for these result codes
        if (i == -3 || i == -1)
            audio.lastBadHtml = str;
    }
}
