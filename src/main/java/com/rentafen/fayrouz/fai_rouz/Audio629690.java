/*
 * Shows one fixed list of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it intents. The playlist is
 * either built at once from resource arrays or, when it can be expanded, loaded and expanded by
 * Audio629690_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers four
 * receivers, and onStop releases all of them, so every service reference may be null between those
 * calls. Player state changes return through AudioServiceReceiver, which updates the seek bar,
 * title and list. Context-menu groups set a track as ringtone, notification or alarm sound after
 * the write-settings and storage permission steps, share a track, show its info through dialogs 3
 * and 2, and manage cached downloads.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio629690 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	//INFO: Brings the cache states of the playlist items in line with the player and the cached files
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute(); every callback dereferences it without a null check,
		 * and the task reads and writes the owner's playlist, services and list through it.
		 */
		Audio629690 owner;

		/**
		 * Walks every playlist item that has a cache entry and makes the entry agree with the disk
		 * and the player. It returns true when at least one setDownloaded or setState call was
		 * made, so onPostExecute knows to redraw the list. With the player bound it also starts
		 * queued downloads and mirrors the player state onto the current track; without the player
		 * it only checks whether files exist.
		 */
		@Override
		protected final Boolean doInBackground (final Void... params)
		{
			boolean anyRemoved = false;

			// With no playlist or no bound cache service nothing is checked and false is returned,
			// so the list is not redrawn.
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Both checks are taken once before the loop; when storage is unusable every
				// downloaded entry counts as missing its file and is cleared.
				final boolean storageUsable = NetworkUtils.isStorageAvailable();
				final boolean networkAvailable = NetworkUtils.isDownloadAllowed();

				if (owner.audioService != null)
				{
					// When the player is on another playlist, the empty item stands in for the
					// current track, so no row of this playlist is treated as the one playing.
					final boolean playerIsPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = playerIsPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int nTracks = owner.playlist.size();

					for (int i = 0; i < nTracks; i++)
					{
						// onStop cancels the task with cancel(true); checking on each pass ends
						// the walk early, and onPostExecute then ignores the partial result.
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							// Cache entries are keyed by the track URL, so two items with the same
							// URL share one entry.
							String key = item.url;
							final boolean isCurrentItem = item.isSameTrack(currentItem);

							if (owner.cacheService.contains(key))
							{
								CacheItem cachedItem = owner.cacheService.getItem(key);

								// The entry claims a download but the file is gone, for example
								// deleted from storage: the flag is cleared and the row will show
								// the track as not cached.
								if (cachedItem.downloaded)
								{
									boolean mediaFileExists = (storageUsable && owner.isCachedFilePresent(cachedItem.fileName));

									if (!mediaFileExists)
									{
										owner.cacheService.setDownloaded(key, false);
										anyRemoved = true;
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean mediaFileExists = (storageUsable && owner.isCachedFilePresent(cachedItem.fileName));

									if (mediaFileExists)
									{
										owner.cacheService.setDownloaded(key, true);
									}
									else
									{
										owner.cacheService.setState(key, CacheItem.CacheState.NONE);
									}

									anyRemoved = true;
								}

								CacheItem.CacheState state = cachedItem.state;

								// A queued entry starts downloading only when downloads are
								// allowed now and the item is cacheable and not a live stream;
								// otherwise it stays queued for a later pass.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										owner.cacheService.startDownload(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (!playerIsPlayingPlaylist || !isCurrentItem)
									{
										owner.cacheService.setState(key, CacheItem.CacheState.STOPPED);
										anyRemoved = true;
									}
								}
							}

							// For the track the player is on, the cache state follows the player:
							// playing and streaming gives STREAMING, playing a local copy gives
							// PLAYING, paused gives PAUSED.
							if (playerIsPlayingPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;

								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (owner.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// Any other player state, such as stopped, leaves the entry as
									// it is and does not count as a change.
									continue;
								}

								owner.cacheService.setState(key, newState);
								anyRemoved = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run; queued, playing and streaming
					// states are left untouched until the player is bound.
					int nTracks = owner.playlist.size();

					for (int i = 0; i < nTracks; i++)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem item = owner.playlist.getItem(i);

						if (item != null)
						{
							String key = item.url;

							if (owner.cacheService.contains(key))
							{
								CacheItem cachedItem = owner.cacheService.getItem(key);

								// A download whose file is still present needs no change, so the
								// item is skipped without setting the change flag.
								if (cachedItem.downloaded)
								{
									boolean mediaFileExists = (storageUsable && owner.isCachedFilePresent(cachedItem.fileName));

									if (!mediaFileExists)
									{
										owner.cacheService.setDownloaded(key, false);
									}
									else
									{
										continue;
									}
								}
								else if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								else
								{
									boolean mediaFileExists = (storageUsable && owner.isCachedFilePresent(cachedItem.fileName));

									if (mediaFileExists)
									{
										owner.cacheService.setDownloaded(key, true);
									}
									else
									{
										owner.cacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}

								// Only reached after a setDownloaded or setState call above, so
								// the flag marks a real change.
								anyRemoved = true;
							}
						}
					}
				}
			}

			return anyRemoved;
		}

		@Override
		protected final void onCancelled () { }

		/**
		 * Redraws only when the task ran to the end, changed something and the list still exists;
		 * notifyDataSetChanged rebinds every row so each shows its new cache state.
		 */
		@Override
		protected final void onPostExecute (Boolean itemRemoved)
		{
			if (!isCancelled() && itemRemoved && owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate resolves it once and the
	 * share paths use it as fallback text.
	 */
	int appNameResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoader pendingLoader;
	/**
	 * Together with pendingTrackIndex this holds a sound request (1 ringtone, 2 notification, 3
	 * alarm) across permission dialogs and the system settings screen; -1 in either means nothing
	 * is pending, and each end of the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is created lazily and reused, so repeated mode changes replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast statusToast = null;
	private int colorPrimary = -536870913;
	private int colorSecondary = -536870913;
	/**
	 * Holds the last vibrant swatch colour applied to the controls background in
	 * onToolbarSwatchReady.
	 */
	private int controlsColor;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, so a second bind is not started while one
	 * is in flight.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Next visibility for the current-time label; the blinker flips it on every tick.
	 */
	private boolean statusBlinkOn = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Audio629690.PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launch intent extra AutoPlayTrack, -1 when absent; it is consumed
	 * once by refreshList or the player connection, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	/**
	 * True only on a fresh launch not opened from a notification; it plays track 0 once if no
	 * explicit autoplay track was given.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	private View trackInfoView;
	/**
	 * These trackInfo fields hold what dialog 2 shows; they are saved in onSaveInstanceState and
	 * restored in onCreate so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; non-null marks a fetch in progress, and it is
	 * parcelled on save so the fetch can be restarted.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URL compared by isNewHtml; a live stream whose URL equals it skips the metadata fetch.
	 * Volatile, so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resources describe an expandable playlist; it decides between loading
	 * through the playlist manager and building the list directly.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * refreshSpinning records that the refresh spinner is owed while the menu item does not exist
	 * yet; refreshNeeded decides whether the refresh item stays in the menu.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Cancelled and cleared in onStop; onPostExecute of a cancelled task leaves the list alone.
	 */
	private CacheSyncTask cacheTask;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; audioService may still be null after
			// this, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The seek bar, buttons and title are brought in line with the service before playlist
			// and autoplay decisions are made.
			refreshPlaybackState();

			// If the player is paused on this playlist, the time label resumes blinking as it
			// would after a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (statusBlinker != null)
				{
					statusBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the player already holds a non-empty copy of this playlist, that copy is
				// adopted because its current index may have moved; a different playlist in the
				// player is left alone. An empty or missing player playlist is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						//NOTE: Player playlist may have changed track index, even if track is the same
						playlist = servicePlaylist;
						// startIndex 0 and autoplay off, so handing the playlist over does not by
						// itself start playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay runs only when the player is stopped, or paused on another playlist;
				// the request is cleared either way so refreshList cannot fire it a second time.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The icons are redrawn because getShuffleMode and getRepeatMode may now fall back to
			// the service.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected (ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps the old reference, and onStart binds
			// again only when serviceBinding is also false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// cacheBound keeps onStart from binding again; selectCache is called before
			// mergeCache, naming the shared cache file first and this activity's own file second.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio629690_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName arg0)
		{
			cacheBound = false;
			// A lost cache connection also drops any pending playlist loader.
			pendingLoader = null;
		}
	};

	//INFO: Blinks the current time while playback is paused
	private BlinkController statusBlinker = new BlinkController(new Runnable()
	{
		// Each tick toggles the current-time label between visible and invisible; showStatusText
		// stops the blinker and forces the label visible again.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		// Updates the seek bar and time label from the player and reschedules itself every 1000 ms
		// only while the player is playing, so polling stops by itself after pause or stop.
		@Override
		public final void run ()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();

					// A position of -1 means the player has none yet; the label shows 0:00 instead
					// of a formatted -1.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Any cache status, downloaded or deleted broadcast redraws the whole list so row cache
	 * indicators update.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
				int playerType = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button, stops blinking and resets progress to 0:00
					// before the new track's position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						showStatusText();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// On stop the title is cleared unless it already shows the no-track text, so
					// that text is kept.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showStatusText();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// Playing re-reads duration and position from the service, which also restarts
					// the one-second progress polling.
					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						showStatusText();
						break;

					// Paused shows the play button and starts blinking; showStatusText is not
					// called here, so the blinking continues.
					case Paused:
						updatePlayPauseButtons(false);

						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so the row for the current track shows the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position arrives in the same unit as the seek bar maximum, which
					// refreshPlaybackState sets from getDuration.
					final int seekPosition = intent.getIntExtra
					(
						"com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0
					);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string; non-empty text is blanked while the
				// player is stopped and the title shows something else, so a stopped player shows
				// no stale track name.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the player has no playlist
				// or holds the old copy of this one, so the player receives the new copy only if
				// it was not busy with another playlist.
				final boolean switchPlaylists =
					(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				// Modes are read before replacement because getRepeatMode and getShuffleMode can
				// fall back to the playlist being replaced.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				//NOTE: This is the playlist loaded from storage
				Playlist loadedPlaylist = Audio629690_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The player first gets the new playlist with its current track carried over,
					// then the list adapter is updated.
					syncServicePlaylist(playlist);

					//NOTE: We must call this to update adapter with new data
					refreshList();
					updateModeIcons();
					// The freshly loaded playlist is written back through the manager.
					savePlaylist();

					if (switchPlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackState();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so a new one is built from the track
				// resources.
				expandPlaylist();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean switchPlaylists =
					(audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio629690_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					//INFO: We must call this to update adapter with new data
					refreshList();
					updateModeIcons();

					if (switchPlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshing();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs handling here; other statuses are ignored. valueOf
				// throws for a status that names no constant.
				String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Builds the share text for one item. Example: title Song, artist A, no album, year 1970 gives
	 * Song (A, 1970); a remote item appends its URL after a space. With no title the URL alone is
	 * used. The result is always the listening_to resource formatted with that text, even when the
	 * text is empty.
	 */
	private String formatItemText (AudioItem currentItem)
	{
		String text = "";

		if (currentItem != null)
		{
			final String currentTitle = currentItem.title;

			if (currentTitle != null && currentTitle.length() > 0)
			{
				text = currentTitle;
				final String currentArtist = currentItem.artist;
				final String currentAlbum = currentItem.album;
				final String currentYear = currentItem.year;
				final boolean hasArtist = (currentArtist != null && currentArtist.length() > 0);
				final boolean hasAlbum = (currentAlbum != null && currentAlbum.length() > 0);
				final boolean hasYear = (currentYear != null && currentYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";

					if (hasArtist)
					{
						text += currentArtist;

						if (hasAlbum)
						{
							text += ", " + currentAlbum;
						}

						if (hasYear)
						{
							text += ", " + currentYear;
						}
					}
					else if (hasAlbum)
					{
						text += currentAlbum;

						if (hasYear)
						{
							text += ", " + currentYear;
						}
					}
					else if (hasYear)
					{
						text += currentYear;
					}

					text += ")";
				}

				if (currentItem.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += currentItem.url;
				}
			}
			else
			{
				final String currentTrackURI = currentItem.url;

				if (currentTrackURI != null && currentTrackURI.length() > 0)
				{
					text = currentItem.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void requestStorageAndSetSound (int requestCode, int trackIndex)
	{
		// The request is stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads the track index from these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a confirm dialog is shown first; OK requests
			// the permission, cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick (final DialogInterface dialog, final int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingRequestCode is used because this callback
									// runs after the method has returned.
									ActivityCompat.requestPermissions(Audio629690.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel (final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission already granted: the sound is set at once. Codes 1, 2 and 3 map to
			// ringtone, notification and alarm; any other code does nothing.
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist (long maxAge)
	{
		// Asks the playlist manager to load the saved JSON playlist; maxAge in milliseconds is
		// passed through, and the result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent startPlaylistManager = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.action.LOAD",
			null, this, Audio629690_PlaylistManager.class);

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629690_playlist.json");
		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startPlaylistManager);
	}

	private void setTrackInfo (AudioItem currentItem, ShoutcastMetadata metadata)
	{
		String shoutcast;

		// The comparison is by identity with the shared empty metadata. With stream metadata, the
		// current song goes under the title after a blank line, and the status section lists
		// online state, listeners, peak, maximum and bitrate.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
				currentItem.title + newline + newline + metadata.getSongTitle() : currentItem.title;
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = currentItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so dialog 2 hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = currentItem.description;
	}

	void showTrackInfo (final AudioItem currentItem, final ShoutcastMetadata metadata)
	{
		// Clearing the task and pending item here marks the fetch as finished before the dialog
		// work is posted.
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Posted to the main-thread handler so the dialogs change on the UI thread: the
			// progress dialog 3 is removed, the fields are filled, and dialog 2 is shown.
			handler.post(new Runnable()
			{
				@Override
				public final void run ()
				{
					removeDialog(3);
					setTrackInfo(currentItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(currentItem.url);
				}
			});
		}
	}

	private void updateShuffleIcon (Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			// SHUFFLE keeps whatever drawable the button has and only gets the primary colour;
			// SEQUENTIAL resets the drawable and uses the inactive colour.
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = colorSecondary;
					break;

				case SHUFFLE:
					color = colorPrimary;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode (Playlist.ShuffleMode mode, String toast)
	{
		// The activity's playlist is shuffled in place when shuffle is turned on; switching to
		// sequential only changes the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The player's copy is shuffled only when its order differs from the activity's
			// playlist or there is none, so a copy shared with the activity is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored under PLAYLIST_MODE with commit, which writes synchronously;
				// loadShuffleMode reads it back by enum name.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void updateRepeatIcon (Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			// ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the primary
			// colour, OFF the inactive one.
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorSecondary;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = colorPrimary;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = colorPrimary;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String toast)
	{
		// The service gets the mode directly, the activity's playlist gets it as a field, and the
		// preference is written last so getRepeatMode returns it afterwards.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	private void showConfirmDialog
	(
		String text,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		// The same listener serves both buttons and tells them apart by the button argument; back
		// or touching outside goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons (boolean show)
	{
		// The pause button is shown only when requested and the player is on this playlist;
		// exactly one of play and pause is visible afterwards.
		show = (show && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFilePresent (String fileName)
	{
		// False when the cache service is unbound or the name is empty; otherwise the file is
		// checked at the path the cache service builds from the name.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getCachePath(fileName)).exists();
	}

	private boolean isNewHtml (String html)
	{
		// False for a null URL; otherwise true unless the URL equals the one stored in
		// lastBadHtml.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void requestWriteSettingsAndSet (int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// On OK the system write-settings screen for this package opens with request code 50;
		// onActivityResult then continues into the storage permission step with the stored
		// request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick (final DialogInterface dialog, final int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent startSelf = new Intent
							(
								Settings.ACTION_MANAGE_WRITE_SETTINGS
							);

							startSelf.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
							startActivityForResult(startSelf, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel (final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	//INFO: Hands the given playlist to the player, keeping the track the player is on
	private void syncServicePlaylist (Playlist newPlaylist)
	{
		// Nothing happens without a bound player or a new playlist. A player with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.sync();

				// When the player holds some other playlist than the activity's current one and it
				// is not a copy of the new one either, the method returns without touching the
				// player.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The player's index is kept when it still points at the track being played.
					// Otherwise the track is looked up in the new playlist by item and then by
					// URL; for example, if the playing track moved from index 4 to 2, indexOf
					// gives 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist records the player's state so rows can show it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast (String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text and reused, so a new message replaces the
			// one on screen.
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void applyThemeColor (int color)
	{
		// -1 asks for the colour to come from the toolbar theme; if that attribute is missing,
		// colorPrimary keeps its previous value.
		if (color == -1)
		{
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (attr != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attr));
				colorPrimary = color;
			}
		}
		else
		{
			colorPrimary = color;
		}

		// The inactive colour used for shuffle and repeat indicators is derived from the primary
		// colour when the toolbar theme is available, otherwise it equals the primary colour.
		colorSecondary = colorPrimary;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (attr != 0)
		{
			colorSecondary = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, attr), colorPrimary);
		}

		ImageView buttonIcon = (ImageView)findViewById(R.id.play);

		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.pause);

		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		TextView textLabel = (TextView)findViewById(R.id.track_title);

		if (textLabel != null)
		{
			textLabel.setTextColor(colorPrimary);
		}

		textLabel = (TextView)findViewById(R.id.time_current);

		if (textLabel != null)
		{
			textLabel.setTextColor(colorPrimary);
		}

		buttonIcon = (ImageView)findViewById(R.id.prev);

		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.next);

		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.indicator_shuffle);

		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
		}

		textLabel = (TextView)findViewById(R.id.time_total);

		if (textLabel != null)
		{
			textLabel.setTextColor(colorPrimary);
		}
	}

	private void setAsSound (final int trackIndex, final int soundType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, phone service for ringtones; the first failure shows a toast and stops.
		if (isExternalStorageMounted())
		{
			AudioItem selectedItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)), Toast.LENGTH_LONG)
						.show();
					}
					else
					{
						// hasPhoneService is false only when a telephony manager exists and
						// reports no phone type, as on a Wi-Fi-only tablet.
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
							return;
						}

						// The ringtone service receives the item, the playlist folder and the
						// sound type; its outcome is broadcast to SetRingtoneReceiver.
						final Intent serviceIntent = new Intent(this, SetRingtoneService.class);

						serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)), Toast.LENGTH_LONG)
			.show();
		}
	}

	private void setTotalTime (String time)
	{
		// The view is looked up lazily and cached; onStop does not clear this one.
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	private void playTrack (int index)
	{
		// The playlist's current index changes even when nothing can be played, so the list
		// selection still moves.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist, so the index must be valid for
		// the adapter's data.
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The service is started, not only bound, so it keeps playing after onStop unbinds;
			// the track index travels as an extra.
			Intent startPlayService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startPlayService.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
			startService(startPlayService);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// If the player is not bound yet, playTrack binds it, and the connection callback
			// refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startPlayService, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackState();
			}
		}
	}

	private void setCurrentTime (String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private static String getEventName ()
	{
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel (final int type)
	{
		int label;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(label);
	}

	private void setTrackTitle (String text)
	{
		// statusText is kept even when the view is missing, so other code can compare against it
		// and it can be saved on rotation.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist ()
	{
		// Publishes a playlist built from the resource path and current modes as the manager's
		// current playlist, then sends the resource array ids and file name; the manager answers
		// with PLAYLIST_EXPANDED or ERROR and, asked by SAVE_AFTER_EXPANDING, saves the result.
		// The refresh spinner runs until one of those broadcasts arrives.
		Intent startPlaylistManager = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio629690_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio629690/playlist_21";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio629690_PlaylistManager.setCurrentPlaylist(builder.build());

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio629690_track_files);

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio629690_track_titles);

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio629690_track_descriptions);

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio629690_track_types);

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
			"Audio629690_playlist.json");

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startPlaylistManager);
		startRefreshing();
	}

	private void refreshList ()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on the first call and reused afterwards with the new playlist, so
		// the list keeps its state across updates.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio629690));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only when the player is stopped, or paused on another
				// playlist. In any other case it would cut into playback the user started from
				// elsewhere.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				// Same rule as above, but always starting at track 0.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was requested, so autoPlayPending stays as it is.
				return;
			}

			// Reached after either autoplay branch, so the pending launch autoplay is consumed
			// even when playback did not start.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs ()
	{
		// Preferences file for playback modes, separate from the activity preferences that hold
		// the list position.
		final String name_ = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
		return getSharedPreferences(name_, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode ()
	{
		// loadRepeatMode returns null only when there is no preferences object; otherwise it
		// yields the stored mode or OFF, so the playlist and service fallbacks apply only in that
		// case.
		Playlist.RepeatMode result = loadRepeatMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode ()
	{
		Playlist.ShuffleMode result = loadShuffleMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatMode ()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a RepeatMode name.
		return prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode ()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a ShuffleMode name; the default is
		// SEQUENTIAL.
		return prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListPosition ()
	{
		// Uses the activity's own preferences, where saveListPosition writes listIndex.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition ()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, as for an empty list, is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// Player state and current track index are saved next to the scroll
						// position when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar ()
	{
		// The seek bar is looked up again when onStop has cleared it.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private boolean isPlayingThisPlaylist ()
	{
		// False when the player or playlist is missing; otherwise the player's playlist must be
		// the same playlist as this activity's.
		return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings ()
	{
		// Before Android M the write-settings permission is granted at install, so no check is
		// needed.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	private boolean hasPhoneService ()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted ()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void startRefreshing ()
	{
		boolean needProgress;

		// With the refresh item present, its action view becomes a spinning ProgressBar; without
		// it, refreshSpinning asks onCreateOptionsMenu to start the spinner once the menu exists.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			needProgress = false;
		}
		else
		{
			needProgress = true;
		}

		refreshSpinning = needProgress;
	}

	private void stopRefreshing ()
	{
		// Restores the normal refresh icon and clears the pending-spinner flag.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}

		refreshSpinning = false;
	}

	private void refreshPlaybackState ()
	{
		// The seek bar is looked up on every call because onStop clears it and the view can change
		// after recreation.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The bar's maximum is the track duration, so positions from the service and
					// from POSITION_CHANGED can be applied directly.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when nothing meaningful is shown
					// yet, so an error message already on screen is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					String timeString;

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}

					setCurrentTime(timeString);

					int totalTime = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					// Starts the one-second progress polling; progressRunnable keeps rescheduling
					// itself while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on each refresh; only user drags seek, and only while
				// the player is still on this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch (SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch (SeekBar seekBar) { }

					@Override
					public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// Shows pause while playing, play otherwise, and returns before the reset below.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// The player is not on this playlist: the bar is disabled and reset, the title shows
			// no track, and the list is redrawn without player state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showStatusText();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist ()
	{
		Intent startPlaylistManager = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.action.SAVE",
			null, this, Audio629690_PlaylistManager.class);

		startPlaylistManager.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
			"Audio629690_playlist.json");

		//NOTE: The playlist manager saves the playlist handed over here
		Audio629690_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startPlaylistManager);
	}

	private void updateModeIcons ()
	{
		// Uses the resolved modes, so the icons match the stored preferences even before any
		// playlist exists.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showStatusText ()
	{
		// Needs both the blinker and the time view; the label is forced visible in case blinking
		// left it hidden.
		if (statusBlinker != null && timeCurrentView != null)
		{
			statusBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackClick (int index)
	{
		// Negative indexes, such as an unbound row position, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		String category = getEventName();
		// The analytics names are computed here but not passed on in this method.
		String action = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu (ContextMenu menu, int position)
	{
		// The group id of each entry encodes the action and the item id carries the track
		// position; onContextItemSelected dispatches on the group. Invalid positions produce an
		// empty menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track info entry is offered only when the item exists; otherwise the header
				// uses the generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is hidden on devices without phone service, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Cache entries (download, cancel, delete) are offered only for cacheable items.
			if (item != null && item.isCacheable())
			{
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString(R.string.Audio629690_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () { return false; }

	@Override
	protected boolean isParentReachable ()
	{
		// Delegates to the shared helper with the theme name material.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 is the return from the write-settings screen; if the permission is now
		// granted, the stored sound request continues into the storage step, otherwise it is
		// dropped. super is called for every request code.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick (View view)
	{
		if (view != null)
		{
			// Play hands the activity's playlist to the player and starts at its current index, or
			// 0 without a playlist; pause and stop forward the player's own actions. Nothing
			// happens while the player is unbound.
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						final int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", startTrack);
						intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
						startService(intent);
						final String action = getEventName();
						final String category = getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// With the player on this playlist, previous and next are sent to the service;
				// otherwise only the local selection moves and the list is redrawn.
				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
					break;

				// Shuffle toggles between SEQUENTIAL and SHUFFLE using the resolved mode, so a
				// stored preference decides which way it flips.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
				// each step.
				case R.id.indicator_repeat:
					switch (getRepeatMode())
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// The item id carries the track position; -1 means the item did not come from a track row
		// and goes to super.
		final int itemId = item.getItemId();
		final boolean isContextMenuItem = (itemId != -1);

		if (isContextMenuItem)
		{
			switch (item.getGroupId())
			{
				// Sound entries need write-settings permission first; without it
				// requestWriteSettingsAndSet starts the settings round trip before the storage
				// step.
				case 1:
					//INFO: Ringtone sound
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(1, itemId);
						}
						else
						{
							requestWriteSettingsAndSet(1, itemId);
						}
					}
					break;

				case 2:
					//INFO: Notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(2, itemId);
						}
						else
						{
							requestWriteSettingsAndSet(2, itemId);
						}
					}
					break;

				case 3:
					//INFO: Alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(3, itemId);
						}
						else
						{
							requestWriteSettingsAndSet(3, itemId);
						}
					}
					break;

				case 4:
					//INFO: Share
					if (shareEnabled)
					{
						// The share text comes from formatItemText; the app-name fallback applies
						// when that text is empty.
						String result = "";
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(itemId);

							if (trackItem != null)
							{
								result = formatItemText(trackItem);
								int len = result.length();

								if (len == 0)
								{
									result = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, result);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case 6:
					//INFO: Show track info
					if (playlist != null)
					{
						final AudioItem trackInfoItem = playlist.getItem(itemId);

						if (trackInfoItem != null)
						{
							// showDialog(3) makes onPrepareDialog start the info fetch for
							// pendingItem; the finished fetch replaces it with dialog 2.
							pendingItem = trackInfoItem;
							showDialog(3);
						}
					}
					break;

				case 11:
				{
					//INFO: Download to cache and play
					boolean downloadStarted = false;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own code from RequestCodes.next(), so
							// one does not replace another with an equal intent.
							final int requestCode = RequestCodes.next();
							final Playlist currentPlaylist = playlist;
							String title = trackItem.title;
							// The play intent carries the track index, playlist id, manager
							// prefix, title and a pending load intent, so playback can start after
							// the download completes even if this activity is gone.
							Intent playerIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", itemId);
							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
								Audio629690_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
							}

							Intent playlistIntent = Audio629690_PlaylistManager.createLoadIntent
							(
								this, "Audio629690_playlist.json"
							);

							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService
							(
								this,
								requestCode,
								playerIntent,
								0
							);

							if (pendingIntent != null)
							{
								// With the cache service bound the download starts directly;
								// otherwise the same request goes to the service as a DOWNLOAD
								// intent with autoplay on.
								if (cacheService != null)
								{
									cacheService.download(trackItem.url, false, true, pendingIntent);
									downloadStarted = true;
								}
								else
								{
									//INFO: Cache service not bound, so hand the request over by intent
									Intent startSelf = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									startSelf.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", trackItem.url);
									startSelf.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
									startSelf.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(startSelf);
									downloadStarted = true;
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					if (downloadStarted)
					{
						final String action = getEventName();
						final String category = getActivityTitleForAnalytics();
					}
					break;
				}

				case 12:
					//INFO: Queue for download
					if (playlist != null)
					{
						final AudioItem trackItem = playlist.getItem(itemId);

						// Queues a download without autoplay, and only for cacheable items that
						// are not live streams.
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(trackItem.url);
							}
							else
							{
								//INFO: Cache service not bound, so hand the request over by intent
								Intent startSelf = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								startSelf.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", trackItem.url);
								startSelf.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
								startService(startSelf);
							}
						}
					}
					break;

				case 13:
					//INFO: Cancel download
					if (playlist != null && cacheService != null)
					{
						// Cancelling needs a bound cache service; without one this entry does
						// nothing.
						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null)
						{
							cacheService.cancelDownload(trackItem.url);
						}
					}
					break;

				case 14:
				case 15:
				{
					//INFO: Play track
					playTrack(itemId);
					final String action = getEventName();
					final String category = getActivityTitleForAnalytics();
					break;
				}

				case 16:
					//INFO: Pause stream
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent startSelf = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startSelf);
					}
					break;

				case 17:
					//INFO: Stop stream
					if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent startSelf = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startSelf);
					}
					break;

				case 18:
					// Resets saved progress for the row to 0; when it is the player's current
					// track, the player also seeks to 0. The list is redrawn only when something
					// changed.
					if (audioService != null && playlist != null)
					{
						boolean update = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(itemId), 0);
							}

							update = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(itemId), 0);
							update = true;
						}

						if (update)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					//INFO: Remove from cache
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null)
						{
							// Without a bound cache service the delete is sent as an intent, so it
							// still happens.
							if (cacheService == null)
							{
								Intent startSelf = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

								startSelf.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", trackItem.url);
								startService(startSelf);
							}
							else
							{
								cacheService.deleteFromCache(trackItem.url);
							}
						}
					}
					break;

				default:
					// Unknown groups go to super, and handled groups return true.
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate (Bundle savedState)
	{
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629690_activity_title);
		// The controls layout is inflated into the stub; NO_ID lets the inflated view keep the id
		// from its own layout.
		final ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);

		if (viewstub != null)
		{
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(View.NO_ID);
			final View stubView = viewstub.inflate();

			if (stubView == null)
			{
				viewstub.setVisibility(View.GONE);
			}
		}

		// Buttons that are not in the layout are skipped; every button present sends its clicks to
		// onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The recycler must exist in the content layout because it is dereferenced without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//INFO: Set the general theme
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean restored = false;

		// Restores dialog and refresh state; restored becomes true when the info dialog was
		// showing or a fetch was in progress, which later forces a fresh playlist load.
		if (savedState != null)
		{
			restored = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restored;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restored = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of track 0 applies only to a fresh launch that did not come from a
		// notification.
		autoPlayPending = (savedState == null && !fromNotification);

		// If the manager is idle, an expandable playlist is loaded from storage and otherwise
		// built at once from the resource arrays. If the manager is busy, its broadcast will
		// deliver the playlist; a fresh start only recomputes whether the refresh item is needed,
		// and the spinner starts during an expansion.
		if (!Audio629690_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629690_track_types,
				R.array.Audio629690_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = 86400000L;//24H
				// 0 is passed instead of the 24-hour limit when a track-info dialog or fetch is
				// being restored.
				maxAge = (restored || showingTrackInfo) ? 0L : maxAge;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio629690/playlist_21";
				builder = builder.withResources(this,
					R.array.Audio629690_track_files,
					R.array.Audio629690_track_titles,
					R.array.Audio629690_track_descriptions,
					R.array.Audio629690_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// The directly built playlist is shown at once; refreshList also handles any
				// autoplay request.
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629690_track_types,
					R.array.Audio629690_track_files);

				refreshNeeded = playlistExpandable;
			}

			if (Audio629690_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the rotation at creation.
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (disp != null)
		{
			displayRotation = disp.getRotation();
		}

		// -1 asks applyThemeColor to take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog (int flags)
	{
		Dialog dialog;

		// Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
		// wait spinner, whose cancel stops the running fetch and removes the dialog so the next
		// showDialog(3) builds a fresh one.
		switch (flags)
		{
			case 2: //INFO: Track/Stream info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick (final DialogInterface dialog, final int button)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3: //INFO: 'Please wait' progress dialog
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(flags);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon when enabled and removed
		// otherwise.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy ()
	{
		// A running info fetch is cancelled so its callback does not act on a destroyed activity;
		// the player reference is dropped.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This entry always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
				handled = true;
				break;

			case R.id.share:
			{
				String text = "";

				// Prefers the player's now-playing text, adding the URL for a remote track;
				// without a player track it uses the playlist's current item, and an empty result
				// falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem trackItem = audioService.getCurrentItem();

					if (trackItem != null && trackItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += trackItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatItemText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before re-expanding so it can be restored after the
				// new list arrives.
				saveListPosition();
				expandPlaylist();
				String category = getEventName();
				String action = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent startPlayService = new Intent(
					audioService.getStopAction(), null, this, audioService.getClass());

					startService(startPlayService);
				}

				handled = true;
				break;

			default:
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position and player state for the next launch.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog (final int dialogId, final Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		// Dialog 2 is filled from the trackInfo fields; each section's heading, line and text are
		// hidden together when its value is empty.
		switch (dialogId)
		{
			case 2: //INFO: Track/Stream info dialog
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
					{
						CharSequence title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);

						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Scrolling is posted so it runs after layout; before layout the
								// saved offset would be clamped to zero.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run ()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: //INFO: 'Please wait' progress dialog
				// Dialog 3 starts the fetch for pendingItem: live streams use StreamInfoTask2
				// unless the URL matches lastBadHtml, assets use AssetInfoTask, and other tracks
				// use StreamInfoTask. A null pendingItem posts the error runnable.
				if (pendingItem != null)
				{
					final AudioItem trackItem = pendingItem;

					if (trackItem.type.isLiveStream())
					{
						if (isNewHtml(trackItem.url))
						{
							pendingItem = trackItem;

							Audio629690MetadataDownloadListener callback = new Audio629690MetadataDownloadListener(this, trackItem);

							StreamInfoTask2 newTask = new StreamInfoTask2(callback);
							infoTask = newTask;
							newTask.execute(new String[] { trackItem.url });
						}
						else
						{
							// A URL that matches lastBadHtml skips the network fetch and shows the
							// info with empty metadata.
							showTrackInfo(trackItem, ShoutcastMetadata.empty());
						}
					}
					else
					{
						pendingItem = trackItem;

						Audio629690TrackInfoLoadedCallback callback = new Audio629690TrackInfoLoadedCallback(this, trackItem);

						if (trackItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							infoTask = assetInfoTask;

							try
							{
								String key = trackItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is prefixed with the playlist folder when one is
								// set; for example folder f and URL a.mp3 open f/a.mp3.
								String expandedKey = folder != null && !"".equals(folder) ?
									folder + "/" + key : key;
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(expandedKey) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and
								// the fallback runnable shows what is known about the track.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Audio629690TrackInfoFallbackRunnable(this, trackItem));
								}
							}
						}
						else
						{
							StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { trackItem.url });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Audio629690TrackInfoErrorRunnable(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (final Menu menu)
	{
		// Checks the submenu entries that match the resolved shuffle and repeat modes, so the menu
		// reflects stored preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int menuItem = playlistMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = submenu.findItem(menuItem);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItem = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = submenu.findItem(menuItem);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult
	(
		int requestCode, String permissions[], int[] grantResults
	)
	{
		// Codes 1 to 3 belong to the sound flow and use the stored track index; other codes go to
		// super. Both pending fields are cleared afterwards in every case, granted or not.
		switch (requestCode)
		{
			case 1:
				//INFO: ringtone
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				//INFO: notification sound
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				//INFO: alarm sound
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart ()
	{
		super.onRestart();

		// For expandable playlists the manager's last status decides what to do: EXPANDED
		// re-expands and SAVED reloads with the 24-hour limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio629690_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the recreation as a configuration change; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// pendingItem is parcelled only when a fetch is in progress, so onCreate can restart it.
		if (pendingItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept in the field but not saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onStart ()
	{
		super.onStart();

		// The player type is read from preferences on each start; the intents in this activity
		// send PLAYER_TYPE 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player with the START action unless a bind is done or in flight; the
		// connection callback then syncs playlist and UI.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startPlayService = new Intent
			(
				"com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class
			);

			startPlayService.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
			bindService(startPlayService, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// them, so repeated starts never register twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629690.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache service is bound on every start when not bound; onStop unbinds it.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Refreshes the UI from whatever is bound now; the player connection refreshes again once
		// it arrives.
		refreshPlaybackState();
	}

	@Override
	public void onStop ()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistExpandable && !Audio629690_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also clears serviceBinding, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Cached views are dropped so the next lookups fetch them again, and any spinner is
		// stopped.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady (final int vibrantSwatchColor, final int mutedSwatchColor)
	{
		// A vibrant colour of -1 leaves the controls background alone; the muted colour goes to
		// applyThemeColor, where -1 means use the theme colour.
		if (vibrantSwatchColor != -1)
		{
			controlsColor = vibrantSwatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColor(mutedSwatchColor);
	}

	@Override
	protected void onUserLeaveHint () { }

	@Override
	protected void setContentView ()
	{
		// Supplies audio_main as the layout that onCreate expects to contain the recycler, music
		// controls stub and ad layout.
		setContentView(R.layout.audio_main);
	}
}
