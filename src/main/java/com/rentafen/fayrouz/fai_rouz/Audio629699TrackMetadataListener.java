/*
 * Receives a StreamInfoTask2 result for val$item. A successful download hands the metadata
 * together with the item to owner.showTrackInfo. A failed one can only update lastBadHtml, and it
 * neither dismisses a dialog nor shows a message.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Forwards stream metadata for one item to its owner.
 */
final class Audio629699TrackMetadataListener
    implements StreamInfoTask2.DownloadListener
{
    final AudioItem val$item;
    final Audio629699 owner;
    
    Audio629699TrackMetadataListener(final Audio629699 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final ShoutcastMetadata streamMetadata) {
        this.owner.showTrackInfo(this.val$item, streamMetadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message as the owner's stream error. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
