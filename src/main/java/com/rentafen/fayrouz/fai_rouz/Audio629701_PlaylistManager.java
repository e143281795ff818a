/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, driven
 * by intent actions, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can answer from any component without a service instance. The
 * loaded or expanded playlist is kept in a static field shared with callers, and expanding and
 * saving read it, so a load normally comes first. A cancel intent is caught in onStartCommand on
 * the main thread, where it flags the loader and expander the worker may be running.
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

public class Audio629701_PlaylistManager extends IntentService {
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread running onHandleIntent; volatile makes those writes visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader the latest load or save created, so a cancel can reach the one in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getActionPrefix() {
		return "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.";
	}
	
	private static final String SHAREDPREFS = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager";
	
	/**
	 * Preference key under which the status enum's name is stored in the SHAREDPREFS file.
	 */
	private static final String KEY = "STATUS";
	
	// Default one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	public static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.Audio629701.PlaylistManager.broadcast.ERROR";


	public static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	
	protected static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue is empty; loading and expanding replace it just before broadcasting.
	 */
	private static Playlist currentPlaylist;
	
	public Audio629701_PlaylistManager() {
		super("Audio629701_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip its age check and
	 * accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio629701_PlaylistManager.ACTION_LOAD,
				null, context, Audio629701_PlaylistManager.class);
		intent.putExtra(Audio629701_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(Audio629701_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0l);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as it was (LOADING, set by the caller); on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist applied = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				
				// Only create the playlist if loading was neither cancelled nor failed.
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()) {
					
					// Example: with the default max age of 86,400,000 ms (one day), a file stamped
					// two hours ago has age 7,200,000 and is FRESH; one stamped 25 hours ago is
					// STALE, and a timestamp later than now gives a negative age, which is also
					// STALE unless the max age is 0 or less.
					long age = now - playlistFile.timestamp;
					if (maxAgeMillisecs <= 0
							|| (age >= 0 && age <= maxAgeMillisecs)) {
						applied = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	                    // AudioService is handed the playlist here, before onHandleIntent
	                    // broadcasts the load.
	                    AudioService.onPlaylistLoaded(applied);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return applied;
	}
	
	/**
	 * Reads the status last committed by saveStatus, or UNKNOWN when nothing was stored; stored
	 * values are enum names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHAREDPREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Only a completed save returns early; a null or empty filename, a null playlist or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast with no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile lets a cancel from onStartCommand mark this saver rather than
			// an earlier loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistFile != null) {
					playlistFile.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Keeps the in-memory status, which the broadcasts send, in step with the stored one read by
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(KEY, status);
	}

	private void broadcastPlaylistSaved(String playlistfilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistfilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				SHAREDPREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker
				// continues and before the matching broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, 
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must be called before this for the
		// broadcast to carry the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Only cancel at destroy time if not saving.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
						playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Load path: status goes to LOADING first, so isLoadingOrExpanding reports true while
			// the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the one-day default applies; createLoadIntent passes 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename,
						maxAgeMillisecs);
					
					// Broadcast only if neither the service, the loader nor
					// the expander was cancelled.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, playlistFilename);
						} else {
							// Status may be stale, not found or an error.
							broadcastPlaylistNotLoaded(playlistFilename);
						}
					} else {
						// A cancel seen after loading overrides the load result, even when a
						// playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// A null or empty filename is reported as a load error without touching the
					// disk.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once, so a setCurrentPlaylist call from another thread
				// mid-expansion does not change this run.
				final Playlist basePlaylist = currentPlaylist;
				Playlist sourcePlaylist = null;
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					
					// Missing resource id extras default to 0, which is not a valid resource id,
					// so the getStringArray call for it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename other than the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !(""
							.equals(playlistFilename))
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					
					// Stop if the service was cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						sourcePlaylist = basePlaylist;
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesStrings = resources
										.getStringArray(trackTypesResId);
								
								// Carries playback state over, so the expanded playlist keeps the
								// same track index, position, repeat and shuffle modes.
								playlistExpander.currentIndex = sourcePlaylist.getCurrentIndex();
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								playlistExpander.position = sourcePlaylist.position;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
										trackTypesStrings).build();
							}
						}
					}
					
					// Report cancellation if the expander was cancelled.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. The broadcast below makes it
						// the currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// The save uses the expanded playlist, which broadcastPlaylistExpanded has
						// just made current.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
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
				// Save path: saves whatever playlist is current when the request is handled, not
				// when it was sent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist,
			String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the
		// newly loaded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_PLAYLIST_ID,
				playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
		// receivers can tell why nothing loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist becomes current before receivers are told.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker; super still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
