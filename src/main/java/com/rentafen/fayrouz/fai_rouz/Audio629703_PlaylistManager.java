/*
 * Runs playlist load, expand and save requests in order on one worker thread, and records each
 * stage's status in private SharedPreferences, which the static readStatus helpers read. Outcomes
 * go out as local broadcasts. Load reads a file through a PlaylistLoader, checks its age, passes
 * it to AudioService and makes it the static currentPlaylist. Expand builds a new playlist from
 * currentPlaylist plus tracks from four string-array resources, and can then save it. A cancel
 * intent is handled on the main thread in onStartCommand, which flags this instance and any
 * running loader or expander so the worker sees it when its current step returns.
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

public class Audio629703_PlaylistManager extends IntentService {
	/**
	 * Preference file that holds the single status entry under PREF_STATUS; readStatus and
	 * writeStatus must both use this name.
	 */
	private static final String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz" + ".Audio629703." + "PlaylistManager";
	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz" + ".Audio629703." + "PlaylistManager" + ".";
	// Extras use a prefix without the ".Audio629703" part
	private static final String EXTRA_PREFIX = "com.rentafen.fayrouz.fai_rouz" + ".PlaylistManager" + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 60 * 60 * 1000 * 24 = 86,400,000 ms, one day; the product fits in an int, so it is exact
	 * before widening to long. It is used only when a load intent has no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 60 * 60 * 1000 * 24;
	/**
	 * Static, so it is shared by every instance and by callers of setCurrentPlaylist; the load and
	 * expand branches replace it on success.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
	 * main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only a cancel intent sets this, and nothing here resets it, so once set it affects every
	 * later intent this instance handles.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	
	public Audio629703_PlaylistManager() {
		super("Audio629703_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns null when the file is stale, cancelled, failed or unreadable, and the status tells
	 * these cases apart. The age is measured from before the read. For example, with maxAgeMillis
	 * 86,400,000 and a timestamp 90,000,000 ms old the status is STALE; with maxAgeMillis 0 any
	 * read is accepted, and a future timestamp counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		PlaylistStatus errorStatus = null;

		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees loader.isCancelled and
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
		} catch (FileNotFoundException fnf) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		
		return newPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Otherwise a new loader wrapping the playlist replaces the field, and that is the
	 * loader onDestroy sees, which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		boolean error = false;
		
		if (	newPlaylist == null || 
				filename == null || 
				"".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null) {
				try {	
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
	
				} catch (IOException ioe) {
					error = true;
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
			
		if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);				
				broadcastError(filename, null);				
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any file that reads without failure is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent use = new Intent(ACTION_LOAD, null, context, Audio629703_PlaylistManager.class);
		use.putExtra(EXTRA_FILENAME, filename);
		use.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return use;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; writeStatus stores name(), which
	 * valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				newStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;
	}
	
	/**
	 * Sets the status in two places: the field used for this instance's broadcasts, and the
	 * preference read by the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}
	
	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());			
				// commit writes synchronously, so a readStatus call after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status, so every caller sets the status before
		// calling.
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so they depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled; any running or pending expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so setting the
		// flags here reaches work already in progress. The cancel intent is still queued through
		// super, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled  = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// This local shadows the field and combines the instance flag with the loader and
			// expander states.
			boolean cancelled = false;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename == null || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The expander checked here may be one left from an earlier expand intent.
					cancelled = this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								notifyIntent.putExtra(EXTRA_FILENAME, filename);
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(notifyIntent);
							}
						} else {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// A missing id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename does not, and it then
					// leads savePlaylist to ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only the instance flag can be checked at this point, because this intent's
					// expander does not exist yet.
					cancelled = this.cancelled;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expanded playlist keeps the base playlist's id, name and
									// metadata, with the resource tracks added.
									expander.source = basePlaylist.source;
									expander.description = basePlaylist.description;
									expander.title = basePlaylist.title;
									expander.category = basePlaylist.category;
									newPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
					}
					
					// Catches a cancel that onStartCommand applied to the expander while addTracks
					// or build was running.
					cancelled = expander != null && expander.isCancelled();
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(notifyIntent);							
						}
						
						// The save runs after the expanded broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, basePlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);			
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

}
