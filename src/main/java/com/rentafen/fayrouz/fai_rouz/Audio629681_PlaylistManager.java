/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each stage through a status kept in private SharedPreferences and through local
 * broadcasts. onHandleIntent chooses among LOAD, EXPAND and SAVE. LOAD reads a file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. A successful,
 * uncancelled load or expansion lands in a static field that other components reach through
 * getCurrentPlaylist and setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, while the static status queries read the persisted status so other components can follow
 * progress.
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

public class Audio629681_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and caller; EXPAND rebuilds from it and SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager.";
	private static final String STATUS_KEY = "STATUS";

	private static final String KEY_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.";

	/**
	 * 86,400,000 ms, which still fits in an int before widening; the max age a LOAD intent gets
	 * when it lacks the extra.
	 */
	private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; broadcastError reads status for its extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcastManager;

	public Audio629681_PlaylistManager() {
		super("Audio629681_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so intents built here accept a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Audio629681_PlaylistManager.class);

		intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(KEY_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and status records which. If the
	 * loader ends up cancelled, status is left unchanged; if it failed, status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before the load so the age compares the file's timestamp with the moment
				// loading began.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// A cancelled loader matches neither branch, so status stays LOADING as
				// onHandleIntent set it.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;

					// Example: max age 86,400,000 with a timestamp two hours old gives age
					// 7,200,000, which is accepted; a timestamp in the future gives a negative age
					// and counts as STALE.
					if ((maxAgeMillisecs <= 0) || (0 <= age && age <= maxAgeMillisecs)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file that persistStatus writes; with no stored key the result is
	 * UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager", MODE_PRIVATE);

		if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
			String currentStatus = preferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(currentStatus);
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on IOException, status
	 * becomes ERROR_SAVING and an error broadcast follows. On success the order is SAVING, SAVED,
	 * then the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saving = false;

		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			saving = true;
			playlistStore = new Playlist.PlaylistLoader(playlist);

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				saving = false;
			}
		}

		if (!saving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcasts read it, then the value is persisted for
		// readStatus.
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		android.content.SharedPreferences preferences = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629681.PlaylistManager", android.content.Context.MODE_PRIVATE);

		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra holds the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(KEY_PREFIX + "extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra(KEY_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up in onCreate, which runs before any intent reaches onHandleIntent, because every
		// broadcast uses it.
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If playlistStore is saving then don't cancel it.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			// The loader is cancelled by setting its state directly; the expander goes through
			// cancel().
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(KEY_PREFIX
						+ "extra.FILENAME");
				// Falls back to one day when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(KEY_PREFIX
						+ "extra.MAX_AGE_MILLISECS", MILLISECONDS_PER_DAY);

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any of three cancel signals sends the flow to CANCELLED_LOADING, replacing
					// whatever status loadPlaylist left.
					if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field changes only on a successful, uncancelled load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);
								broadcastIntent.putExtra(KEY_PREFIX + "extra.PLAYLIST_ID", playlist.id);

								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why: STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING if the loader was cancelled.
							broadcastIntent.putExtra(KEY_PREFIX + "extra.STATUS", status.name());
							broadcastIntent.putExtra(KEY_PREFIX + "extra.FILENAME", filename);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached when the filename is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, used for the rest of this branch.
				Playlist currentPlaylist =  Audio629681_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// A missing resource id stays 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(KEY_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(KEY_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(KEY_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save, which savePlaylist then reports as ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename)
							&& intent.getBooleanExtra(KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander takes its id, name and metadata from the current
							// playlist and its tracks from the four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null) {
								String[] tracks = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = currentPlaylist.description;
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlist = playlistExpander.addTracks(tracks, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after build, so a cancel during expansion discards
					// the result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field takes it
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio629681_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(KEY_PREFIX + "extra.PLAYLIST_ID", playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (savePlaylist){
							// Saving follows the expanded broadcast and replaces EXPANDED with
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(KEY_PREFIX + "extra.FILENAME");
				// Uses the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// No implementation required.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread so it can reach a loader or expander already
		// running on the worker thread, rather than wait in the queue.
		if ((intent != null)
				&& ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels again anything still pending or running.
			stopSelf();
		}

		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
