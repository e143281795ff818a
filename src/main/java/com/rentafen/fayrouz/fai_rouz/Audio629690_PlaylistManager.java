/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in a private SharedPreferences file and reports outcomes through
 * local broadcasts. onHandleIntent picks the work by matching the action against getActionPrefix()
 * plus a suffix. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a
 * new playlist from string-array resources, and SAVE writes the held playlist. The loaded or
 * expanded playlist sits in a static field that other components reach through getCurrentPlaylist
 * and setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, and the volatile
 * fields carry its flag, loader and expander across to the worker.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio629690_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value written to preferences; volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field, not a local, so CANCEL and onDestroy can mark a load that is still running
	 * as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Held for the same reason as loader, so an expansion in progress can be cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate, so no broadcast can be sent before the service is created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio629690_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio629690_PlaylistManager");
	}
	
	/**
	 * Builds an Intent to load the playlist stored in the given file, whatever its age
	 */
	static Intent createLoadIntent(Context context, String filename) {
	
		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.action.LOAD", null, context, Audio629690_PlaylistManager.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
		
		// Zero overrides the 24-hour default that onHandleIntent applies when this extra is
		// absent, and loadPlaylist treats zero or less as any age.
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist stored in the given file; a maxAge of zero or less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load starts, so a CANCEL arriving during the read can reach
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				// Taken before the read, so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled, no status is set here; the caller's LOADING stays and
				// null is returned. If it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// With maxAge 86,400,000 (24 hours), a file stamped 25 hours earlier gives an
					// age of 90,000,000, which is too old, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age, which is also
					// STALE unless maxAge is zero or less.
					if (maxAge <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);							
					} else {
						setStatus(PlaylistStatus.STALE);	
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status from the Shared Preferences 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Gets the prefix used for all PlaylistManager related actions
	 */
	public static String getActionPrefix() {
		// Each action matched in onHandleIntent and onStartCommand is this prefix plus a suffix
		// such as action.LOAD.
		return "com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Remains false for a null playlist, a null or empty filename, or an IOException during
		// the write; each of these ends in ERROR_SAVING and an error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this loader while status is SAVING and leaves
			// it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		// commit writes synchronously, so readStatus called elsewhere sees the new value once this
		// returns.
		saveStatusPref("STATUS", status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);				
	}
	
	/**
	 * Saves a Status value to the shared preference
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so each caller sets the failure status before calling
		// this.
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);				
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value rather than a field, so it works from any context without a
		// service instance.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A load is cancelled on destroy but a save is not, so a write in progress is allowed to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent has no action to match, so it is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if ((Audio629690_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				String playlistId = null;
				// Set before the filename is checked, so a missing filename moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
				// 24 × 60 × 60 × 1000 = 86,400,000 ms; used only when the intent lacks the max-age
				// extra.
				long maxAge = 24 * 60 * 60 * 1000;
				maxAge = intent.getLongExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, playlistId);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is tested before the null check, so a load cut short reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, playlistId);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
					// The status, such as STALE or NOT_FOUND, tells receivers why no playlist came
					// back.
					broadcast.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers can fetch it at once through
					// getCurrentPlaylist.
					currentPlaylist = playlist;

					broadcast.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				
			} else if ((Audio629690_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				// Local copy, so a setCurrentPlaylist call from another thread cannot swap the
				// playlist mid-expansion.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				} 
				
				String playlistId = current.id;
				// Missing resource IDs default to 0, for which getStringArray throws
				// Resources.NotFoundException.
				int resFilesId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", 0);
				int resTitlesId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", 0);
				int resDescriptionsId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int resTrackTypesId = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename passes this test and then
				// ends in ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Checked before building, so a CANCEL received earlier skips the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, current.id);
					return;
					
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so CANCEL or onDestroy can cancel it while addTracks
						// runs.
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null) {

							String filesResContents[] = resources.getStringArray(resFilesId);
							String titlesResContents[] = resources.getStringArray(resTitlesId);
							String descriptionsResContents[] = resources.getStringArray(resDescriptionsId);
							String trackTypesResContents[] = resources.getStringArray(resTrackTypesId);
					
							// The new playlist keeps the current playlist's metadata and gets
							// tracks from the four resource arrays.
							expander.description = current.description;
							expander.author = current.author;
							expander.category = current.category;
							expander.image = current.image;
							
							playlist = expander.addTracks(filesResContents, titlesResContents, descriptionsResContents, trackTypesResContents).build();				
						}
					}							
				}
				
				// Tested first, so a playlist built after cancellation is discarded.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist; currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
	
						broadcast.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}

					// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				
			} else if ((Audio629690_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; null leads to ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
				
			} else if ((Audio629690_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread right away, while
			// onHandleIntent would wait behind the current request.
			if ((Audio629690_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels a pending or running
				// loader or expander.
				stopSelf();			
			
			} 
		}

		// The base call still queues the intent for onHandleIntent, where CANCEL does nothing
		// further.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
