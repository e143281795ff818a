/*
 * Runs the track info tasks directly: AssetInfoTask on tags planted for a temp file, and
 * StreamInfoTask2 against a local StreamServer, a closed port and a page that is not a status
 * page. Every listener call is recorded in calls in order. finish waits for the task, then idles
 * the main looper, so results posted back from the worker thread reach the listener before the
 * asserts read calls.
 */
package com.rentafen.fayrouz.fai_rouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks, on their own until the screens compile.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** What a screen's helpers get: metadata, and "url code" for each error. */
	private final List<Object> calls = new ArrayList<>();
	/**
	 * Metadata is stored as the object itself and each error as the URL and code joined by a
	 * space, e.g. the offline case below gives its URL followed by " -1".
	 */
	private final StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
		@Override
		public void onMetadata(ShoutcastMetadata metadata) {
			calls.add(metadata);
		}

		@Override
		public void onError(String html, int code) {
			calls.add(html + " " + code);
		}
	};

	private void finish(TrackInfoTask<?, ?> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTrackInfoComesFromTheFileTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		// The tags are planted in the Robolectric retriever under this descriptor, offset 0 and
		// length 64, so the task must open the same source for them to be found.
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor fd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fairuz");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1972");
		TrackInfo[] result = new TrackInfo[1];
		AssetInfoTask task = new AssetInfoTask(trackInfo -> result[0] = trackInfo);
		task.execute(fd);
		finish(task);
		assertEquals("Fairuz", result[0].artist);
		// An album that was never planted comes back null, not empty.
		assertNull(result[0].album);
		assertEquals("1972", result[0].year);
	}

	@Test
	public void streamInfoComesFromTheServerStatus() throws Exception {
		StreamServer server = new StreamServer(0);
		String url = "http://127.0.0.1:" + server.getPort() + "/stream";
		// One /stream request is opened and a byte read before the task runs, so the server's
		// client set holds one address when the status page is built.
		try (InputStream stream = new URL(url).openStream()) {
			stream.read();
			StreamInfoTask2 task = new StreamInfoTask2(listener);
			task.execute(url);
			finish(task);
		} finally {
			server.stop();
		}
		ShoutcastMetadata metadata = (ShoutcastMetadata) calls.get(0);
		assertEquals(1, calls.size());
		assertEquals(1, metadata.status);
		assertEquals(1, metadata.uniqueListeners);
		// The server derives this from 8000 samples a second at 8 bits: 8000 * 8 / 1000 = 64.
		assertEquals(64, metadata.bitrate);
		assertEquals("440 Hz tone", metadata.getSongTitle());
	}

	@Test
	public void offlineServerOrBadPageReportsTheUrlThenEmptyMetadata() throws Exception {
		StreamServer stopped = new StreamServer(0);
		String offline = "http://127.0.0.1:" + stopped.getPort() + "/stream";
		// Stopping the server right after taking its port leaves a port nothing listens on, so the
		// task's request cannot connect.
		stopped.stop();
		StreamInfoTask2 task = new StreamInfoTask2(listener);
		task.execute(offline);
		finish(task);

		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			// Any path on this server gets the two bytes "ok", which hold none of the comma fields
			// of a status page.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		bad.start();
		String badPage = "http://127.0.0.1:" + bad.getAddress().getPort() + "/radio";
		try {
			task = new StreamInfoTask2(listener);
			task.execute(badPage);
			finish(task);
		} finally {
			bad.stop(0);
		}
		// Each failure gives two calls in this order: onError with the URL and a code, then
		// onMetadata with the single shared empty instance. The code is -1 for the refused
		// connection and -3 for the unreadable page.
		assertEquals(offline + " -1", calls.get(0));
		assertSame(ShoutcastMetadata.empty(), calls.get(1));
		assertEquals(badPage + " -3", calls.get(2));
		assertSame(ShoutcastMetadata.empty(), calls.get(3));
	}

	@Test
	public void cancelledTaskCallsNoOne() throws Exception {
		StreamServer server = new StreamServer(0);
		try {
			StreamInfoTask2 task = new StreamInfoTask2(listener);
			task.execute("http://127.0.0.1:" + server.getPort() + "/stream");
			// Cancelling right after execute and then idling the looper must deliver nothing,
			// neither error nor metadata, although the server is up.
			task.cancel(true);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop();
		}
		assertEquals(0, calls.size());
	}
}
