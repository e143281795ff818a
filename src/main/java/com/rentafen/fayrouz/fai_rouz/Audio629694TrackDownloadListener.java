/*
 * Connects one stream info download to Audio629694: metadata goes to showTrackInfo with the item
 * captured here, and the activity's lastHtml records the HTML for selected error codes.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Each listener is bound to one AudioItem, whose info is shown when its metadata arrives.
 */
final class Audio629694TrackDownloadListener
        implements StreamInfoTask2.DownloadListener {

    final Audio629694 outer;

    /**
     * Fixed at construction, so a listener always reports for the item it was made for.
     */
    final AudioItem item;

    Audio629694TrackDownloadListener(Audio629694 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;

    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastHtml. Other codes leave it unchanged.
        if ((code == -3) || (code == -1)) {
            this.outer.lastHtml = html;
        }
    }
}
