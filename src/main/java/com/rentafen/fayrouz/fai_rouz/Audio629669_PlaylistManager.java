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
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Functionality includes loading, expanding and saving of playlists. Use
 * {@link #createLoadIntent(Context, String)} to create an intent that you can
 * use in a call to {@link Context#startService(Intent)}.
 * <p/>
 * The other static methods provide information on the current status of the
 * service, which is kept in the service's shared preferences.
 * <p/>
 * During operations, this {@link IntentService} will broadcast {@link Intent}'s
 * with the results of its tasks through the local broadcast manager.
 * <p/>
 * <strong>Note:</strong> Only one {@link Playlist} can be loaded at a time.
 */
public class Audio629669_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built from this prefix, and getPrefix() returns it,
	 * so changing it renames all of them at once.
	 */
	static final String PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager.";

	/**
	 * Name of the shared preferences that hold the status of the service.
	 */
	private static final String PREFERENCES_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629669.PlaylistManager";
	/**
	 * readStatus() reads the literal "STATUS", so this value must stay equal to that literal or
	 * reads and writes use different keys.
	 */
	private static final String FIELD_STATUS = "STATUS";

	/**
	 * This holds the same string as EXTRA_PLAYLIST_FILENAME, so the saved broadcast can be read
	 * with either constant.
	 */
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	/**
	 * This is in milliseconds. A value of 0 or less turns the staleness check off. If the extra is
	 * absent, the LOAD handler uses 24 hours.
	 */
	private static final String EXTRA_MAX_AGE = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An absent resource id reads as 0, which is not a valid resource id, so getStringArray()
	 * throws Resources.NotFoundException. EXPAND callers must supply all four ids.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Action to be used when registering a receiver for the broadcasts of
	 * this service.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Action argument to pass when calling {@link Context#startService(Intent)}
	 * for this service to process a request.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Broadcast intent action taken when an operation on a {@link Playlist}
	 * fails.
	 * <p/>
	 * To detect which operation failed, retrieve {@link #EXTRA_STATUS}
	 * from the intent extras.
	 * (i.e. loading, expanding, saving, cancelled etc.).
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = PREFIX
			+ "broadcast.ERROR";

	/**
	 * Broadcast intent extra that holds a string that gives the current status
	 * of the service. (see {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast intent extra that holds the name of the file of the
	 * {@link Playlist}.
	 */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";

	/**
	 * Broadcast intent extra that holds the id of the {@link Playlist}.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This is static, so every instance of the service shares one playlist. LOAD and EXPAND
	 * replace it only on success, and EXPAND and SAVE act on it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Used to send broadcast intents to registered receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Used to signal to this service that it should cancel current operations
	 * (if any).
	 */
	private volatile boolean cancelled;

	/**
	 * Cache of the current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist loader of the last load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The playlist expander of the last expand operation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio629669_PlaylistManager() {
		super("Audio629669_PlaylistManager");
	}

	/**
	 * @param context
	 *            the context to create the intent in.
	 * @param fileName
	 *            the name of the playlist file.
	 * @return an intent to load the playlist with the <code>fileName</code>
	 *         into memory, without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio629669_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns the staleness check off. This is not the same as leaving the extra
		// out, which means 24 hours.
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}

	/**
	 * Loads the playlist from the given file and updates the status
	 * accordingly.
	 * 
	 * @param fileName
	 *            the path of the playlist to load.
	 * @param maxAgeMS
	 *            the age of the playlist after which it is considered stale,
	 *            in milliseconds. Not checked if not positive.
	 * @return the loaded playlist, or <code>null</code> if it could not be
	 *         loaded or is stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMS) {
		// The loader is kept in the field so that onStartCommand() and onDestroy() can cancel it
		// while it loads.
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;

		if (loader != null) {
			try {
				// The start time is taken before the load. For example, timestamp 1000 and start
				// 5000 give an age of 4000; with maxAgeMS 3000 the playlist is stale. A negative
				// age, with timestamp after start, is also treated as stale.
				long start = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader was cancelled, this returns null and leaves the status as LOADING;
				// if it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.timestamp;
					if (maxAgeMS > 0) {
						if (age < 0 || age > maxAgeMS) {
							setStatus(PlaylistStatus.STALE);
							return loadedPlaylist;
						}
					}
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// User will be notified.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status of the service from the preferences.
	 * 
	 * @param context
	 *            the context to read the preferences in.
	 * @return the current status of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If the key is absent, the status is UNKNOWN. valueOf() throws IllegalArgumentException
		// for a stored name that is no longer an enum constant, so renaming a constant breaks
		// statuses that are already persisted.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * 
	 * @return the prefix that is used with the action constants in
	 *         {@link Audio629669_PlaylistManager}.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * This replaces the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this manager being set before onHandleIntent() runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the playlist is being saved, it should continue in order to ensure
		// that the playlist is properly saved.

		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// Only an expander that is running or pending is cancelled. Finished ones are left as
			// they are.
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
				// LOADING is written before the file name is checked, so a missing name ends in
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int
				// arithmetic before it is widened to long.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				// Check playlist.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					/*
					 * Cancel operation if user have explicitly cancelled it.
					 */
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation wins even when a playlist was loaded, and a cancelled
						// expander also counts as cancellation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;

							broadcastIntent
									.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// playlist == null
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent
								.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// This is reached when the file name is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is copied into a local once, so a concurrent
				// setLoadedPlaylist() cannot change it partway through the operation.
				final Playlist playlist = loadedPlaylist;

				if (playlist == null) {
					// No playlist has been loaded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				Playlist expandedPlaylist = null;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null file name passes this test. If the flag is set, savePlaylist() then
				// rejects the null name and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander is kept in the field so that a cancel request can reach it
						// during build().
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
						if (expander != null) {

							// Load resources. Android requires separate
							// resources for
							// files, titles and descriptions.
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r
									.getStringArray(descriptionsResId);
							String[] trackTypes = r
									.getStringArray(trackTypesResId);

							// These fields are copied so the expanded playlist keeps the
							// directory, owner and flags of the loaded one.
							expander.source = playlist.source;
							expander.author = playlist.author;
							expander.title = playlist.title;
							expander.category = playlist.category;
							expandedPlaylist = expander.addTracks(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				/*
				 * Cancel operation if user have explicitly cancelled it.
				 */
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers calling getLoadedPlaylist() get the expanded one.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs on the same worker thread, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is currently loaded. With none loaded, the result
				// is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag is set on the main thread, and the operation running in
				// onHandleIntent() checks it.
				cancelled = true;
				// Done here because onHandleIntent() runs the queued intents
				// one after the other, so a cancel request would only be seen
				// after the running operation has finished.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy() runs after this. The cancel intent is still queued by super, but
				// onHandleIntent() ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return the {@link Playlist} that is currently loaded. Returns
	 *         <code>null</code> if there is no loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Determines whether this service is currently expanding a playlist.
	 * 
	 * @param context
	 *            the context to determine the current status in.
	 * @return <code>true</code> if playlist expansion is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These queries read the persisted status. A status stays as written until the next
		// setStatus() call, even across service instances.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether this service is currently loading or expanding a
	 * playlist.
	 * 
	 * @param context
	 *            the context to determine the current status in.
	 * @return <code>true</code> if loading or expanding of playlists is in
	 *         progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether this service is currently saving or expanding a
	 * playlist.
	 * 
	 * @param context
	 *            the context to determine the current status in.
	 * @return <code>true</code> if saving or expanding of playlists is in
	 *         progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist
	 *            the playlist to save.
	 * @param playlistFileName
	 *            the name of the file to save the playlist in.
	 */
	private void savePlaylist(final Playlist playlist,
			final String playlistFileName) {
		// The playlist must be non-null and the file name non-empty. Otherwise the result is
		// ERROR_SAVING.
		if ((playlist != null) && (playlistFileName != null)
				&& !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader lets onStartCommand() reach the one that is saving. onDestroy()
			// leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached for a null playlist, a null or empty name, or an IOException while
		// saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Notifies the registered receivers that the {@link Playlist} has been
	 * saved.
	 * 
	 * @param path
	 *            the file that the playlist was saved in.
	 */
	private void broadcastPlaylistSaved(final String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds broadcastError(), and the preferences feed the static queries, so both
		// are updated together.
		writeStatus(FIELD_STATUS, status);
	}

	/**
	 * Writes a status to the shared preferences.
	 * 
	 * @param name
	 *            the name of the field to be written.
	 * @param newValue
	 *            the value to be assigned to the field.
	 */
	private void writeStatus(String name, PlaylistStatus newValue) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, newValue.name());
				// commit() writes synchronously, so once it returns, readStatus() sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error broadcast with the current status ({@link #status}).
	 * 
	 * @param fileName
	 *            the name of the file that is being operated on (at the time of
	 *            error), or <code>null</code>.
	 * @param playlistId
	 *            the id of the playlist that is being operated on (at the time
	 *            of error), or <code>null</code>.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus() before
		// broadcastError().
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
