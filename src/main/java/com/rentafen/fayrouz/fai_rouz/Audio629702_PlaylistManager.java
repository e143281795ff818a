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
 * Manages persistence of the playlist - load, expand, and save.
 */
public class Audio629702_PlaylistManager extends IntentService {
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. It applies only when a load intent
	 * has no max-age extra; createLoadIntent always sets one.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;  // 24 hours
	public static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue is empty. Load, expand and save all share it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Action names carry the Audio629702 segment and match getActionPrefix; the extra names do
	 * not.
	 */
	private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.SAVE";
	/**
	 * Expands the currently loaded playlist using string array resources.
	 */
	protected static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.action.EXPAND";
	/** Broadcast message after a playlist has been successfully loaded */
	public static final String ACTION_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast message if a playlist has successfully expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast message if a playlist was started to load, and the load was not successful */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast message if a playlist has successfully saved */
	public static final String ACTION_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast message if loading, expanding or saving failed or was cancelled */
	public static final String ACTION_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.broadcast.ERROR";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this instance, so later loads and expands it
	 * handles report cancellation. Saves don't check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
		
	public Audio629702_PlaylistManager() {
		super("Audio629702_PlaylistManager");
	}
	
	/**
	 * Create an Intent for loading a playlist from storage, with no limit on its age.
	 * 
	 * @param context	the Context.
	 * @param playlistFilename	the filename of the file in storage.
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629702_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 means any age in loadPlaylist, overriding DEFAULT_MAX_AGE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from storage.
	 * @param playlistFilename	the filename of the file in storage.
	 * @param maxAgeMillis	the maximum age of the stored playlist, or 0 for any age.
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			// Kept in a field so onStartCommand and onDestroy can mark the load cancelled while it
			// runs.
			this.store = new Playlist.PlaylistLoader();
			if (this.store != null) {
				// Taken before reading, so time spent loading doesn't count toward the age.
				long now = System.currentTimeMillis();
				this.store.load(this, playlistFilename);
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age is 90,000,000 and the playlist is rejected as STALE.
					long age = now - this.store.timestamp;
					// with a positive limit, a playlist that is too old or dated in the future is rejected
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.store.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent sets
					// loadedPlaylist or broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!this.store.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Must stay before the IOException catch, because FileNotFoundException is a subclass
			// of it.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
	/**
	 * Read status of any current playlist activity.
	 * @param contextWrapper
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		SharedPreferences preferences = null;
		String status;

		// This file name and the "STATUS" key must match writeStatus and updateStatus.
		preferences = contextWrapper.getSharedPreferences(
				"com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(key)) {
			status = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			return PlaylistStatus.valueOf(status);
		}
		return defaultStatus;
	}
	
	/**
	 * Matches the action names only; the EXTRA_ names use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager.";
	}

	/**
	 * This is not meant to be used outside of this package.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	
	/**
	 * Write status of any current playlist activity.
	 * @param key	the preference key.
	 * @param status	the status to store.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = null;
		SharedPreferences.Editor editor = null;

		preferences = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629702.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is persisted before updateStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The field feeds broadcast extras; the persisted copy serves the static is* checks from other
	 * components.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	
	/**
	 * Uses this.status, so updateStatus must run first. Filename and playlist id extras are absent
	 * when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the currently loaded playlist.
	 * @return the playlist, or null if none is loaded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING.
	 * Only success returns early. An IOException falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Test if the status of the PlaylistManager is saving or expanding.
	 * 
	 * @param contextWrapper
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Test if the status of the PlaylistManager is loading or expanding.
	 * 
	 * @param contextWrapper
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Test if the status of the PlaylistManager is expanding.
	 * 
	 * @param contextWrapper
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any onHandleIntent call, which needs it for every broadcast. Broadcasts stay
		// inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running loader is not cancelled while saving
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isPending() || this.store.isRunning())) {
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && 
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * Handle the load, expand and save actions.
	 */
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit. A value of 0 means any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				// Persisted before the filename check. isLoadingOrExpanding reports true until the
				// outcome status is written.
				updateStatus(PlaylistStatus.LOADING);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading. A cancel that arrives mid-load gives
					// CANCELLED_LOADING even if a playlist was parsed, and loadedPlaylist is then
					// left unchanged.
					if (cancelled || (this.store != null && this.store.isCancelled()) || 
							(this.expander != null && this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getLoadedPlaylist see
							// the new playlist.
							loadedPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentLoaded);
						}
					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING from
						// loadPlaylist, also if the loader reported an error.
						intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoaded);	
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				// A local copy, so reassigning the static field during expansion doesn't affect
				// this run.
				Playlist loadedPlaylist = Audio629702_PlaylistManager.loadedPlaylist;
				String playlistId = null;
				updateStatus(PlaylistStatus.EXPANDING);
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// 0 is the default when the extra is missing, and getStringArray(0) throws
					// Resources.NotFoundException. All four resource ids are required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(typesResId);
									// start from the tracks of the loaded playlist
									expander.source = loadedPlaylist.source;
									expander.title = loadedPlaylist.title;
									expander.description = loadedPlaylist.description;
									expander.category = loadedPlaylist.category;
									playlist = expander.addTracks(files, titles, descriptions, types).build();
								} // expander != null
							} // resources != null
						} // loadedPlaylist != null
					}
					// Checked before the result, so a cancelled expansion never broadcasts
					// EXPANDED even if expand returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so both use the
							// expanded playlist.
							Audio629702_PlaylistManager.loadedPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and reports its own outcome with
							// its own broadcast.
							savePlaylist(playlist, filename);
						}	
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {  // loadedPlaylist == null
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist. With none loaded, this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing - handled by onStartCommand
			}
		}	
	}

	
	/**
	 * Handles a cancel request as soon as it arrives, before queued work reaches
	 * onHandleIntent, so that no further broadcasts of results are sent.
	 * 
	 * @param intent
	 * @return the result of IntentService.onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as the intent arrives, so a load or expand already
				// running on the worker thread can see it.
				cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Leads to onDestroy, which cancels the loader and expander again if they are
				// still active.
				stopSelf();
			}
		}
		// The cancel intent still gets queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
