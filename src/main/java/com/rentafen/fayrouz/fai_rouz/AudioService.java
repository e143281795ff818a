/*
 * Playback state lives on the main thread. onStartCommand, the MediaPlayer callbacks and the
 * posted playlist callbacks all change the same fields, and every change of state goes through
 * setState, which copies it into the playlist, broadcasts it and redraws the notification. A PLAY
 * for a playlist the service does not hold waits in the autoPlay fields while that list loads;
 * onPlaylistLoaded then adopts the list and plays. Each play builds a new MediaPlayer, and the
 * callbacks ignore any other player, so late events from a released one are dropped. Sources are
 * tried in order: assets, then the download cache, then the url itself.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. The screens bind to it, start it with the
 * actions below, and hear its state through local broadcasts. While a track is loaded it keeps an
 * ongoing notification with play, pause, stop and next actions; tapping it opens the screen that
 * owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.rentafen.fayrouz.fai_rouz.audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	static final String BROADCAST_STATE_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_SEEK_POSITION = "com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION";
	static final String EXTRA_STATE = "com.rentafen.fayrouz.fai_rouz.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE";
	/**
	 * Put on the intent that opens the playlist's screen from the notification.
	 */
	static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * The index of the cache the screens register with AudioCacheService; a track downloaded there
	 * is played from its file.
	 */
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the playlist managers' static calls.
	 */
	private static AudioService instance;
	/**
	 * Playlist callbacks are posted here, so they change the service's fields on the main thread
	 * whatever thread the managers call from.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The track a PLAY without TRACK_INDEX starts, and the one an autoplay for a playlist that is
	 * still loading starts once the list arrives.
	 */
	public int startIndex;
	/** The index of the track the player holds; the screens move the playlist's index before PLAY. */
	private int playingIndex = -1;
	/**
	 * Set by a PLAY for a playlist other than the held one, together with autoPlayPlaylistId;
	 * cleared when that list arrives or by setAutoPlay(false).
	 */
	private boolean autoPlay;
	private String autoPlayPlaylistId;

	private Playlist playlist;
	/**
	 * The service keeps the repeat mode itself so it carries over to a new playlist; setPlaylist
	 * copies it into each list.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer; position, duration, seek, pause and
	 * resume check it before they touch player.
	 */
	private boolean prepared;
	/**
	 * Recomputed on every play; it is true only when the url is played directly and is http or
	 * https.
	 */
	private boolean streaming;
	private LocalBroadcastManager broadcaster;

	/**
	 * A playlist manager has loaded a list. If a PLAY for that list is waiting for it, the list
	 * becomes the service's and the waiting track starts.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The checks run when the post executes, not at call time, so a list that arrives after
		// setAutoPlay(false), or one with another id, is ignored.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && service.autoPlay &&
						loaded.id.equals(service.autoPlayPlaylistId)) {
					service.setPlaylist(loaded);
					// autoPlay is cleared before play, so the same list loading a second time does
					// not restart the track.
					service.autoPlay = false;
					service.play(service.startIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded a list. An expanded list is loaded as well.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A playlist callback posted before this point finds no instance and is dropped.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A newer instance may already have replaced this one, so the reference is cleared only
		// while it still points here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action below, so the method only returns.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// hasIndex tells an explicit TRACK_INDEX apart from the startIndex default; a PLAY
			// without an index resumes whatever track is paused.
			boolean hasIndex = intent.hasExtra(EXTRA_TRACK_INDEX);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming the held playlist, or naming none, is handled here at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// An autoplay for another screen's list: have its manager load the list first.
				autoPlay = true;
				autoPlayPlaylistId = playlistId;
				startIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Without a load intent, the PLAY waits until some manager loads that list.
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else if (state == PlaybackState.Paused && playlist != null && (!hasIndex || index == playingIndex)) {
				// Reached when paused with no index or with the paused index: paused on track 3,
				// PLAY with index 3 resumes, while index 5 falls through and starts track 5.
				resume();
			} else if (!(state == PlaybackState.Playing && playlist != null && index == playingIndex)) {
				// A PLAY for the track already playing is ignored; every other case, Preparing
				// included, starts the track anew.
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				// play runs only when advance returns true; otherwise the current track goes on.
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		// With START_NOT_STICKY, a service killed by the system is not recreated until something
		// starts it again.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a list. The track playing goes on until another one is asked for.
	 */
	public void setPlaylist(Playlist playlist) {
		if (playlist == null || !playlist.isSamePlaylist(this.playlist)) {
			// A different list, or none, sets playingIndex to -1, so no PLAY index matches the old
			// track.
			playingIndex = -1;
		}
		this.playlist = playlist;
		if (playlist != null) {
			// The new list takes the service's repeat mode and player state, so it reflects the
			// player from the start.
			playlist.repeatMode = repeatMode;
			playlist.playerState = state;
		}
	}

	/**
	 * Whether a PLAY that is waiting for its playlist to load still starts it.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded: preparing, playing or paused.
	 */
	public boolean hasTrack() {
		// A playlist whose getCurrentItem gives null counts as no track, even while the player
		// runs.
		return state != PlaybackState.Stopped && getCurrentItem() != null;
	}

	/**
	 * The track playing comes from the network rather than from the assets or the cache.
	 */
	public boolean isStreaming() {
		return hasTrack() && streaming;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = hasTrack() ? getCurrentItem() : null;
		if (item == null) {
			return "";
		}
		// An untitled track shows its url.
		return item.title.length() > 0 ? item.title : item.url;
	}

	/**
	 * @return the position in the track in milliseconds, or -1 without a prepared track
	 */
	public int getCurrentPosition() {
		// player is non-null whenever prepared is true, because releasePlayer clears prepared
		// before it drops the player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the length of the track in milliseconds, or -1 without a prepared track
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent update = new Intent(BROADCAST_POSITION_CHANGED);
			// The broadcast carries the position asked for, not the one MediaPlayer ends up at.
			update.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(update);
		}
	}

	/**
	 * Starts the track at the index, or the first one to play when the index is not valid.
	 */
	void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// For an invalid index such as -1, the list resets and advance picks the track to play
		// under the list's own modes.
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		// The old player is released before the new one is made, so its late callbacks fail the mp
		// != player check.
		releasePlayer();
		playlist.setCurrentIndex(index);
		playingIndex = index;
		AudioItem item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing and the track change are broadcast before the source is set, so a failure
		// below follows them with Stopped and an error.
		setState(PlaybackState.Preparing);
		Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
		changed.putExtra(EXTRA_TRACK_INDEX, index);
		broadcast(changed);
		broadcastNowPlayingText();
		try {
			// streaming is reset first, so an asset or cached track never keeps the previous
			// track's value.
			streaming = false;
			if (item.isAsset()) {
				// Assets live under the playlist's folder: folder "songs" and url "a.mp3" open
				// "songs/a.mp3"; an empty folder uses the url alone.
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// A downloaded copy is preferred; anything else, a path or a url, goes to
				// MediaPlayer as given.
				String cached = getCachedPath(item.url);
				if (cached != null) {
					player.setDataSource(cached);
				} else {
					streaming = item.isRemote();
					player.setDataSource(item.url);
				}
			}
			// prepareAsync returns at once; playback starts in onPrepared, or onError reports the
			// failure.
			player.prepareAsync();
		} catch (IOException e) {
			// IOException comes from opening the asset or setting the source; RuntimeException
			// covers MediaPlayer's IllegalStateException and IllegalArgumentException.
			failed(item);
		} catch (RuntimeException e) {
			failed(item);
		}
	}

	/**
	 * The file of a downloaded track, or null.
	 */
	private static String getCachedPath(String url) {
		// Only the cache registered as audio_cache.dat is consulted; until it is registered, every
		// remote track streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_INDEX_FILENAME);
		if (cache != null && cache.isDownloaded(url)) {
			String path = cache.getPath(url);
			// An entry marked downloaded whose file is gone is ignored, and the url plays instead.
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void resume() {
		// pause and resume act only when prepared and in the matching state, so a repeated PAUSE
		// or PLAY from the notification changes nothing.
		if (prepared && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (prepared && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
	}

	private void releasePlayer() {
		// prepared is cleared even with no player, keeping it true only while player is set.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Drops callbacks from a player that a newer play() has released.
		if (mp != player) {
			return;
		}
		prepared = true;
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the list moves on under its repeat and shuffle modes, or stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			failed(getCurrentItem());
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	private void failed(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST_ERROR);
		// The message names the track's title, else its url, else nothing when no item is known.
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track,
				item != null && item.title.length() > 0 ? item.title : item != null ? item.url : ""));
		broadcast(error);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist's playerState follows every change the service makes.
			playlist.playerState = newState;
		}
		Intent update = new Intent(BROADCAST_STATE_CHANGED);
		update.putExtra(EXTRA_STATE, newState.name());
		update.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(update);
		updateNotification();
	}

	private void broadcastNowPlayingText() {
		Intent update = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		update.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(update);
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	private PendingIntent actionIntent(String action) {
		Intent intent = new Intent(action, null, this, AudioService.class);
		// Using the action's hash as the request code keeps each action's PendingIntent separate.
		return PendingIntent.getService(this, action.hashCode(), intent, immutable());
	}

	private static int immutable() {
		// FLAG_IMMUTABLE exists from API 23; older versions get no flag.
		return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	/**
	 * Posts the playback notification while a track is loaded and takes it down when stopped.
	 */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// stopForeground(true) also removes the notification.
			stopForeground(true);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists keeps it, so this can run on every update.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.btn_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true);
		if (playlist != null && playlist.name.length() > 0) {
			Intent open = new Intent();
			// The playlist's name is used as the class name of the screen to open.
			open.setClassName(this, playlist.name);
			open.putExtra(EXTRA_FROM_NOTIFICATION, true);
			// SINGLE_TOP reuses the screen when it is already on top instead of stacking another
			// one.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
					immutable() | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The first action switches: pause while playing, play while preparing or paused.
		if (state == PlaybackState.Playing) {
			builder.addAction(R.drawable.btn_pause, getString(R.string.audio_action_pause), actionIntent(ACTION_PAUSE));
		} else {
			builder.addAction(R.drawable.btn_play, getString(R.string.audio_action_play), actionIntent(ACTION_PLAY));
		}
		builder.addAction(R.drawable.btn_stop, getString(R.string.audio_action_stop), actionIntent(ACTION_STOP));
		builder.addAction(R.drawable.btn_next, getString(R.string.audio_action_next), actionIntent(ACTION_NEXT));
		Notification notification = builder.build();
		// Calling startForeground on every update both posts the new notification and keeps the
		// service in the foreground.
		startForeground(NOTIFICATION_ID, notification);
	}
}
