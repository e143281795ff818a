/*
 * Only the data source differs from AssetInfoTask. The source object is cast to a String and must
 * not be null.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset and not a live stream: a file path, or an
 * http URL, which MediaMetadataRetriever fetches itself.
 */
final class StreamInfoTask extends AssetInfoTask {

	StreamInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		String uri = (String) source;
		// The prefix test also matches https; such URIs go through the overload that takes
		// headers, here with none.
		if (uri.startsWith("http")) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}
