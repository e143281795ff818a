/*
 * Runs playlist loading, expanding and saving on the worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every status change goes
 * through setStatus, which keeps it in a volatile field and also writes it to private
 * SharedPreferences, so static helpers such as readStatus and isLoading can query it from other
 * components. A loaded or expanded playlist is kept in the static currentPlaylist, which expand
 * and save then read, so a load or setCurrentPlaylist must come first. Cancel intents are handled
 * in onStartCommand on the main thread, which flags the running loader and expander and stops the
 * service.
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

public class Audio629706_PlaylistManager extends IntentService {
	
	/**
	 * Used as the SharedPreferences file name and as the prefix of every action and broadcast name
	 * below; getPrefix returns it followed by a dot.
	 */
	private final static String PREFS_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629706.PlaylistManager";
	
	private final static String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	private final static String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private final static String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private final static String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

	private final static String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	private final static String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private final static String SHARED_PREF_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; an IntentService is destroyed once its queue
	 * is empty, and the next expand or save still finds the playlist here.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so volatile is
	 * needed for the write to be seen; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static String getPrefix(){
	String strPrefix=PREFS_NAME + ".";
	return strPrefix;	
	}
	
	public Audio629706_PlaylistManager()
	{
		super("Audio629706_PlaylistManager");
		
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is used
	 * whatever its age; an intent lacking this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629706_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null whenever no playlist is accepted, leaving the reason in status: STALE,
	 * NOT_FOUND or ERROR_LOADING; if the loader was cancelled, no branch sets status and it stays
	 * LOADING. AudioService is told of a fresh playlist here, before onHandleIntent checks for
	 * cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// The loader is stored in the field so onStartCommand and onDestroy can cancel it while
		// load runs.
		if ((playlistLoader = new Playlist.PlaylistLoader()) != null)
		{
			try
			{
				long loadStarted = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Age of the saved data. Example: load starts at 1,000,000 and the timestamp
					// is 900,000, so diff is 100,000; with a max age of 86,400,000 the playlist is
					// fresh, with 50,000 it is stale. A negative diff, a timestamp in the future,
					// also counts as stale.
					long diff = loadStarted - playlistLoader.timestamp;
					
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reflects the last status written by any instance, even after the service has stopped; absent
	 * key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename becomes ERROR_SAVING at once. Otherwise the
	 * playlist is wrapped in a new loader that replaces the field, and status stays SAVING while
	 * it writes, which onDestroy checks to let the save finish.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave)
	{
		if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filenameToSave, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filenameToSave);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filenameToSave);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filenameToSave, null);
				}
			}
		}
	}

	/**
	 * The field must be set before any broadcast, because broadcastError and the not-loaded
	 * broadcast read status to fill EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status  = status;
		saveStatus(SHARED_PREF_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the persisted status is in
				// place before the next step runs.
				edit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; callers must call setStatus first
	 * since the status extra is read from the field.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, so both report true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; any other loader work is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// The loader is cancelled by setting its state directly, whereas the expander is told
			// through cancel().
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so a missing name passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filenameToLoad == null || "".equals(filenameToLoad))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filenameToLoad, maxAgeMillis);
					
					// Cancellation may come from the cancel flag, the loader or the expander; any
					// of them turns the result into CANCELLED_LOADING even if a playlist was
					// loaded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// Sent when loading finished without a playlist; the status extra
							// carries the reason set in loadPlaylist.
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentToBroadcast.putExtra(EXTRA_FILENAME, filenameToLoad);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}		
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String id = null;
				
				if (playlist != null)
				{
					id = playlist.id; // for error reporting, since 'playlist' is replaced below
					
					// Missing extras default to 0, which is never a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// The flag is checked only once here; a cancel arriving during the build is
					// caught through playlistExpander.isCancelled() below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist != null ? playlist.id : null);
						playlist = null;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							if ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.title = playlist.title;
								playlistExpander.image = playlist.image;
								// Builds a new playlist from the current one's metadata plus
								// tracks taken from the four parallel resource arrays; the local
								// variable is replaced, hence the id saved above.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// Order matters: an early cancel was already broadcast, a late cancel outranks
					// a built playlist, and only then is success or failure reported.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported above.
					}
					else if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService, the broadcast and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs on the same worker thread after the expanded broadcast, so
						// status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, playlistFilename);
						}	
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so no id can be
					// reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If currentPlaylist is null, savePlaylist replaces this SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in #onStartCommand() so we can call #stopSelf().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is still busy; stopSelf leads to onDestroy, which cancels again.
			// super still queues the intent, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
