/*
 * Extracts artist, album and year from one source on a worker thread and hands a TrackInfo, or
 * null when reading fails, to the callback once the task finishes. doInBackground opens the source
 * through setDataSource and always releases the retriever in its finally block.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset track, from the AssetFileDescriptor that the
 * screen opened, through MediaMetadataRetriever. StreamInfoTask reads a path or URL instead.
 */
class AssetInfoTask extends TrackInfoTask<Object, TrackInfo> {
	/**
	 * Receives the result on the main thread in onPostExecute, where it may touch the screen's
	 * dialogs.
	 */
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first argument is read, and any further sources are ignored.
			setDataSource(retriever, sources[0]);
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				// release sits in finally, so the native retriever is freed whether reading worked
				// or not.
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	/** The descriptor is closed here, as the screen hands it over and keeps no reference. */
	void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
		// The cast fails with ClassCastException for anything other than an AssetFileDescriptor,
		// and doInBackground turns that into null.
		AssetFileDescriptor fd = (AssetFileDescriptor) source;
		try {
			// The offset and length select the asset's bytes inside the package file that the
			// descriptor points into.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			// Closed in finally, so the descriptor is released even when setDataSource throws.
			fd.close();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// Runs on the main thread after doInBackground, with null when the metadata could not be
		// read.
		callback.onTrackInfo(trackInfo);
	}
}
