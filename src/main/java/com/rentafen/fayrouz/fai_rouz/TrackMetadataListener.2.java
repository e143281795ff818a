package com.rentafen.fayrouz.fai_rouz;

/**
 * Forwards stream metadata for one item to its owner.
 */
final class TrackMetadataListener
    implements StreamMetadataTask.DownloadListener
{
    final AudioItem val$item;
    final Audio629699 owner;
    
    TrackMetadataListener(final Audio629699 owner, final AudioItem val$item) {
        this.owner = owner;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Audio629699.access$3300(this.owner, this.val$item, streamMetadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message as the owner's stream error. Other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.streamError = message;
        }
    }
}
