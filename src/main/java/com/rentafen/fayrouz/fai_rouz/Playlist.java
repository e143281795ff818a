/*
 * Holds a screen's tracks in fixed order plus a current index, and derives the play sequence from
 * shuffleMode: sequential play walks indices 0 to n-1, while shuffle walks the order array.
 * advance and previous move the current index along that sequence under the repeat mode.
 * PlaylistExpander builds a Playlist from resource arrays and puts the tracks of M3U entries in
 * their place. PlaylistLoader writes a Playlist as JSON to an app-private file and rebuilds it.
 * Both nested classes and isExpandable store an application context in a static field, which
 * readPlaylist needs to open assets.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the play order and the shuffle and repeat
 * modes. The id is the screen's asset folder ("Audio629668/playlist_0"), which asset tracks are
 * opened from, and the name is the class name of the screen that owns the list.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Why the list moves on: the user asked for the next track, or the current one ended.
	 */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * How the entries that are playlists are expanded.
	 */
	public enum LoadMode {
		AUTOMATIC
	}

	/**
	 * The application context that asset playlists are read through. The managers build their
	 * expanders without one, so it is kept from the screen's expander or the loader.
	 */
	private static Context appContext;

	private static final Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public String title;
	public String description;
	public String author;
	public String category;
	public String image;
	public String source;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * The playback position within the current track, in milliseconds.
	 */
	public int position;

	private final List<AudioItem> items;
	/**
	 * The shuffled play order: order[n] is the index of the n-th track to play.
	 */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex turns any out-of-range value into -1, so this is
	 * always -1 or a valid index.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id != null ? id : "";
		this.name = name != null ? name : "";
		this.folder = this.id;
		this.items = items;
		// order starts as the identity permutation, so switching to SHUFFLE without calling
		// shuffle still plays in list order.
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	private static void keepContext(Context context) {
		if (context != null) {
			// Falls back to the given context when it has no application context.
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/**
	 * A screen's list is expandable, and so goes through its playlist manager, when one of its
	 * entries is itself a playlist file.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		keepContext(context);
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Stops at the shorter array, so a file without a type is never counted, and an entry with
		// an empty file name does not count either.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST &&
					files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they compare their list with the service's. The comparisons
	 * keep no state, so there is nothing to reset.
	 */
	public static void sync() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : "";
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 guard means no index matches when there is no current track, not even -1 itself.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return item != null ? indexOf(item.url) : -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so with duplicate URLs the later copies are never found; a
			// null url argument matches nothing.
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list: the screens rebuild and reload their list, so two instances with one id are
	 * the same playlist.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * The very same instance.
	 */
	public boolean matches(Object other) {
		return this == other;
	}

	/**
	 * The same tracks, to be played in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int n = 0; n < order.length; n++) {
			// Compares URLs in play sequence through each list's own playedAt, so a sequential
			// list and a shuffled one with order {0,1,2} agree.
			if (!getUrl(playedAt(n)).equals(other.getUrl(other.playedAt(n)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new play order. The current track comes first, so playing goes on from it.
	 */
	public void shuffle() {
		// Every index except the current one goes into rest; with no current track (-1), all of
		// them do.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				rest.add(i);
			}
		}
		Collections.shuffle(rest, random);
		int n = 0;
		if (isValidIndex(currentIndex)) {
			// Example: three tracks with current 2 give order {2, then 0 and 1 in random order}.
			order[n++] = currentIndex;
		}
		for (Integer i : rest) {
			order[n++] = i;
		}
	}

	/**
	 * The index of the n-th track to play under the current shuffle mode.
	 */
	private int playedAt(int n) {
		// In SEQUENTIAL the place equals the index, so order is ignored there but kept for a later
		// switch back to SHUFFLE.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[n] : n;
	}

	/**
	 * Inverse of playedAt by linear search; it returns -1 when the index has no place, as for
	 * current index -1.
	 */
	private int placeOf(int index) {
		for (int n = 0; n < order.length; n++) {
			if (playedAt(n) == index) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. When a track ends, ONE_TRACK stays on it, and the end of the list
	 * stops the list unless ALL_TRACKS starts it again. A manual move always wraps around.
	 * 
	 * @return false when there is no next track; the current index is then left as it was
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK &&
				isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track placeOf gives -1, so n is 0 and the first track of the play
		// sequence is chosen.
		int n = placeOf(currentIndex) + 1;
		// Example: with three tracks and the current track at place 2, n is 3. After a track ends
		// with repeat OFF the list stops, while ALL_TRACKS or a manual move goes back to place 0.
		if (n >= items.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			n = 0;
		}
		currentIndex = playedAt(n);
		return true;
	}

	/**
	 * Moves to the previous track, wrapping around to the last one.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track the place is -1, so n is -2 and wraps to the last place.
		int n = placeOf(currentIndex) - 1;
		if (n < 0) {
			n = items.size() - 1;
		}
		currentIndex = playedAt(n);
		return true;
	}

	/**
	 * Saves a playlist to a file in the app's files folder, and loads it back. A load or a save
	 * can be cancelled from another thread by setting the state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile so that a CANCELLED written by another thread is seen by the read loop in load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * When the loaded playlist was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * Only this thread moves the state on; a CANCELLED set meanwhile stays.
		 */
		private synchronized boolean moveTo(LoaderState next) {
			// Returning false makes the caller give up: load returns quietly, save throws.
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a read error IOException;
		 * a file that is not a playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			keepContext(context);
			if (!moveTo(LoaderState.RUNNING)) {
				return;
			}
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// A cancel during the read returns before parsing, so json is not set and
					// getPlaylist returns null.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
				// The whole file is decoded at once; a missing "timestamp" key throws
				// JSONException and marks the load FAILED.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				moveTo(LoaderState.FINISHED);
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
			} finally {
				in.close();
			}
		}

		/**
		 * The playlist that was loaded, or null.
		 */
		public Playlist getPlaylist(Context context) {
			// Builds the Playlist on the first call after a finished load and caches it, so later
			// calls return the same instance; a loader built with a playlist simply returns that
			// one.
			if (playlist == null && json != null && state == LoaderState.FINISHED) {
				try {
					JSONArray tracks = json.getJSONArray("tracks");
					List<AudioItem> items = new ArrayList<AudioItem>();
					for (int i = 0; i < tracks.length(); i++) {
						JSONObject t = tracks.getJSONObject(i);
						AudioItem item = new AudioItem(t.optString("url"), t.optString("title"),
								t.optString("description"), AudioItem.TrackType.parse(t.optString("type")));
						item.artist = t.optString("artist");
						item.album = t.optString("album");
						item.year = t.optString("year");
						items.add(item);
					}
					Playlist p = new Playlist(json.optString("id"), json.optString("name"), items);
					p.title = json.optString("title");
					p.description = json.optString("description");
					p.author = json.optString("author");
					p.category = json.optString("category");
					p.image = json.optString("image");
					p.source = json.optString("source");
					// An unknown mode name makes valueOf throw IllegalArgumentException, which is
					// not a JSONException and so passes out of this method.
					p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
					p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
					p.position = json.optInt("position");
					// setCurrentIndex turns a saved index outside the track list into -1.
					p.setCurrentIndex(json.optInt("currentIndex", -1));
					JSONArray order = json.optJSONArray("order");
					// The saved order is used only when its length equals the track count;
					// otherwise the identity order from the constructor stays.
					if (order != null && order.length() == p.order.length) {
						for (int n = 0; n < order.length(); n++) {
							p.order[n] = order.getInt(n);
						}
					}
					playlist = p;
				} catch (JSONException e) {
					// Set directly rather than through moveTo: a malformed track list marks the
					// loader FAILED and null is returned.
					state = LoaderState.FAILED;
				}
			}
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			keepContext(context);
			// With no playlist, or after a cancel, save throws instead of writing.
			if (playlist == null || !moveTo(LoaderState.RUNNING)) {
				throw new IOException("Nothing to save to " + filename);
			}
			String text;
			try {
				Playlist p = playlist;
				JSONObject o = new JSONObject();
				// The timestamp is also kept on the loader, so after a save it equals the value a
				// later load reads back.
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				o.put("id", p.id);
				o.put("name", p.name);
				o.put("title", p.title);
				o.put("description", p.description);
				o.put("author", p.author);
				o.put("category", p.category);
				o.put("image", p.image);
				o.put("source", p.source);
				o.put("shuffleMode", p.shuffleMode.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("position", p.position);
				o.put("currentIndex", p.currentIndex);
				JSONArray order = new JSONArray();
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < p.items.size(); i++) {
					AudioItem item = p.items.get(i);
					JSONObject t = new JSONObject();
					t.put("url", item.url);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("type", item.type.name());
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					tracks.put(t);
					// order is written index by index next to tracks, so its length equals the
					// track count that getPlaylist checks.
					order.put(p.order[i]);
				}
				o.put("tracks", tracks);
				o.put("order", order);
				text = o.toString();
			} catch (JSONException e) {
				throw new IOException(e.getMessage());
			}
			if (isCancelled()) {
				throw new IOException("Cancelled saving " + filename);
			}
			// This follows the last cancel check; MODE_PRIVATE replaces any existing file with the
			// same name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// A cancel during the write leaves the file written but the state CANCELLED.
			moveTo(LoaderState.FINISHED);
		}
	}

	/**
	 * Builds a playlist from a screen's track arrays: files, titles, descriptions and track
	 * types. An entry of type "playlist" names an M3U file, in the asset folder or at a URL,
	 * whose tracks take its place.
	 */
	public static class PlaylistExpander {
		/**
		 * The asset folder, which is also the playlist's id.
		 */
		public String path;
		public String ownerClassName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public int position;
		public String title;
		public String description;
		public String author;
		public String category;
		public String image;
		public String source;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Shares LoaderState with PlaylistLoader; volatile so that cancel from another thread
		 * stops the loops in addTracks and readPlaylist.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
			keepContext(context);
		}

		/**
		 * This constructor stores no context, so readPlaylist relies on one already kept by
		 * another expander, the loader or isExpandable.
		 */
		public PlaylistExpander(String path, String ownerClassName) {
			this.path = path;
			this.ownerClassName = ownerClassName;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			keepContext(context);
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Once cancelled, further calls add nothing, and FINISHED is never set.
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// A missing type is parsed from null, and missing titles and descriptions become
				// empty strings.
				AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
				if (type == AudioItem.TrackType.PLAYLIST) {
					// A playlist entry is replaced in place by its tracks; for example files {a,
					// list.m3u, b}, with list.m3u holding x and y, give a, x, y, b.
					readPlaylist(files[i]);
				} else {
					items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
							i < descriptions.length ? descriptions[i] : "", type));
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * Adds the tracks of an M3U file. "#EXTINF:seconds,title" gives the next track's title;
		 * other lines starting with '#' are skipped. A file that cannot be read adds nothing.
		 */
		private void readPlaylist(String file) {
			BufferedReader reader = null;
			try {
				InputStream in;
				// URLs are fetched over HTTP(S); anything else is an asset, opened inside path
				// when path is set, as in "Audio629668/playlist_0/list.m3u".
				if (file.startsWith("http://") || file.startsWith("https://")) {
					HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
					in = connection.getInputStream();
				} else if (appContext != null) {
					in = appContext.getAssets().open(path != null && path.length() > 0 ? path + "/" + file : file);
				} else {
					// Without a stored context an asset playlist adds nothing.
					return;
				}
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Keeps the text after the first comma, so "#EXTINF:215,Song" gives
						// "Song"; without a comma indexOf is -1 and the whole trimmed line is
						// kept.
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Remote lines become FILE tracks and relative lines ASSET tracks; a track
						// without #EXTINF is titled by its own line, and each title is used only
						// once.
						boolean remote = line.startsWith("http://") || line.startsWith("https://");
						items.add(new AudioItem(line, title != null ? title : line, "",
								remote ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
						title = null;
					}
				}
			} catch (IOException e) {
				// A read error keeps the tracks already added from that file.
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public Playlist build() {
			// Copying items keeps later addTracks calls from changing a playlist already built.
			Playlist p = new Playlist(path, ownerClassName, new ArrayList<AudioItem>(items));
			p.loadMode = loadMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.position = position;
			p.title = title;
			p.description = description;
			p.author = author;
			p.category = category;
			p.image = image;
			p.source = source;
			// The index is set before shuffle so the current track is placed first in the new
			// order.
			p.setCurrentIndex(currentIndex);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}
	}
}
