/*
 * Carries three tag strings from a track-info task to the dialog; they are set once in the
 * constructor.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * The tags of a track file that the track info dialog shows. A tag the file lacks is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
