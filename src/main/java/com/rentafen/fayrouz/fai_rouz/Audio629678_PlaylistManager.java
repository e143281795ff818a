/*
 * Runs playlist load, expand and save requests, received as intents, on the IntentService worker
 * thread and reports each outcome through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as getStatus and isLoading can read progress from any ContextWrapper. The static
 * currentPlaylist links the steps: a successful load or expand stores its result there, and EXPAND
 * and SAVE work on whatever it holds. A cancel request arrives through onStartCommand on the main
 * thread, flags any live loader or expander, and is checked after loading or expanding returns.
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
import com.rentafen.fayrouz.fai_rouz.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, expand and save playlists in the background,
 * reporting the results through local broadcasts.
 *
 */
public class Audio629678_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from PACKAGE, while extra keys use EXTRA_PREFIX, so
	 * senders and receivers must use these exact strings.
	 */
	private static final String PACKAGE = "com.rentafen.fayrouz.fai_rouz.Audio629678.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz.PlaylistManager";
	
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The status preference file shares the PACKAGE name, so all instances and all callers of
	 * getStatus read and write one stored value.
	 */
	private static final String PREF_NAME = PACKAGE;
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE read it, which means a LOAD
	 * or setCurrentPlaylist must come first or those actions report an error.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile, as
	 * are the loader, expander and cancel flag below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio629678_PlaylistManager() {
		super("Audio629678_PlaylistManager");
	}
	
	/**
	 * Gives receivers the common prefix of the action and broadcast names defined above.
	 */
	public static String getPackagePrefix() {
		return PACKAGE + ".";
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf only succeeds because putStatus always
	 * stores an enum constant's name().
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving here and as loading in isLoading, so a running expand makes both
	 * checks true.
	 */
	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING, so shutting down does not flag the loader that
		// savePlaylist may be writing with.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is one day (86400000 ms); createLoadIntent passes 0, which
				// loadPlaylist treats as no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	
					// Checked after loadPlaylist returns, because a cancel only sets flags and
					// loadPlaylist itself leaves the status at LOADING when the loader was
					// cancelled.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						broadcastPlaylistNotLoaded(filename);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = null, playlistId = null;
			
				if (playlist != null) {
					playlistId = playlist.id;
					
					// An absent id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set; savePlaylist then
					// reports ERROR_SAVING instead of writing.
					final boolean save = (!"".equals(saveAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources res = getResources();
				
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descs[] = res.getStringArray(descsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
		
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.image = playlist.image;

								// The four arrays are handed to addTracks together, so their
								// entries are expected to line up by index.
								expandedPlaylist = expander
									.addTracks(files, titles, descs, trackTypes)
									.build();
							}
						}
					}
					
					// Detects the early-cancel branch above, which has already set the status and
					// broadcast, so nothing is reported twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
						;
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the expanded playlist before receivers hear
						// of it, and saving happens only after the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						expandedPlaylistId = expandedPlaylist.id;
						broadcastPlaylistExpanded(expandedPlaylistId, expandedPlaylist);

						if (save) {
							savePlaylist(expandedPlaylist, saveAfterExpanding);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Null playlist or filename is handled inside savePlaylist, which reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Keeps the field and the stored preference in step so getStatus in other components sees the
	 * same state.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
	
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name, e.g. ERROR_LOADING versus
		// CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
	
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before sending so a receiver that calls
			// getCurrentPlaylist gets the playlist just loaded.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(final String playlistId, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
	
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist replaces currentPlaylist before receivers are
			// notified.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	static Intent createLoadIntent(Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio629678_PlaylistManager.class);
	
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so any stored playlist counts as fresh.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new PlaylistLoader();
		Playlist result = null;

		if (loader != null) {
			try {
				// The reference time is taken before loading, so load time is not added to the
				// measured age.
				long lastDownloadTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = lastDownloadTime - loader.timestamp;
		
					// Example: with the default limit of 86400000 ms, a playlist saved 1 hour
					// earlier (ageMillis 3600000) is FRESH and returned, while one saved 25 hours
					// earlier is STALE and null is returned; a timestamp later than now gives a
					// negative age, which is STALE unless the limit is 0 or less.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	
			// Replaces the loader field, so a cancel arriving during the write flags this save
			// loader rather than an earlier load.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows a setStatus call.
				editor.commit();
			}
		}
	}
}
