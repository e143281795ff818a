package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class used to manage playlists asynchronously.
 */
public class Audio629694_PlaylistManager extends IntentService {
	
	/**
	 * Actions that can be associated with items sent to the service.
	 * @see #onHandleIntent
	 */
	private static final String ACTION_LOAD =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.action.CANCEL";

	/**
	 * Extras that can be associated with intents sent to the service and
	 * results sent by the service (via a local broadcast).
	 */
	public static final String EXTRA_FILENAME =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions sent by the service.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the SharedPreferences file holding the status.
	 */
	private static final String PREFS_NAME =
		"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager";
	
	/**
	 * Object that loads or saves a playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Object that will expand a specified playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Playlist that was previously loaded.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Used to broadcast the result of the load.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Status of either loading or saving a playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set to true if the action is cancelled.
	 */
	private volatile boolean cancelled;


	/**
	 * Constructor.
	 */
	public Audio629694_PlaylistManager() {
		// IntentService handles queued intents one at a time, in order, on one worker thread with
		// this name.
		super("Audio629694_PlaylistManager");
	}

	/**
	 * Creates and returns an Intent representing a request to load the playlist 
	 * specified by the <code>filename</code> argument.
	 * 
	 * @param context The application's context.
	 * @param filename The filename of the playlist (may be partial).
	 * @return An Intent to use for executing the load.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629694_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 skips the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Loads information for a playlist from a file and returns
	 * a Playlist object representing the data.
	 * 
	 * @param filename The name of the file.
	 * @param maxAgeMillisecs The maximum age of the file in milliseconds, or 0 for no limit.
	 * @return A Playlist object initialized with data from the file, or <code>null</code>
	 * if an error occurs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) { 
			
			try {
				// Captured before loading so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// On cancel, status stays LOADING and null is returned. On a failure without an
				// exception, status becomes ERROR_LOADING and null is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					
					// cancelled or stopped
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					
				} else {
					
					// Age of the file at the moment the load began. For example, now 100000 and
					// timestamp 40000 give 60000 ms, which is fresh under the one-day default. A
					// negative age means a future timestamp.
					long fileTime = now - loader.timestamp;
					
					// Any maxAgeMillisecs of 0 or less disables the check. A future timestamp
					// counts as stale when a limit is set.
					if (maxAgeMillisecs > 0 && (fileTime < 0 || fileTime > maxAgeMillisecs)) {
						
						this.setStatus(PlaylistStatus.STALE);
						
					} else {
						
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified only on a fresh load. A stale file yields null
						// and the NOT_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} 
								
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads and returns the current status.
	 * @param contextWrapper The application's context.
	 * @return The status enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {

			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// PlaylistStatus constant, so renaming constants breaks statuses that are already
			// saved.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_PREFIX =
			"com.rentafen.fayrouz.fai_rouz.Audio629694.PlaylistManager.";
	
	/**
	 * For setting the last playlist without loading it.
	 * @param playlist The Playlist to save.
	 */
	static void setLastPlaylist(Playlist playlist) {
		
		// The field is static, so it is shared with all callers and outlives this service instance
		// while the process lives.
		lastPlaylist = playlist;
	}

	/**
	 * Saves the playlist specified by the <code>playlist</code> arg.
	 * 
	 * @param filename Filename where the playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Null or empty input writes no file and only reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
						
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}

	/**
	 * Saves the status in the SharedPrefs and then updates the <code>status</code> field.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field is set first because broadcastError reads it. The prefs copy lets static
		// callers see the status without a service instance, and it persists across process
		// restarts.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a request to calling activity that playlist has been saved. 
	 * 
	 * @param filename File where playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves a key/value pair into the SharedPrefs. 
	 * 
	 * @param key The key.
	 * @param value The value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
	
		editor.putString(key, value.name());
		// commit writes synchronously, which is acceptable because this runs on the worker thread.
		editor.commit();
	}

	/**
	 * Broadcasts a request to calling activity to report an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());	
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Gets the last loaded playlist or null.
	 * @return The last playlist, or <code>null</code>.
	 */
	static Playlist getLastPlaylist() {
		
		return lastPlaylist;
	}

	/**
	 * Returns whether or not the Playlist is being expanded.
	 * @return Yes or no.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		// These checks read the persisted status, so they work without a running service.
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * Returns whether or not the Playlist is being loaded or expanded.
	 * @return Yes or no.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/**
	 * Returns whether or not the Playlist is saving or being expanded.
	 * @return Yes or no.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}
	

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// get access to local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Called when the service is destroyed.
	 * Sends loader and/or expander a stop request.
	 */
	@Override
	public void onDestroy() {

		// stop the loader
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// stop the expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	/**
	 * Handles load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// sanity check
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// Set before validation so isLoadingOrExpanding reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			// grab parameters and execute the load
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		
			// if the load was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
														
  				setStatus(PlaylistStatus.CANCELLED_LOADING);	
				
				broadcastError(filename, null);

			} else if (playlist == null) {
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				String state = status.name();
				broadcastIntent.putExtra(EXTRA_STATUS, state);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			
			} else {
			
				// report success to caller and return the playlist
				if (playlist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Updated only on success, so EXPAND and SAVE work on the last playlist that
					// loaded.
					lastPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// grab parameters for the expand operation
			final Playlist sourcePlaylist = lastPlaylist;

			if (sourcePlaylist == null) {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}

			final String playlistId = sourcePlaylist.id;

			// A missing resource id defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With a null filename this depends only on the flag, and savePlaylist then reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				
				return;
				
			} else if (sourcePlaylist != null) { 
				
				Resources res = getResources();
				
				if (res != null) {
					
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.name);
					
					if (expander != null) {
						
						String[] files = res.getStringArray(filesResId);
			   			String[] titles = res.getStringArray(titlesResId);
			   			String[] descriptions = res.getStringArray(descriptionsResId);
			   			String[] trackTypes = res.getStringArray(trackTypesResId);

			   			expander.description = sourcePlaylist.description;
			   			expander.category = sourcePlaylist.category;
			   			expander.title = sourcePlaylist.title;
			   			expander.source = sourcePlaylist.source;
						
			   			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// if the expansion was cancelled
			if (expander != null && expander.isCancelled()) {
				
  				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				
				broadcastError(null, playlistId);

			} else if (playlist == null) {
	
				setStatus(PlaylistStatus.ERROR_EXPANDING);	
				
				broadcastError(null, playlistId);
				
			} else {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				// report success to caller and return the playlist
				if (playlist != null) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the source, so a later SAVE writes the
					// expanded one.
					lastPlaylist = playlist;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving follows the EXPANDED broadcast, so receivers see the expansion before the
				// save result.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// A null lastPlaylist ends in ERROR_SAVING.
			final Playlist playlistToSave = lastPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlistToSave, filename);
			
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
			return;
		}
	}
	
	/**
	 * Called when a request to the service is made.  
	 * Cancels any pending loads or saves.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {

				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread, so cancelled, loader and expander are volatile to make this write
				// visible to the running request. Once set, cancelled stays true for the rest of
				// this service instance.
				this.cancelled = true;
								
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// When the service is destroyed, queued requests that have not started are
				// dropped, while the current onHandleIntent runs until it returns.
				stopSelf();
			}
		}
		
		// Queues every intent, including cancels, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
