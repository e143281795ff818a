package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio629668_PlaylistManager extends IntentService {
	/**
	 * The currently-loaded playlist
	 */
	private static Playlist													currentPlaylist;
	/**
	 * Status of this service
	 */
	private volatile PlaylistStatus									status			= PlaylistStatus.UNKNOWN;
	/**
	 * Whether the operation should be cancelled
	 */
	private volatile boolean												cancelled;
	/**
	 * An instance of the local broadcast manager, for sending results back to
	 * our main Activity
	 */
	private LocalBroadcastManager	broadcaster;
	/**
	 * The Playlist loader, set when loading or saving a playlist, so it can
	 * be cancelled
	 */
	private volatile com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistLoader			loader;
	/**
	 * The Playlist expander, set when expanding files, so the operation can be
	 * cancelled
	 */
	private volatile com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistExpander expander;

	/**
	 * Returns the common prefix of this service's actions and broadcasts.
	 */
	public static String getPreferencesName() {
		// Actions and broadcasts use this prefix. Extras use a different prefix, and the
		// preferences file name has no trailing dot.
		return "com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.";
	}

	/**
	 * @see IntentService
	 */
	public Audio629668_PlaylistManager() {
		super("Audio629668_PlaylistManager");
	}

	/**
	 * Create an Intent for this service, to load the supplied playlist.
	 * 
	 * @param ctxt
	 *          The Context the Intent is created for
	 * @param filename
	 *          The playlist filename to load
	 * @return The Intent, which you will pass to
	 *         Context.startService(intent), so that your service will start (or
	 *         already be running) and will receive and process your request.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(
				"com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.LOAD", null, ctxt,
				Audio629668_PlaylistManager.class);
		// The max age of 0 makes loadPlaylist ignore the saved age. Without this extra,
		// onHandleIntent defaults to 24h, and older saves come back STALE with no playlist.
		intent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);

		// Always fresh
		intent.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Load a Playlist from the supplied file
	 * 
	 * @param filename
	 *          The playlist filename to load
	 * @param maxAgeMillisecs
	 *          Load the playlist only if the file we saved is as-old or newer;
	 *          0 or less loads it regardless of its age
	 * @return The loaded Playlist, which can be null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel the load from the main
		// thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken first and becomes an age only after a good load. E.g.
				// a save from 2h ago with a 24h limit is FRESH. A negative age is STALE unless the
				// limit is 0 or less.
				long ageMillisecs = System.currentTimeMillis();
				loader.load(this, filename);

				// Use the Loader's restored time:
				if (loader.isCancelled() == false &&
						loader.hasFailed() == false) {
					// If there was no error
					ageMillisecs -= loader.timestamp;
					if (maxAgeMillisecs <= 0 ||
							(ageMillisecs >= 0 &&
							ageMillisecs <= maxAgeMillisecs)) {

						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Restore the playlists, if any, to the Service for playback
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isCancelled() == false) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Return the status stored under "STATUS", or
	 * PlaylistStatus.UNKNOWN if not found
	 * 
	 * @param ctxt
	 *          Any ContextWrapper that can have its getSharedPreferences()
	 *          method called.
	 * @return The status stored for this service, or PlaylistStatus.UNKNOWN if
	 *         not found/available
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match putStatus. valueOf throws if the stored name is not a current
		// PlaylistStatus constant.
		SharedPreferences pref = ctxt.getSharedPreferences(
				"com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null &&
				pref.contains("STATUS")) {
			String stat = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stat);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio629668_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Get the playlist we're loading or just loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance is running,
	 * including a value left from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus stored = readStatus(ctxt);
		return stored == PlaylistStatus.LOADING ||
				stored == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {

		PlaylistStatus stored = readStatus(ctxt);
		return stored == PlaylistStatus.SAVING ||
				stored == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the underlying load (except if we're saving, letting that finish)
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() ||
				loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() ||
				expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * @see IntentService
	 * @param intent
	 *          A single Intent to execute on this service's thread; a queue of
	 *          such Intents will be processed here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time on the worker thread. A queued CANCEL does nothing
			// here because onStartCommand already acted on it.
			if ("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
				// Default to 24h:
				long max_age = intent.getLongExtra(
						"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1440L * 60L * 1000L);
				if (filename != null &&
						!"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, max_age);
					// Checked after loading, because cancellation arrives on the main thread while
					// the load runs here.
					if (cancelled ||
							(loader != null &&
							loader.isCancelled()) ||
							(expander != null &&
							expander.isCancelled())) {
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent update = new Intent();
								update
										.setAction("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_LOADED");
								update.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before broadcasting so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;

								// The filename we were passed:
								update
										.putExtra(
												"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
												filename);

								// Id of the playlist loaded
								update
										.putExtra(
												"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);

								broadcaster.sendBroadcast(update);
							}
							return;
						}
						// else error
						Intent update = new Intent();
						update
								.setAction("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						update.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						update.putExtra(
								"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status
										.name());
						update.putExtra(
								"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(update);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null or empty filename is reported as ERROR_LOADING.
					broadcastError(filename, null);
				}
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND always works on currentPlaylist, which is whatever was last loaded,
				// expanded or set.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Store the id of our current playlist
				final String playlistId = playlist.id;

				// All four ids must name string-array resources. The default 0 does not, and
				// getStringArray throws NotFoundException for it.
				int filesId = intent
						.getIntExtra(
								"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
								0),
						titlesId = intent
								.getIntExtra(
										"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
										0),
						descsId = intent
								.getIntExtra(
										"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0),
						trackTypesId = intent
								.getIntExtra(
										"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);

				String filename = intent
						.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) &&
						intent
								.getBooleanExtra(
										"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {

							// The descriptions array is named albumsArray, and expand receives
							// files, titles, descriptions, then track types, in that order.
							String[] filesArray = res.getStringArray(filesId),
									albumsArray = res.getStringArray(descsId),
									titlesArray = res.getStringArray(titlesId),
									trackTypesArray = res.getStringArray(trackTypesId);

							// Playback state is carried over so the expanded playlist resumes
							// where the old one was.
							expander.currentIndex = playlist.getCurrentIndex();
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.position = playlist.position;

							expanded = expander.addTracks(filesArray, titlesArray,
									albumsArray, trackTypesArray).build();
						}
					}
				}

				if (expander != null &&
						expander.isCancelled()) {
					// We were cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist object; currentPlaylist
						// is replaced by expanded just below.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent update = new Intent();
							update
									.setAction("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							update.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expanded;

							// Id of the playlist loaded
							update
									.putExtra(
											"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID",
											expanded.id);

							broadcaster.sendBroadcast(update);
						}

						// Saving happens after the EXPANDED broadcast. It moves the status on to
						// SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
						if (save) {
							// Save the playlist to the file we loaded it from:
							savePlaylist(expanded, filename);
						}

						return;
					}
					// else error

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves currentPlaylist. A null playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent
								.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME"));
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Save the supplied playlist to the given file, and update the status.
	 * Passes the status and filename back to the UI, or an error.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader. Because the status is SAVING, onDestroy will not cancel
			// this one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
					return;
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}

		// fall-through:
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null filename is simply left out of the error broadcast.
		broadcastError(filename, null);
	}

	/**
	 * Provide feedback to ourselves and any asking Activities as to our current
	 * status
	 * 
	 * @param status
	 *          Our new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field serves checks inside this instance; the stored copy serves callers with no
		// instance.
		this.status = status;

		this.putStatus("STATUS", status);
	}

	/**
	 * Broadcast that we've saved the playlist, for anyone who cares
	 */
	private void broadcastSaved(String filename) {
		Intent update = new Intent();
		update
				.setAction("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.PLAYLIST_SAVED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(update);
	}

	/**
	 * Store {key, value}, for those who care, even if we're not currently running
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(
				"com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor statusStored = settings.edit();
			if (statusStored != null) {
				statusStored.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				statusStored.commit();
			}
		}
	}

	/**
	 * Broadcast the current status, together with the filename and playlist id
	 * we've been passed (if any)
	 * 
	 * @param filename
	 *          The filename causing the error (if any)
	 * @param playlistId
	 *          The id of the playlist causing the error (if any)
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status is always included; filename and playlist id only when they are non-null.
		Intent update = new Intent();
		update
				.setAction("com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.broadcast.ERROR");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra(
				"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			update
					.putExtra(
							"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			update
					.putExtra(
							"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		broadcaster.sendBroadcast(update);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can stop work the worker
		// thread is busy with.
		if (intent != null &&
				"com.rentafen.fayrouz.fai_rouz.Audio629668.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Unlike onDestroy, this cancels the loader even while it is saving.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
