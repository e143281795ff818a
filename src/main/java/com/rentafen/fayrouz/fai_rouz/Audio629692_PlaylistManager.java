/*
 * Runs playlist loading, expanding and saving as queued background jobs, and reports each outcome
 * through local broadcasts. Load reads a stored playlist, rejects it when it is too old, and keeps
 * it in a static field. Expand rebuilds that static playlist with tracks taken from string-array
 * resources. Save writes that static playlist to a file. Every status change is kept in a volatile
 * field and also committed to private SharedPreferences, so other components can poll it through
 * the static readers. A cancel intent is handled on the main thread in onStartCommand, while the
 * worker thread is still running a job, by setting flags that the job checks when it finishes.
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

public class Audio629692_PlaylistManager extends IntentService {

	/**
	 * Shared by the action names and broadcast names below, so receivers must build their filters
	 * from these public constants rather than retyping the strings.
	 */
	public static String getActionPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629692.PlaylistManager.";
	}
	public static final String KEY_STATUS = "STATUS";
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String
			BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The fields below are volatile because they are written on the IntentService worker thread
	 * and read on the main thread in onStartCommand and onDestroy, or the other way round.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static so that a playlist produced by one LOAD intent stays available to later EXPAND and
	 * SAVE intents, even after the service instance is destroyed and recreated.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	public Audio629692_PlaylistManager() {
		super("Audio629692_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would fall back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio629692_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * The loader is stored in a field so that onStartCommand and onDestroy can mark it cancelled
	 * mid-load. Null means cancelled, failed, stale, not found or an IO error, and the status says
	 * which; a cancel leaves the status unchanged for the caller to set. Example: with maxAge
	 * 86400000 and a timestamp 172800000 ms old, the age exceeds the limit and the result is
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					long millisecsSinceLoaded = now - playlistStore.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if ((maxAgeMillisecs > 0) &&
							((millisecsSinceLoaded < 0) || (millisecsSinceLoaded > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// This local variable hides the static field of the same name, so the static
					// playlist is only set later by onHandleIntent.
					Playlist loadedPlaylist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Static so that activities can check progress without binding to the service. An absent key
	 * gives UNKNOWN, and a stored name matching no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629692.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist() {
		return Audio629692_PlaylistManager.loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio629692_PlaylistManager.loadedPlaylist = loadedPlaylist;
		
	}
	/**
	 * Read from persisted preferences, so this reflects the last committed status, which may
	 * belong to a service instance that no longer runs.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The broadcast manager must be ready here, because every handler path ends in a broadcast and
	 * onCreate always runs before onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, but let a running save complete
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs these one at a time on its worker thread, so a LOAD, EXPAND and SAVE
		// sent in that order see each other's static playlist.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result is used, so a playlist that finished
				// loading just as a cancel arrived is dropped. An expander left cancelled by an
				// earlier EXPAND also counts.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for STALE, NOT_FOUND and ERROR_LOADING; receivers tell these apart
					// by the status name in the extra.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND depends on an earlier successful LOAD, or on setLoadedPlaylist, having
				// filled the static field.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Missing extras default to resource id 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still passes this test, so the flag is read, and savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in a field so that a cancel arriving during addTracks can reach
						// it through onStartCommand or onDestroy.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.image = playlist.image;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation wins over a built result, as in LOAD.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE without a
						// new LOAD writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Runs only after EXPANDED has been broadcast, so receivers get the expanded
				// broadcast before the saved or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; when no LOAD or EXPAND has filled it,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * savingError starts true and is cleared only after save returns without an exception. A null
	 * playlist, a null or empty filename, or an IOException therefore all end in ERROR_SAVING and
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savingError = true;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the field with a saving loader, together with the SAVING status, is
				// what makes onDestroy leave this write alone.
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore != null) {
					try {
						playlistStore.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						savingError = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (savingError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a cancel
	 * reaches a job that is blocking the worker. The intent is still passed to super and queued,
	 * and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is set in memory first, so broadcastError reads the new value. commit writes
	 * synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(KEY_STATUS , status);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629692.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either extra
	 * to be absent. LOAD errors pass the filename, and expand errors pass the id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
