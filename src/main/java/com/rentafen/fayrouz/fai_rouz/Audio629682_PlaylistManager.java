/*
 * Runs playlist work on the IntentService worker queue: loading a saved playlist file, expanding
 * the current playlist into full tracks from string-array resources, and saving it to a file.
 * Callers send action intents, and onHandleIntent handles them one at a time. A cancel intent is
 * caught earlier in onStartCommand, which sets flags the worker checks after each step. Every
 * status change goes through setStatus, which keeps it in a field and in shared preferences, so
 * the static helpers can read it without a running service. Results go out as local broadcasts,
 * and the loaded or expanded playlist is kept in a static field.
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
 * Intents are handled one after another on the worker thread. onStartCommand and onDestroy run on
 * the main thread and reach the worker's loader and expander through the volatile fields below.
 */
public class Audio629682_PlaylistManager extends IntentService {

	//
	// Constants.
	//

	private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.action.CANCEL";
	/**
	 * Results go through LocalBroadcastManager, so only receivers in this app process see them.
	 * Every action constant starts with the string returned by getActionPrefix.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.broadcast.ERROR";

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
	 * Preferences file holding only the last status name, under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 ms, one day. It is used only when a load intent lacks the max-age extra,
	 * and createLoadIntent always sets that extra.
	 */
	private static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = 86400000L;

	//
	// Instance variables.
	//

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader is replaced on each load and each save, and the expander on each expand.
	 * Cancelling from the main thread therefore hits whichever object the worker is using at that
	 * moment.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared here, so every later intent handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	//
	// Static variables.
	//

	private static Playlist currentPlaylist;

	//
	// Constructor.
	//

	public Audio629682_PlaylistManager() {
		super("Audio629682_PlaylistManager");
	}

	//
	// Static methods.
	//

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio629682_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629682.PlaylistManager.";
	}

	/**
	 * The field is static, so it outlives service instances. It is set by a successful load or
	 * expansion and by setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works when no service is
	 * running. It returns UNKNOWN when nothing is stored. The stored string must name a
	 * PlaylistStatus constant, because valueOf accepts nothing else.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and isSavingOrExpanding counts it too, because an expansion
		// may be followed by a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//
	// IntentService method overrides.
	//

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and both broadcast helpers send through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader belongs to savePlaylist, so shutting down does not mark a
		// save's loader as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null)
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist from a file.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_LOAD_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					// Try to load the playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancel the load if there was a cancel signal.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						// Any of the three cancel signals wins over a result. A playlist loaded
						// just before the cancel is dropped, and currentPlaylist keeps its old
						// value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist. Receivers get its
						// id and can fetch the object through getCurrentPlaylist.
						currentPlaylist = playlist;
						intent1.putExtra(EXTRA_FILENAME, filename);
						intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent1);
					} else {
						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader was cancelled.
						Intent intent1 = new Intent();
						intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Build the full playlist from the resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Read once into a local, so a setCurrentPlaylist call from another thread during
				// expansion does not change which playlist is expanded.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					playlistId = initialPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so a requested save reaches savePlaylist
					// and ends as ERROR_SAVING. An empty filename skips the save entirely.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Only the flag from onStartCommand is checked before the work starts. A
					// cancel that arrives during addTracks is seen afterwards through
					// expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					} else if (initialPlaylist != null) {
						// Load the playlist from the resources.
						Resources resources = getResources();
						if (resources != null) {
							// Save the expander.
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								// Copied from the initial playlist so the expanded one keeps its
								// id, name, source, title, category and description.
								expander.source = initialPlaylist.source;
								expander.title = initialPlaylist.title;
								expander.category = initialPlaylist.category;
								expander.description = initialPlaylist.description;
								playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// Cancel the expansion if there was a cancel signal.
					if ((expander != null) && expander.isCancelled()) {
						// A cancelled expansion discards any built playlist and skips the save.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// EXPANDED is set before AudioService and the receivers hear of the
							// playlist, so anyone querying getStatus then sees the finished state.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(ACTION_PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent1);
							}
							// The save runs within this same call. The status moves from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING, before the next queued
							// intent starts.
							if (save) {
								// Save the playlist.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid. With a null
				// playlist or an empty name, the status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before the intent joins the queue. The worker is busy with the
		// running intent and would see a queued cancel only after that intent finishes.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader and expander again under its
			// own conditions.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	//
	// Instance methods.
	//

	//
	// Loading and saving methods.
	//

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading, so a cancel from the main thread can reach this
		// loader while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The clock is read before load, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age counts as stale.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						// Example: with a max age of 86400000 and a timestamp two hours old, age
						// is 7200000, which is within the limit, so the result is FRESH. A
						// timestamp 25 hours old gives 90000000, so the result is STALE and null
						// is returned.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field. While status is SAVING, onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here is the only way to skip the error broadcast below. Every
					// invalid input and every IOException falls through to it.
					return;
				} catch (IOException e) {
					// Failed to save to local playlist file.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus can read the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS and the onDestroy check, and the preference feeds the
		// static getStatus helpers.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	//
	// Broadcasting methods.
	//

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Cancellations and failures share this one action, so the status name is what lets
		// receivers tell them apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
