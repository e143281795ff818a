/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: queued intents are
 * handled one at a time on a worker thread, while cancel requests are caught earlier in
 * onStartCommand. Each step records its progress through setStatus, which keeps it in a volatile
 * field and in private shared preferences, so static helpers such as isLoading can read it from
 * any context. Loaded and expanded playlists go into the static currentPlaylist, which later
 * expand and save requests read as their input, so a load or setCurrentPlaylist call must come
 * before them. Results go out as local broadcasts that carry the filename, playlist id or status
 * name.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistExpander;
import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629707_PlaylistManager extends IntentService {
	/**
	 * Returned by getPrefix; the action and broadcast names below begin with this same string,
	 * while the extras use a shorter one.
	 */
	private static final String PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.";
	private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the allowed playlist age only when a
	 * load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629707.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no limit, so a saved
	 * copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio629707_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile like the fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio629707_PlaylistManager() {
		super("Audio629707_PlaylistManager");
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not marked CANCELLED, so a write in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE); 
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive through onStartCommand while
				// loadPlaylist runs; any of the three signs reports CANCELLED_LOADING instead of
				// the result.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means missing, stale or failed, and the status already set by
				// loadPlaylist tells which and travels in this broadcast.
				if (playlist == null) {
					Intent broadcast = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
				} else {
					broadcastPlaylistLoaded(filename, playlist);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
			// without one it reports ERROR_EXPANDING.
			Playlist compactPlaylist = currentPlaylist;
			if (compactPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = compactPlaylist.id;

			// Missing resource ids default to 0, and each id has to name a string array for the
			// lookups below to succeed.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String resFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, in which case savePlaylist later
			// reports ERROR_SAVING.
			boolean saveExpandedPlaylist = !"".equals(resFilename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);

			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(compactPlaylist.id,
							compactPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descs = resources.getStringArray(descsResId);
						String[] types = resources.getStringArray(typesResId);
						// The compact playlist's metadata is copied onto the expander before
						// build, next to the tracks from the four arrays.
						expander.category = compactPlaylist.category;
						expander.title = compactPlaylist.title;
						expander.description = compactPlaylist.description;
						expander.author = compactPlaylist.author;
						playlist = expander.addTracks(
								files, titles, descs, types).build();
					}
				}
			}
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				// Already reported above.
			} else if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);

			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. broadcast() then replaces
				// currentPlaylist with the expanded one before any save.
				AudioService.onPlaylistExpanded(playlist);
				broadcast(playlist);
				
				// The save runs in this same worker call, so the status goes from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(playlist, resFilename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename makes
			// savePlaylist report ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the loader or expander while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only if fresh: with maxAge 86400000 and a timestamp one hour old, the
	 * age is 3600000, so the status becomes FRESH; a future timestamp gives a negative age and
	 * STALE; maxAge 0 or below accepts any age. Null comes back when the load is cancelled,
	 * failed, stale, missing or unreadable, with the status set to say which, or left at LOADING
	 * on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before loading, so the age is measured up to the start of the read.
			long timeNow = System.currentTimeMillis();
			long playlistAge = 0;
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			playlistAge = timeNow - loader.timestamp;
			if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before the broadcast that stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);

			} else {
				setStatus(PlaylistStatus.STALE);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Each status change is persisted at once, so readStatus and the is* helpers see it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus myStatus) {
		status = myStatus;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs.
				e.commit();
			}
		}
	}

	/**
	 * Only success returns early; a null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Because status is SAVING while this loader runs, onDestroy leaves this write alone.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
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
	 * The status extra is read at send time, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also sets currentPlaylist, making the loaded playlist the input of later expand and save
	 * requests.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Replaces currentPlaylist with the expanded playlist, so a save that follows writes the
	 * expanded form.
	 */
	private void broadcast(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING ||
				readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING too, since an expand request can end in a save within the same call.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING 
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
}
