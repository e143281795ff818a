/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through LocalBroadcastManager broadcasts. Progress
 * is kept both in the volatile status field and in a private SharedPreferences entry, so other
 * components can query it through the static is... helpers without a service instance. The loaded
 * or expanded playlist lives in a static field, and expand and ACTION_SAVE act on whatever is
 * stored there, so a successful load or setCurrentPlaylist must come first. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the running loader or expander before
 * stopping the service.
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

public class Audio629691_PlaylistManager extends IntentService {
	/**
	 * Shared by every action and broadcast name; getActionPrefix exposes it so receivers can match
	 * on it.
	 */
	private static final String PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager.";
	private static final String PM_STATE = "STATUS";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD",
						ACTION_CANCEL = PREFIX + "action.CANCEL",
						ACTION_EXPAND = PREFIX + "action.EXPAND",
						ACTION_SAVE = PREFIX + "action.SAVE",
						BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
						BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
						BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
						BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
						BROADCAST_ERROR = PREFIX + "broadcast.ERROR",
						EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
						EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID",
						EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
						EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
						EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS",
						EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread and replaces these objects.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance, which ends once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio629691_PlaylistManager() {
		super("Audio629691_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that is not a constant name
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager", Context.MODE_PRIVATE);

		if (p != null) {
			if (p.contains(PM_STATE))
				state = PlaylistStatus.valueOf(p.getString(PM_STATE, PlaylistStatus.UNKNOWN.name()));
		}

		return state;
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus state) {
		SharedPreferences p = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629691.PlaylistManager", Context.MODE_PRIVATE);

		if (p != null) {
			SharedPreferences.Editor e = p.edit();

			if (e != null) {
				e.putString(key, state.name());
				e.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629691_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static public String getActionPrefix() {
		return PREFIX;
	}

	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatus(PM_STATE, stat);
	}

	/**
	 * The current status goes with the error so receivers can tell which step failed.
	 */
	private void sendError(String filename, String pid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (pid != null) intent.putExtra(EXTRA_PLAYLIST_ID, pid);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a stale, cancelled, failed or missing file, with status set to say which,
	 * except a cancelled load that did not fail leaves status at LOADING. Example: maxAge
	 * 86,400,000 and a file timestamp 90,000,000 ms before start gives age above maxAge, so STALE
	 * and null; a timestamp later than start gives negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		long start = System.currentTimeMillis();
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = start - playlistLoader.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the broadcast goes out, and only on a
						// fresh load.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				// Cancellation wins over the result, so a playlist loaded just before a cancel is
				// dropped and currentPlaylist is left unchanged.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so failed loads
							// keep the previous playlist for expand and save.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left, letting receivers tell a
						// stale file from a missing or broken one.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String pid = null;

				if (playlist != null) {
					pid = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				// A missing extra leaves 0, which is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty name; a null name passes this test,
				// but savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// The service-wide flag is only checked once before building; later cancels are
				// seen through the expander's own flag below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					pid = playlist.id;
					Resources res = getResources();

					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copying these fields makes the expanded playlist keep the original's
							// source, title, description and category.
							playlistExpander.source = playlist.source;
							playlistExpander.title = playlist.title;
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, pid);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist makes later saves and expands work on the
						// expanded version.
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					// The save runs after the expanded broadcast, and its own outcome is broadcast
					// separately.
					if (save) {
						savePlaylist(newPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses the playlist from the last successful load or expand; if none exists,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Wraps the playlist in a loader to write it to the named file; a null playlist, a null or
	 * empty name, or an IOException each end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing it in the field lets a cancel request reach this loader too, while onDestroy
			// leaves it alone during SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		} else {
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they answer even when no service instance
	 * exists, and a value stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving so a write in progress is not cut short; the
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here because onHandleIntent would only see it after the queued
			// work finishes; the intent is still passed to super, but onHandleIntent has no branch
			// for it and ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
