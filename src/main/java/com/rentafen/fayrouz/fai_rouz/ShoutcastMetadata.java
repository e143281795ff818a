/*
 * Holds one parsed status reading as immutable fields. StreamInfoTask2 builds it from the seven
 * fields of the status page, and the song title is read only through getSongTitle.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * A stream server's status, as its status page gives it: listeners, bitrate, whether the
 * stream's source is online, and the song playing. empty() stands for no status; screens
 * compare against it by reference.
 */
final class ShoutcastMetadata {
	/**
	 * One shared instance with every count at zero, so comparing a result with empty() by
	 * reference tells a failed reading from a real one.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 while a source feeds the stream, 0 when it is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static ShoutcastMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
