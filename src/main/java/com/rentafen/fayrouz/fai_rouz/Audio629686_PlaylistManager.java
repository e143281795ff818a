/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a field and
 * in private shared preferences, so other components can query progress through readStatus and the
 * is* checks without binding to the service. Results go out as local broadcasts whose actions are
 * getActionPrefix plus a suffix. A loaded or expanded playlist is kept in a static field that
 * later expand and save requests read, so those requests need a load or setCurrentPlaylist first.
 * Cancel requests are acted on in onStartCommand before they are queued.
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

public class Audio629686_PlaylistManager extends IntentService
{
	/**
	 * Shared preferences file holding the last status under PREFERENCE_STATUS, the only key this
	 * class writes.
	 */
	private static final String PREFERENCES_NAME = "com.rentafen.fayrouz.fai_rouz.Audio629686.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.rentafen.fayrouz.fai_rouz.Audio629686.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.rentafen.fayrouz.fai_rouz.Audio629686.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.rentafen.fayrouz.fai_rouz.Audio629686.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.rentafen.fayrouz.fai_rouz.Audio629686.PlaylistManager.action.CANCEL";

	// appended to the action prefix
	private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
	private static final String ACTION_BROADCAST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus constant name.
	 */
	private static final String EXTRA_FILENAME = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand in this service
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared across service instances in the process; it is the input for expand
	 * and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio629686_PlaylistManager()
	{
		super("Audio629686_PlaylistManager");
	}


	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, so
	 * DEFAULT_MAX_AGE applies only to load intents lacking this extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio629686_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means ignore age

		return intent;
	}

	/**
	 * The loader is kept in store so onStartCommand and onDestroy can cancel it while it runs.
	 * Returns a playlist only when the load neither fails nor is cancelled and the file is young
	 * enough; with maxAge 86400000 and a file stamped 90000000 ms before startTime, fileAge
	 * exceeds maxAge, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		this.store = new Playlist.PlaylistLoader();

		if (this.store != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();

				this.store.load(this, filename);

				// A cancelled load leaves the status as set by the caller; a failed load sets
				// ERROR_LOADING. Both return null.
				if (!this.store.isCancelled() && !this.store.hasFailed())
				{
					// Age is measured from when this load began; a timestamp later than startTime
					// gives a negative age, which is rejected unless maxAge is 0 or less.
					long fileAge = startTime - store.timestamp;

					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge))
					{
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the fresh playlist before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must come first for a
				// missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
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
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
		{
			String s = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}

	/**
	 * Receivers filter on this prefix joined with one of the broadcast suffixes, for example the
	 * prefix followed by broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix()
	{
		return "com.rentafen.fayrouz.fai_rouz.Audio629686.PlaylistManager.";
	}

	/**
	 * Supplies the playlist that a later expand or save request uses in place of one loaded here.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, as when a save arrives before any load, or a null or empty filename fails
	 * with ERROR_SAVING before any writing starts.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Held in store, but onDestroy leaves it alone while status is SAVING, so shutting the
		// service down does not cancel a save in progress.
		store = new Playlist.PlaylistLoader(playlist);

		if (store != null)
		{
			try
			{
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Receivers read the failure kind from the status name, so callers must call setStatus before
	 * this; filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PREFERENCE_STATUS, status);
	}

	private void persistStatus(String name, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * The broadcast manager must exist before any intent is handled, since the load, expand and
	 * save paths all broadcast.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or expand that is still running or pending when the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING && this.store != null && (store.isRunning() || store.isPending()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();

		super.onDestroy();
	}

	/**
	 * Each action sets its in-progress status before doing any work, so readStatus reports
	 * LOADING, EXPANDING or SAVING while that work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, a load accepts files up to one day old.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Any cancel flag, including one left on the expander by an earlier cancelled
				// expand, overrides the load result, even a non-null playlist.
				if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()) )
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent answer = new Intent();
						answer.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
						answer.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the input for later expand and save
						// requests.
						currentPlaylist = playlist;
						answer.putExtra(EXTRA_FILENAME, filename);
						answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(answer);
					}
				}
				else
				{
					// A null result without cancellation comes from outcomes such as STALE,
					// NOT_FOUND or ERROR_LOADING, and the status extra tells receivers which one.
					Intent answer = new Intent();
					answer.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					answer.addCategory(Intent.CATEGORY_DEFAULT);
					answer.putExtra(EXTRA_STATUS, status.name());
					answer.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(answer);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on the current playlist; with none set, this ends in
			// ERROR_EXPANDING with no filename or id in the error broadcast.
			Playlist playlist = currentPlaylist;
			Playlist newPlaylist = null;

			if (playlist != null)
			{
				final String playlistId = playlist.id;
				// Each extra holds the id of a string-array resource read below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, which passes this check; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = this.getResources();

					if (resources != null)
					{
						// Kept in a field so a cancel request or onDestroy can stop it while
						// addTracks runs.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The id, name and these metadata fields come from the current
							// playlist, and the tracks come from the resource arrays.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.image = playlist.image;

							newPlaylist = expander.addTracks(files, titles,	descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a built playlist is discarded once
				// the expander reports cancelled.
				if (this.expander != null && this.expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					this.setStatus(PlaylistStatus.EXPANDED);

					// The audio service gets the new playlist before the broadcast and before any
					// save.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null)
					{
						Intent answer = new Intent();
						answer.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
						answer.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						answer.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						broadcastManager.sendBroadcast(answer);
					}

					// Moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						this.savePlaylist(newPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again; a null current playlist or an empty filename turns
			// it into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// do nothing
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach the loader or
	 * expander that onHandleIntent is busy with; the cancel intent still goes to super and later
	 * reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (this.expander != null)
					this.expander.cancel();

				// stopSelf leads to onDestroy, which cancels anything still running or pending.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
