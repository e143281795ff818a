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
 * Runs queued intents one at a time on a worker thread. Status is stored in shared preferences so
 * the static readers can check it from any context. Cancel requests arrive on the main thread,
 * which is why the fields they touch are volatile.
 */
public class Audio629711_PlaylistManager extends IntentService {

	// Action prefix
	private static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz.Audio629711.PlaylistManager.";
	
	// Name of the shared preferences file holding the status
	private static final String PREFERENCES_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629711.PlaylistManager";
	
	// Key of the status preference
	private static final String STATUS_PREFERENCE = "STATUS";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The playlist currently being managed, if there is one.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A PlaylistExpander instance, if applicable.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A PlaylistLoader instance, if applicable.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * The application-wide broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True iff the current task has been cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio629711_PlaylistManager() {
		super("Audio629711_PlaylistManager");
	}

	/**
	 * Create and return an <code>Intent</code> for the ACTION_LOAD action.
	 * 
	 * @param context
	 * @param filename The name of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio629711_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent falls back
    	// to 86400000 ms (24 * 60 * 60 * 1000, one day).
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	/**
	 * Load a playlist from the specified filename. If an error occurs,
	 * call setStatus with the appropriate error status and return null.
	 * 
	 * @param filename
	 * 		The name of the file to load from.
	 * @param maxAgeMillisecs
	 * 		If the playlist is older than this many milliseconds then
	 * 		it will not be loaded and a status of PlaylistStatus.STALE will
	 * 		be written instead.
	 * @return
	 * 		The loaded playlist, or null on error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistLoader != null) {
			try {
				// Taken before reading, so time spent reading the file does not count toward the
				// playlist's age.
				long currentMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled read returns null without setting a status, so the status stays
				// whatever the caller last set. A failed read sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillisecs = currentMillisecs - playlistLoader.timestamp;
					// A negative age (timestamp later than now) counts as stale unless the limit
					// is 0 or less. Example: with a limit of 86400000, a file stamped 90000000 ms
					// ago is STALE.
					if (maxAgeMillisecs <= 0L 
							|| (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Read and return the status in the specified context.
	 * @param contextWrapper
	 * @return The playlist status. If no status is found, return UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs 
			= contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			// valueOf throws IllegalArgumentException for a stored name that no longer matches a
			// PlaylistStatus constant, so renaming constants breaks reading previously stored
			// values.
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 * 		The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives a single service instance within the process.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to the specified file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
		// the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}	
	}
	
	/**
	 * Set the status.
	 * 
	 * @param status The status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before broadcastError runs, because that method reads the field to fill
		// EXTRA_STATUS.
		this.status = status;
		writeStatus(STATUS_PREFERENCE, status);
	}
	
	/**
	 * Broadcast a message indicating that the playlist has been saved.
	 * 
	 * @param filename The filename under which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is assigned in onCreate, so every broadcast helper must run after it.
		broadcastManager.sendBroadcast(intent);
	
	}
	
	/**
	 * Write a status value to the application's SharedPreferences.
	 * 
	 * @param prefName The name of the status preference key.
	 * @param prefValue The status value.
	 */
	private void writeStatus(String prefName, PlaylistStatus prefValue) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, prefValue.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message, with the current status.
	 * 
	 * @param filename The name of the playlist file, if any.
	 * @param playlistId The ID that was assigned to the playlist when it
	 * 		was assembled, if any.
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
	
	/**
	 * @return The current playlist, there is one. Else, null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param contextWrapper
	 * @return True iff the playlist manager status indicates that
	 * a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * @param contextWrapper
	 * @return True iff the playlist manager status indicates that
	 * a playlist is being expanded or loaded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * @param contextWrapper
	 * @return True iff the playlist manager status indicates that a
	 * playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING, a running loader is left alone here; an expander is cancelled
	 * regardless.
	 */
	@Override
	public void onDestroy() {
		
		// Unless we're saving, cancel playlist loading, if a playlist
		// loader object has been created and is currently running.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		// Cancel playlist expansion, if a playlist expander object
		// has been created and is currently running.
		if (playlistExpander != null
				&& (playlistExpander.isRunning()
					|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load the playlist from the specified file.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only to intents that omit the extra; createLoadIntent
			// always sends 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// If we've been cancelled, or if a playlist loader object has
			// been created and has been cancelled, or if a playlist expander
			// object has been created and has been cancelled, report the
			// cancellation.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// Broadcast a message indicating that loading was successful.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before broadcasting, so receivers can fetch it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Include the playlist ID.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);	
				}
			} else {
				// Notify listeners that the playlist has not been
				// loaded, providing the status value.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// NOT_FOUND, STALE or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);	
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand the specified playlist using the provided metadata.
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist, which must have been set by a
			// successful load or by setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = playlist.id;
				// If cancellation has been requested, abort now without expanding.
				if (cancelled) {			
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (playlistExpander != null) {
							// A missing resource-id extra gives 0, for which getStringArray throws
							// Resources.NotFoundException.
							String[] fileArr = resources.getStringArray(
									intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
							String[] titleArr = resources.getStringArray(
									intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
							String[] descArr = resources.getStringArray(
									intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
							String[] trackTypeArr = resources.getStringArray(
									intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
							playlistExpander.description = playlist.description;
							playlistExpander.source = playlist.source;
							playlistExpander.author = playlist.author;
							playlistExpander.image = playlist.image;
							expandedPlaylist = playlistExpander
									.addTracks(fileArr, titleArr, descArr, trackTypeArr)
									.build();
						}
					}
				}
			}
			
			// If a playlist expander object has been created and has been
			// cancelled, report the cancellation.
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				// Already reported above.
			} else if (playlistExpander != null && playlistExpander.isCancelled()) {			
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast a message indicating that expanding was successful.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers see the expanded playlist as
						// current.
						currentPlaylist = expandedPlaylist;
						// Include the ID of the expanded playlist.
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);	
					}				
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the provided playlist to the specified file.
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
			// no filename.
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));				
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().	
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, so cancellation
	 * takes effect here instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the current task. If we have created a PlaylistLoader
				// or PlaylistExpander object, then we can interrupt the
				// task with a call to the appropriate method that will cause
				// it to return as soon as possible. If not, handle this using
				// a flag (set here, and checked in onHandleIntent()).
				cancelled = true;
				// Marking the loader and expander cancelled makes a running task return early. The
				// flag covers the case where neither has been created yet.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop the service.
				stopSelf();
			}
		}

		// The super call still queues the intent, so a cancel intent later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
