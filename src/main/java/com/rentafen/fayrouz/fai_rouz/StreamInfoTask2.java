/*
 * Runs the status request on the AsyncTask background thread and hands the outcome to the listener
 * on the main thread. doInBackground keeps the stream URL and an error code in fields, and
 * onPostExecute reads them; AsyncTask orders that read after the background work. read caps the
 * body, and parse turns it into ShoutcastMetadata or null. Each null result comes with one of the
 * error codes.
 */
package com.rentafen.fayrouz.fai_rouz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's server status: it fetches the status page, /7.html on the stream's host
 * and port, and parses its body, "current,status,peak,max,unique,bitrate,song title".
 * On failure the listener gets onError with the stream URL and a code, then onMetadata with
 * ShoutcastMetadata.empty(), so that the dialog still opens with what the item holds.
 */
final class StreamInfoTask2 extends TrackInfoTask<String, ShoutcastMetadata> {
	/** No connection to the server: it is offline or the URL is wrong. */
	private static final int ERROR_NO_SERVER = -1;
	/** The server answered the status page with another HTTP status than 200. */
	private static final int ERROR_HTTP = -2;
	/** The status page does not hold the seven fields. */
	private static final int ERROR_BAD_PAGE = -3;

	/**
	 * The body is read until at least 16384 bytes are held. The check runs before each read of up
	 * to 4096 bytes, so a page can reach 20479 bytes.
	 */
	private static final int MAX_PAGE = 16 * 1024;

	/**
	 * onError gets the stream URL that failed; screens keep it in lastBadHtml for the codes
	 * that will not change on a retry, and skip the request for that URL next time.
	 */
	interface DownloadListener {
		void onMetadata(ShoutcastMetadata metadata);

		void onError(String html, int code);
	}

	private final DownloadListener listener;
	private String url;
	private int error;

	StreamInfoTask2(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		// Only the first URL is used; it is kept so that onError can report it.
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			// The absolute path replaces the stream URL's path and query but keeps its scheme,
			// host and port. A stream at /stream on port 8000 therefore asks for /7.html on port
			// 8000.
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Connecting and reading each give up after 10 seconds, and a timeout lands in the
			// IOException branch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The servers send the status page only to a browser; other agents get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = ERROR_HTTP;
				return null;
			}
			ShoutcastMetadata metadata = parse(read(connection.getInputStream()));
			if (metadata == null) {
				error = ERROR_BAD_PAGE;
			}
			return metadata;
		} catch (IOException e) {
			// A malformed URL is also an IOException, so it is reported as no server.
			error = ERROR_NO_SERVER;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while (page.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			// ISO-8859-1 maps every byte to one character, so no byte sequence fails to decode.
			return page.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	/** The page's text without its tags, as seven comma-separated fields; null if it is not that. */
	private static ShoutcastMetadata parse(String page) {
		// The limit of 7 leaves any later commas in the title. For example, 3,1,10,500,7,128,Song,
		// Part 2 gives the title Song, Part 2 once the tags are removed.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, error);
			metadata = ShoutcastMetadata.empty();
		}
		listener.onMetadata(metadata);
	}
}
