package com.rentafen.fayrouz.fai_rouz;

import static com.rentafen.fayrouz.fai_rouz.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistExpander;
import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistLoader;
import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio629695_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread by setStatus but also read on the main thread in onDestroy,
	 * hence volatile. It always mirrors the value last written to the preferences, and the
	 * broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. It is never reset,
	 * so once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance. The LOAD action sets it, and EXPAND and SAVE then
	 * read it, so a playlist must be loaded before it can be expanded or saved.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Gets a {@link String} with the prefix to be used for {@link Intent} actions.
	 *
	 * @return The prefix to be used for {@link Intent} actions.
	 */
	public static String getPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager.";
	}

	/** Name of the shared preferences file where the status is stored. */
	private static final String PREFS_PLAYLIST_MANAGER = "com.rentafen.fayrouz.fai_rouz.Audio629695.PlaylistManager";
	/** Key of the status in the shared preferences. */
	private static final String PREFS_STATUS = "STATUS";
	/** Constant with the name for the {@link Intent} action for loading the playlist. */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/** Constant with the name for the {@link Intent} action for expanding the playlist. */
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/** Constant with the name for the {@link Intent} action for saving the (expanded) playlist. */
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/** Constant with the name for the {@link Intent} action for requesting a playlist loading operation to be cancelled. */
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	/** Constant with the name for the {@link Intent} action for broadcasting an event consisting on a playlist having been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Constant with the name for the {@link Intent} action for broadcasting an event consisting on a playlist not being able be loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Constant with the name for the {@link Intent} action for broadcasting an event consisting on a playlist having been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Constant with the name for the {@link Intent} action for broadcasting an event consisting on a playlist having been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Constant with the name for the {@link Intent} action for broadcasting an error event. */
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	/** Constant with the name for the {@link Intent} extra for the filename of the playlist. */
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	/** Constant with the name for the {@link Intent} extra for the identifier of the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	/** Constant with the name for the {@link Intent} extra for the status of the playlist. */
	private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	/** Constant with the name for the {@link Intent} extra for the string array resource ID of the track files. */
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	/** Constant with the name for the {@link Intent} extra for the string array resource ID of the track titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	/** Constant with the name for the {@link Intent} extra for the string array resource ID of the track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Constant with the name for the {@link Intent} extra for the string array resource ID of the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Constant with the name for the {@link Intent} extra for the maximum age of a saved playlist, in milliseconds. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Constant with the name for the {@link Intent} extra for whether to save the playlist after expanding it. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager localBroadcastManager;

	public Audio629695_PlaylistManager() {
		super("Audio629695_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so the saved playlist is read whatever its
	 * timestamp. An intent without this extra gets 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629695_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable; the status records which. Example: with a max age of 86400000 and a timestamp 25
	 * hours old, age is 90000000, which is above the max, so the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale, but only when
					// maxAgeMillis is positive.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch because
				// FileNotFoundException is a subclass of IOException.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so other components can see it without holding this service.
	 * Returns UNKNOWN when nothing has been stored yet. The stored text must match a
	 * PlaylistStatus constant name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, UNKNOWN.name()));
			}
		}

		return status;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == SAVING || status == EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		loader = new PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns. It
	 * blocks the calling thread, and every caller here runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status goes into the broadcast, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this being set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still reading or writing is cancelled, except while the status is
		// SAVING, in which case the write is left to run.
		if (status != SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used only when the extra is absent; createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load because a CANCEL arrives through onStartCommand while the
				// load runs. Once cancelled, the result is CANCELLED_LOADING even if a playlist
				// was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getLoadedPlaylist see this
						// playlist.
						loadedPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(i);
					}
					return;
				}
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is STALE, NOT_FOUND or ERROR_LOADING, also when the loader failed
				// without throwing.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(
								playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.source = playlist.source;
							expander.author = playlist.author;
							expander.image = playlist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before any save, so both use the
						// expanded playlist.
						loadedPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}
					// Runs after the EXPANDED broadcast; the status then moves on to SAVING, and
					// after that to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread, while onHandleIntent may still be busy with earlier intents.
	 * Doing the cancel here lets it reach a load or expansion in progress. The CANCEL intent is
	 * still queued afterwards and is ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
