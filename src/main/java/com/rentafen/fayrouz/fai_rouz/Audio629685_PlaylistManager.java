/*
 * Runs playlist jobs in a background IntentService: loading a stored playlist, expanding the
 * current one from resource string arrays, and saving it. Each phase is recorded by setStatus both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * getStatus and the is* helpers. Results go out as local broadcasts. Queued intents reach
 * onHandleIntent one at a time on the worker thread. Cancel intents are caught in onStartCommand
 * so they can reach a loader or expander that is already running. The static currentPlaylist
 * carries the playlist from a load to a later expand or save.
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

public class Audio629685_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Every action and broadcast name begins with this value plus a dot, which getActionPrefix
	 * exposes. The extra names do not share this prefix.
	 */
	private static final String PREFERENCES = "com.rentafen.fayrouz.fai_rouz.Audio629685.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Static so it outlives a single service instance. IntentService stops itself once its queue
	 * is empty, so an instance field would be lost between separate start requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Flag to indicate that the user cancelled playlist processing
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist expander that's running
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Playlist loader that's running
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Playlist status updated by the service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio629685_PlaylistManager() {
		super("Audio629685_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored copy of any age. Without the extra,
	 * onHandleIntent would default to one day (86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629685_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any component without a running
	 * service. It gives UNKNOWN when nothing is stored, and valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			String name = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Exposes the name of the preferences where the status variable is saved.
	 *
	 * @return The preferences' name followed by a dot.
	 */
	public static String getActionPrefix() {
		// For example, the prefix plus "broadcast.ERROR" equals BROADCAST_ERROR, so receivers can
		// build their filter actions from it.
		return PREFERENCES + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status extra carries the reason. A null filename or playlistId leaves that extra absent,
	 * so receivers must check before reading it.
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
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null unless a stored copy opened and was fresh. The reason is left in status as
	 * STALE, NOT_FOUND or ERROR_LOADING. If the loader failed inside open, status is ERROR_LOADING;
	 * if it was cancelled, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The field is assigned before load starts so onStartCommand or onDestroy can mark it
		// cancelled while it runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from when the request started, not
				// from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check whether the cached copy is still fresh
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a copy saved two hours earlier, age is 7,200,000,
					// so the copy is FRESH. A timestamp in the future gives a negative age, which
					// counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// we have stored data, but it's stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// no stored playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by writing its state directly; it is expected to notice the
			// state itself.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel ongoing playlist expanding if needed
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (path != null && !"".equals(path)) {
					Playlist loadedPlaylist = loadPlaylist(path, maxAge);
					// Checked before the null result, because a cancelled load also returns null.
					// An expander left cancelled by an earlier expand in the same instance also
					// makes this load count as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else if (loadedPlaylist == null) {
						// return a special status so that other components can act accordingly
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this extra.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, path);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// notify other components
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// remember the loaded playlist
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, path);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// Reached when the path extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the shared playlist, so a load or setCurrentPlaylist must
				// come first. Otherwise the status becomes ERROR_EXPANDING and an error is
				// broadcast with no extras.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					final String playlistId = initialPlaylist.id;
					// All four ids default to 0 when absent, which names no resource. Callers must
					// therefore supply every array id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// still runs; it then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Set by an earlier cancel intent to this instance; the expand stops before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so a cancel arriving mid-build
							// can reach it.
							expander = new PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(tracksResId);
								// The playlist-level fields are copied so the built playlist keeps
								// the source, title, author and image of the one it replaces.
								expander.source = initialPlaylist.source; // set default baseUri
								expander.title = initialPlaylist.title; // set default album
								expander.author = initialPlaylist.author; // set default artist
								expander.image = initialPlaylist.image; // set default playlist album art
								// The four arrays are handed over together as per-track values;
								// addTracks returns the expander so build can be chained.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the result, so a build that was cut short is
					// reported as cancelled rather than as an error or a success.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the audio service and other components
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// remember the expanded playlist
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// save the playlist if requested
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast. The status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at that moment; a null playlist or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// take effect while the worker is busy with a load or expand.
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so every later load or expand handled by this instance is reported
				// as cancelled.
				cancelled = true;
				// check to see if there are any long-term tasks that we should cancel
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy repeats the loader and expander
				// cancellation.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader. onDestroy checks isRunning on it.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status (used in broadcast extras and onDestroy) and the persisted one in
	 * step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREFERENCE_STATUS, value);
	}
}
