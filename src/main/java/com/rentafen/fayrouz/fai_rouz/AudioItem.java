/*
 * The constructor turns null arguments into empty strings or FILE and starts artist, album and
 * year empty, so callers can use the string fields without null checks. The location checks
 * isRemote, isAsset and isCacheable all look at url alone, and url is also what makes two items
 * the same track. writeToParcel and CREATOR must read and write in the same order.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path relative to the playlist folder, or a URL),
 * what kind of track it is, and the details shown in the track info dialog. Screens keep it in
 * their saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, as named in a screen's track types array ("asset", "file", "stream",
	 * "playlist").
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		/**
		 * A live stream has no end and no file to download or to set as a ringtone.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a types array entry. An empty or unknown entry is a plain file.
		 */
		public static TrackType parse(String name) {
			if (name != null) {
				for (TrackType t : values()) {
					// Matching ignores case and surrounding spaces, so " Stream " parses as
					// STREAM.
					if (t.name().equalsIgnoreCase(name.trim())) {
						return t;
					}
				}
			}
			return FILE;
		}
	}

	/**
	 * Every empty() call returns this one instance, so changing its public fields changes it for
	 * all callers.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String url;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.type = type != null ? type : TrackType.FILE;
		this.artist = "";
		this.album = "";
		this.year = "";
	}

	/**
	 * The shared item that stands for "no track".
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A track with an http or https URL.
	 */
	public boolean isRemote() {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	/**
	 * A track bundled in the app's assets: its url has no scheme.
	 */
	public boolean isAsset() {
		// Any url with "://", whatever its scheme, is not an asset, and an empty url is not one
		// either.
		return url.length() > 0 && !url.contains("://");
	}

	/**
	 * A remote file that can be downloaded to the cache; live streams cannot.
	 */
	public boolean isCacheable() {
		return isRemote() && !type.isLiveStream();
	}

	/**
	 * Two items are the same track when they have the same url.
	 */
	public boolean isSameTrack(AudioItem other) {
		// Only url is compared, so items with different titles or types but the same url are the
		// same track.
		return other != null && url.equals(other.url);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; one null against an item does not.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the reads in createFromParcel: url, title, description, type
		// name, then artist, album and year.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are read left to right, giving url, title and description in that order;
			// an unknown type name makes valueOf throw IllegalArgumentException.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
