/*
 * Runs playlist work on the IntentService worker thread: LOAD intents read a playlist file through
 * Playlist.PlaylistLoader, EXPAND intents build a new playlist from the shared current playlist
 * plus four string-array resources through Playlist.PlaylistExpander, and SAVE intents write the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static helpers such as isLoadingOrExpanding can query progress
 * from any ContextWrapper. Outcomes go out as local broadcasts whose actions and extras use fixed
 * prefixes. A CANCEL intent is handled in onStartCommand on the calling thread, which sets flags
 * the worker checks after loading or expanding.
 */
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
 * <p>
 * This service handles the loading, expanding, and saving of playlists.
 * </p>
 */
public class Audio629709_PlaylistManager extends IntentService {

	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist because that check applies only when the age is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio629709_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME",
				filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Attempts to load the playlist from the given file; returns null if it
	 * is stale, missing or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before the file is loaded, so the time spent reading does not
				// add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation no status is set here, so it stays LOADING until onHandleIntent
				// sees the cancelled loader and records CANCELLED_LOADING; a failure records
				// ERROR_LOADING. Both paths return null.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long lastModTime = loader.timestamp;
				// Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// ago is STALE. A timestamp in the future gives a negative elapsed value and is
				// also STALE. A limit of 0 or less skips the check.
				long elapsed = now - lastModTime;
				if ((maxAgeMillisecs > 0) && ((elapsed < 0) || (elapsed > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the result in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last persisted under the STATUS key, or UNKNOWN when that key is absent.
	 * The preferences name is the action prefix without its trailing dot, the same name saveStatus
	 * writes to.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629709.PlaylistManager.";
	}

	/**
	 * currentPlaylist is static, so the value set here is what the next EXPAND or SAVE intent
	 * works on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio629709_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success the
	 * status becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename. An IOException
	 * falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is written with commit, which returns only after the write, so
	 * readStatus in another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME",
				filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The error broadcast always carries the current status name, which tells receivers which
	 * operation failed or was cancelled. The filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX + ".STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX
					+ ".FILENAME", filename);
		}
		if (playListId != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PREFIX
					+ ".PLAYLIST_ID", playListId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio629709_PlaylistManager() {
		super("Audio629709_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// is marked CANCELLED before the service goes away.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding is true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX
					+ ".FILENAME");
			// The one-day default applies only when the intent has no MAX_AGE extra. Intents from
			// createLoadIntent always carry 0.
			long maxAgeMillisecs = intent
					.getLongExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
							MAX_PLAYLIST_AGE_MILLISECS);
			if ((filename != null) && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The cancel flags are checked after loading returns, so a cancel that arrives
				// during the read still overrides a playlist that loaded successfully.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent
								.putExtra(
										PLAYLIST_MANAGER_EXTRA_PREFIX
												+ ".FILENAME",
										filename);
						broadcastIntent
								.putExtra(
										PLAYLIST_MANAGER_EXTRA_PREFIX
												+ ".PLAYLIST_ID",
										playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result means loadPlaylist already set STALE, NOT_FOUND or
					// ERROR_LOADING, and that status is passed on in the STATUS extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".STATUS",
							status.name());
					broadcastIntent.putExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILENAME",
							filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static currentPlaylist, so a LOAD or earlier EXPAND must have
			// finished first; otherwise ERROR_EXPANDING is broadcast without ids.
			Playlist playlist = currentPlaylist;
			String givenPlaylistId = null, expandedPlaylistId = null;
			if (playlist != null) {
				givenPlaylistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			int filesResId = intent
					.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".FILES_RES_ID",
							0);
			int titlesResId = intent
					.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".TITLES_RES_ID",
							0);
			int descriptionsResId = intent
					.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID",
							0);
			int trackTypesResId = intent
					.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",
							0);
			String filename = intent
					.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX
							+ ".FILENAME");
			// A null filename passes the empty-string test, so shouldSave can be true.
			// savePlaylist then rejects the null filename and reports ERROR_SAVING after the
			// EXPANDED broadcast.
			boolean shouldSave = (!"".equals(filename)) && intent
					.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_PREFIX
							+ ".SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// The expander copies author, source, description and image from the
						// source playlist; only the tracks come from the resource arrays.
						expander.author = playlist.author;
						expander.source = playlist.source;
						expander.description = playlist.description;
						expander.image = playlist.image;
						expandedPlaylist = expander.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				// Already reported above.
			} else if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, givenPlaylistId);
			} else if (expandedPlaylist != null) {
				// On success AudioService is told first. currentPlaylist is then replaced by the
				// expanded playlist, so a following SAVE writes the expanded version.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedPlaylistId = expandedPlaylist.id;
					broadcastIntent.putExtra(
							PLAYLIST_MANAGER_EXTRA_PREFIX
									+ ".PLAYLIST_ID",
							expandedPlaylistId);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if (shouldSave) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, givenPlaylistId);
				return;
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds when this intent is reached in the queue.
			Playlist playlist = currentPlaylist;
			String filename = intent
					.getStringExtra(PLAYLIST_MANAGER_EXTRA_PREFIX
							+ ".FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker thread, so CANCEL takes effect here without waiting in the queue. The volatile
		// fields make these flags visible to the worker.
		if ((intent != null)
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Extra keys use this prefix, which differs from getActionPrefix; that prefix names the
	 * actions, the broadcasts and the preferences file.
	 */
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra";
	// One day.
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Being static, this playlist is shared by all instances of the service within the process and
	 * outlives each one.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
}
