/*
 * Runs playlist work on a background worker thread: loading a stored playlist file, saving the
 * shared in-memory playlist, and expanding it with tracks read from string-array resources. Each
 * job sets a status that is kept both in a field and in private shared preferences, so the static
 * helpers can read it from any context. Results go out as local broadcasts, and a loaded or
 * expanded playlist is also handed to AudioService and stored in the static loadedPlaylist. That
 * field connects the steps: a load fills it, and save and expand then read it. A cancel request
 * sets flags from onStartCommand that the running job checks after it finishes its own work.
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

public class Audio629684_PlaylistManager extends IntentService {
	
	public Audio629684_PlaylistManager() {
		super("Audio629684_PlaylistManager");
	}
	
	/**
	 * Name of the preferences file whose "STATUS" key holds the last status written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.SAVE";
	
	private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * When true, an expand job also saves the expanded playlist under EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the current load or save job, so that onStartCommand and onDestroy can
	 * mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it once
	 * their work is done.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by the load, save and
	 * expand jobs and by the static accessors.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The field and the preference are written together, so readStatus sees the same value this
	 * instance holds.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", status);
	}

	/**
	 * Returns null unless the file loaded, was not cancelled or failed, and is fresh enough. If
	 * the loader was cancelled, the status is left unchanged; if it failed without throwing, the
	 * status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load runs, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = currentTime - playlistStore.timestamp;
					// A negative age (e.g. after the device's clock was changed)
					// counts as stale
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						// Only in this branch is the playlist returned; every other outcome
						// returns null and leaves the reason in status.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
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
	
	/**
	 * Empty or null input fails before a loader is created. On success the status ends as SAVED
	 * and a saved broadcast is sent; on IOException it ends as ERROR_SAVING and an error broadcast
	 * is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}
	
	public static String getActionPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629684_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit in loadPlaylist, so a load started through this intent
		// never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so another component that calls readStatus right
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. If the stored string is not a
	 * PlaylistStatus name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	private void sendPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The error broadcast carries the current status name, so receivers can tell apart cases such
	 * as CANCELLED_LOADING and ERROR_SAVING; a null filename or id is left out of the intent.
	 */
	private void sendError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio629684_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled; IntentService calls onCreate before it handles the first intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write can finish; a load or expand that
		// is still pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 86400000 ms, which is 24 × 60 × 60 ×
				// 1000, one day; for example, a file stamped 90,000,000 ms before the current time
				// is then STALE.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// The cancel checks run before the result is used, so a playlist loaded just
				// before a cancel request is still reported as CANCELLED_LOADING and is not
				// published.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver that calls
						// getLoadedPlaylist gets this playlist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
					// or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand stored; if nothing has been loaded yet,
				// savePlaylist receives null and reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// The original id is kept for the error broadcasts sent after expansion.
				String current = playlist.id;
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no filename extra, filename is null and !"".equals(null) is true, so the
				// save flag alone decides; savePlaylist then rejects the null filename with
				// ERROR_SAVING.
				boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					// Reported once here; the checks below are skipped.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							
							// Missing resource extras default to 0; the four arrays are passed in
							// the same order to addTracks.
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] metadataArrays = resources.getStringArray(trackTypesResID);
							
							// A local copy of the volatile field, so the setup below uses one
							// expander even if the field is reassigned.
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.author = playlist.author;
							expander.image = playlist.image;
							expander.description = playlist.description;
							expander.source = playlist.source;
							
							// The metadata from the source playlist is copied before build, so the
							// expanded playlist keeps its author, image, description and source.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, metadataArrays).build();
							
						}	
					}
				}
				
				// Checked after build, so a cancel that arrives while tracks are being added
				// throws away the result and reports the original id.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, current);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the broadcast and before
					// the optional save.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Playlist loadedPlaylist = expandedPlaylist;
						// Replaces the shared playlist, so a later save or expand works on the
						// expanded version.
						Audio629684_PlaylistManager.loadedPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// When this save runs, the final status becomes SAVED or ERROR_SAVING instead
					// of EXPANDED.
					if (saveFile) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, current);
					return;
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service after the cancel flags are set; onDestroy then runs its own
				// cancel checks.
				stopSelf();
			}
		}
		// Every intent, cancel included, is passed on so that IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
