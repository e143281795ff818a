/*
 * Serves three paths from one HttpServer on a cached thread pool. The /stream handler updates the
 * listener count, peak and client set that the /7.html handler reads from other threads, hence the
 * atomic, concurrent and volatile fields.
 */
package com.rentafen.fayrouz.fai_rouz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the internet radio (Shoutcast-style) server that the playlists' live streams
 * come from, for this machine only. It binds 127.0.0.1 on the port in the system property
 * stream.port (default 8765) and serves:
 * - GET /stream: a live stream, a 440 Hz tone as 8 kHz 8-bit mono WAV, stream.seconds long
 *   (default 30);
 * - GET /7.html: the status page that StreamInfoTask2 reads, "current,status,peak,max,unique,
 *   bitrate,song title", counted from the /stream requests it serves;
 * - GET /files/NAME: the file NAME from the folder in stream.files (default src/main/assets),
 *   or, for a NAME ending in .wav that is not there, a tone of stream.seconds.
 * Start it with: java -cp target/test-classes com.rentafen.fayrouz.fai_rouz.StreamServer
 */
public final class StreamServer {
	private static final int SAMPLE_RATE = 8000;
	private static final int FREQUENCY = 440;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final int maxListeners = Integer.getInteger("stream.maxListeners", 32);
	private final int seconds = Integer.getInteger("stream.seconds", 30);
	private final File files = new File(System.getProperty("stream.files", "src/main/assets"));
	private final AtomicInteger listeners = new AtomicInteger();
	private final Set<String> clients = ConcurrentHashMap.newKeySet();
	private volatile int peakListeners;

	StreamServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/stream", this::stream);
		server.createContext("/7.html", this::status);
		server.createContext("/files/", this::file);
		server.start();
	}

	StreamServer() throws IOException {
		this(Integer.getInteger("stream.port", 8765));
	}

	int getPort() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void stream(HttpExchange exchange) throws IOException {
		if (listeners.get() >= maxListeners) {
			send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
		try {
			send(exchange, 200, "audio/wav", tone(seconds));
		} finally {
			listeners.decrementAndGet();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		// The second field is fixed at 1 in this server, whereas a radio server's status page
		// reports 0 there while no source feeds the stream.
		String body = listeners.get() + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + ","
				+ SAMPLE_RATE * 8 / 1000 + "," + FREQUENCY + " Hz tone";
		send(exchange, 200, "text/html", ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ body + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
	}

	private void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(files, name);
		if (!name.contains("..") && file.isFile()) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else if (name.endsWith(".wav")) {
			send(exchange, 200, "audio/wav", tone(seconds));
		} else {
			send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A sine tone as a WAV file: 44-byte header, then unsigned 8-bit samples. */
	static byte[] tone(int seconds) {
		int samples = SAMPLE_RATE * seconds;
		byte[] wav = new byte[44 + samples];
		String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
		int[] at = {0, 8, 12, 36};
		for (int i = 0; i < tags.length; i++) {
			System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, at[i], 4);
		}
		putInt(wav, 4, 36 + samples);
		putInt(wav, 16, 16);
		putInt(wav, 20, 1 | 1 << 16);           // PCM, mono
		putInt(wav, 24, SAMPLE_RATE);
		putInt(wav, 28, SAMPLE_RATE);           // bytes per second
		putInt(wav, 32, 1 | 8 << 16);           // block align 1, 8 bits
		putInt(wav, 40, samples);
		for (int i = 0; i < samples; i++) {
			wav[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * FREQUENCY * i / SAMPLE_RATE));
		}
		return wav;
	}

	private static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	public static void main(String[] args) throws IOException {
		StreamServer server = new StreamServer();
		System.out.println("Stream server on http://127.0.0.1:" + server.getPort() + "/stream");
	}
}
