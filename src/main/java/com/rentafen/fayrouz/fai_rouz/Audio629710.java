/*
 * Shows one audio playlist with playback controls and drives three services: a player service and
 * an audio cache service, both bound while the activity is started, and a playlist manager reached
 * through intents and local broadcasts. onCreate either builds the playlist at once from resource
 * arrays, or asks the manager to load a saved JSON copy. A failed load leads to an expansion, and
 * the PlaylistManagerReceiver adopts each result into `playlist`, passes it to the player service
 * and redraws the list. The player and cache services report back through local broadcasts that
 * update the seek bar, title, play/pause buttons and rows. Shuffle and repeat modes are stored in
 * a named preferences file and take precedence over the playlist's own fields. Setting a track as
 * a ringtone, notification or alarm sound goes through a write-settings step and then a storage
 * permission step, with the pending choice kept in fields between the callbacks.
 */
package com.rentafen.fayrouz.fai_rouz;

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

/**
 * A customized activity for playing audio files
 */
public class Audio629710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener  {

	/*
	 * PRIVATE CONSTANTS
	 */
	private static final int ANDROID_6_0 = 23;
	/**
	 * Managed dialog ids for showDialog and removeDialog. DIALOG_PROGRESS starts the track info
	 * fetch in onPrepareDialog, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids. onCreateTrackContextMenu puts the track position in each item's id,
	 * so onContextItemSelected switches on the group and reads the position back from the id.
	 */
	private static final int MENU_CONTEXT_RINGTONE = 1;
	private static final int MENU_CONTEXT_NOTIFICATION = 2;
	private static final int MENU_CONTEXT_ALARM = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_CACHE_AND_PLAY = 11;
	private static final int MENU_CONTEXT_CACHE = 12;
	private static final int MENU_CONTEXT_CANCEL_CACHE = 13;
	private static final int MENU_CONTEXT_PLAY = 14;
	private static final int MENU_CONTEXT_PLAY_CURRENT = 15;
	private static final int MENU_CONTEXT_PAUSE = 16;
	private static final int MENU_CONTEXT_STOP = 17;
	private static final int MENU_CONTEXT_RESET = 18;
	private static final int MENU_CONTEXT_PURGE_TRACK = 19;

	/**
	 * Request codes for the storage permission request. The same values are stored in
	 * pendingPermissionType and passed as the type to setSoundWithPermission;
	 * onRequestPermissionsResult maps each one to a RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Keys of the instance-state Bundle written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_DIALOG_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String IS_PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Keys inside the mode preferences file returned by getModePreferences; the values are enum
	 * names.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); passed as the maximum age when loading the
	 * saved playlist file.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/*
	 * PRIVATE STATIC VARIABLES
	 */
	private static boolean flagEnabled = true;
	/**
	 * Shared by all instances; only used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/*
	 * DATA MEMBERS
	 */
	int appNameResId = -1;

	/*
	 * PRIVATE VARIABLES
	 */
	private int toolbarColor;

	/**
	 * The four receivers are registered in onStart and unregistered and set to null in onStop, so
	 * a null field means not registered.
	 */
	private LocalBroadcastManager localBroadcastManager; /** Broadcast manager */
	private AudioServiceReceiver audioServiceReceiver; /** Audio service receiver */
	private SetRingtoneReceiver ringtoneReceiver; /** Ringtone receiver */
	private PlaylistManagerReceiver playlistManagerReceiver; /** Playlist manager receiver */
	private AudioCacheServiceReceiver cacheReceiver; /** Cache receiver */

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll position in
	 * onSaveInstanceState.
	 */
	private View trackInfoView; /** Track info dialog */
	int trackInfoScrollY; /** Scroll position of track info dialog */
	/**
	 * Filled by showTrackInfo, shown by onPrepareDialog, and carried across recreation through the
	 * Bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription; /** Track information */

	protected RecyclerView recyclerView; /** Recycler view */
	/**
	 * Track whose info is being fetched. It is saved under GETTING_TRACK_INFO and cleared when the
	 * result is shown or the progress dialog is cancelled.
	 */
	AudioItem pendingInfoItem; /** Pending info item */
	TrackInfoTask infoTask; /** Track info task */
	boolean showingTrackInfo; /** Showing track info dialog */
	/**
	 * isDifferentFromLastHtml compares a live stream's url with this value; when they are equal,
	 * onPrepareDialog shows empty metadata instead of starting a fetch.
	 */
	volatile String lastBadHtml; /** Last address whose info page could not be read */

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. Other methods
	 * compare it with the no_track string.
	 */
	private String statusText;
	private boolean playlistExpandable; /** Playlist is expandable */
	private Playlist playlist; /** Current playlist */
	/**
	 * Both are -1 when nothing is pending. They are set before any permission step and cleared
	 * once that step is granted, refused or cancelled.
	 */
	private int pendingPermissionType = -1; /** Pending permission request */
	private int pendingTrackIndex = -1; /** Pending track index */
	private PlaylistLoader serviceTask;
	private AudioCacheService audioCacheService; // AudioCache service
	private boolean cacheServiceBound; // true if the AudioCache service is bound, false otherwise
	private CacheSyncTask cacheTask; // Task to sync the playlist with audio cache
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start at the same value and are replaced by applyThemeColors once theme colours are
	 * known.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913; // Colors for "active" and "inactive" onscreen widgets
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops onStart from binding
	 * again while a bind is still in flight. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false; // true if the player service is bound, false otherwise
	private boolean bindRequested = false; // true if we requested to bind to the player service, false otherwise
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true; // Flags to enable/disable various features
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * True on a fresh launch not opened from a notification; cleared once refreshPlaylistView or
	 * onServiceConnected has acted on it.
	 */
	private boolean autoPlayPending; // Pending auto-play
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig; // Retaining config for orientation change

	protected LinearLayoutManager layoutManager; /** Linear layout manager */
	private MenuItem refreshItem;
	/**
	 * refreshSpinning means a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu starts it. refreshNeeded decides whether the refresh item is kept in the
	 * menu at all.
	 */
	private boolean refreshSpinning; // Whether we want progress spinning in the action bar
	private boolean refreshNeeded; // Whether we need the refresh button
	/**
	 * Flipped on each blinker tick, so the current time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false; // Blink visible flag
	private SeekBar seekBar; // Seek bar
	private TextView currentTimeView; // Current playback time
	private TextView totalTimeView; // Total duration
	private TextView titleView; // Now playing text
	private ImageButton playButton; // Play button
	private ImageButton pauseButton; // Pause button
	/**
	 * Created on the thread that constructs the activity; info results are posted through it so
	 * dialog changes happen on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * lastRotation is read from the display in onCreate. autoPlayTrack comes from the launching
	 * intent's "AutoPlayTrack" extra, and -1 means none.
	 */
	private int lastRotation = -1, autoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * Keeps the activity and the player service on the same playlist once the bind completes, then
	 * runs any auto-play the launch asked for.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the binder's serviceRef; the null checks that
			// follow allow for it being absent.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist is reconciled, so the controls first show the service's
			// current state.
			refreshPlaybackUi();
			// A service paused on this playlist makes the current time blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding no tracks takes this playlist from index 0, without starting
				// playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// Auto-play runs here when the bind finishes after the playlist is ready. A track
				// index from the launching intent wins over the default of track 0. Both flags are
				// cleared so that refreshPlaylistView does not start playback a second time. As
				// there, playback starts only when the service is stopped, or paused on a
				// different playlist.
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// These read the stored preferences first, so the indicators show the saved modes
			// rather than the playlist's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Links the activity to the audio cache service. On connect it selects the shared cache file
	 * and merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio629710_cache.dat");
		}
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Losing the cache service also drops serviceTask.
			serviceTask = null;
		}
	};
	/**
	 * Each tick toggles the current time view's visibility. It is started when playback pauses on
	 * this playlist and stopped by stopBlinking.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and time text to the service's position and re-posts itself every 1000 ms
	 * while the service is playing, so it stops by itself once playback stops. A position of -1
	 * shows the text 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/** Set ringtone receiver */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
			}
		} // onReceive
	} // SetRingtoneReceiver

	/**
	 * Builds the "listening to" text for a track
	 * 
	 * @return String
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// The bracket is added only if at least one detail exists, and a comma comes only
				// before the second and third details.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += item.album;
						if (hasArtist) details += ", " + item.artist;
						if (hasYear) details += ", " + item.year;
					}
					else if (hasArtist) {
						details += item.artist;
						if (hasYear) details += ", " + item.year;
					}
					else if (hasYear) {
						details += item.year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (((title.length() > 0) ? title + " " : title) + item.url) : title;
			}
			else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	} // getListeningText

	/**
	 * Second permission step for setting a sound. It records the pending type and track first,
	 * because the dialog and permission callbacks only see those fields. If external storage write
	 * permission is missing, it requests it, after a rationale dialog where the platform asks for
	 * one, and returns. onRequestPermissionsResult then finishes the job. With the permission
	 * held, it maps the type to a RingtoneManager type, calls setRingtone and clears the pending
	 * state.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(Audio629710.this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio629710.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int result) {
						switch (result) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio629710.this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							// Declining the rationale dialog drops the pending choice, so a later
							// write-settings result cannot replay it.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code tells the callback which sound type was requested
			ActivityCompat.requestPermissions(Audio629710.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				type);
			return;
		}
		switch (type) {
		case PERMISSION_REQUEST_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	} // setSoundWithPermission
	
	/** Load playlist */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.action.LOAD", null, this, Audio629710_PlaylistManager.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629710_playlist.json");
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	} // loadPlaylist

	/**
	 * Clears the in-flight fetch state at once, then on the handler removes the progress dialog,
	 * fills the track info fields and shows the info dialog. Without metadata only the item title
	 * is used. With metadata, a non-empty song title is added after two line separators, and the
	 * stream section lists status, current and unique listeners, peak, maximum and bitrate, one
	 * per line.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			public final void run() {
				removeDialog(DIALOG_PROGRESS);
				// Create the track info
				String description = "";
				// The metadata is checked for null and compared by reference with
				// ShoutcastMetadata.empty().
				if (info == null || info == ShoutcastMetadata.empty()) {
					trackInfoTitle = item.title;
				}
				else {
					String linefeed = System.getProperty("line.separator");
					trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + linefeed + linefeed + info.getSongTitle()) : item.title;
					description += (getString((info.status != 0) ? R.string.metadata_status_online :
						R.string.metadata_status_offline) + linefeed);
					description += (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed);
					description += (getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed);
					description += (getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed);
					description += getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoShoutcast = description;
				// Blank artist, album and year make onPrepareDialog hide those rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// A new info dialog starts scrolled to the top; only a restored dialog uses a
				// saved offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentFromLastHtml(item.url);
			}
		});
	} // showTrackInfo

	/** Hands the given playlist to the player service, keeping the current track where possible */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.sync();
				if (!currentServicePlaylist.matches(playlist)) {
					if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) return;
					int trackIndex = currentServicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if it points at the item
					// actually playing. Example: its index is 2, but the service plays track X,
					// and X sits at index 5 of newPlaylist. X is then looked up, first as an item
					// and then by url, and index 5 is used.
					if (trackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentPlaying = audioService.getCurrentItem();
						if (currentPlaying != null) {
							trackIndex = newPlaylist.indexOf(currentPlaying);
							if (trackIndex == -1) trackIndex = newPlaylist.indexOf(currentPlaying.url);
						}
						else {
							trackIndex = -1;
						}
					}
					// If the lookup fails, -1 is not a valid index, so newPlaylist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	} // updateServicePlaylist

	/** Receives broadcast messages from playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean repositionPlaylist = false;
			if ("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it compares the service with the
				// outgoing playlist: true if the service has no playlist or holds the same one.
				repositionPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;
				// The modes are read before the reassignment, so any fallback inside getRepeatMode
				// and getShuffleMode still sees the outgoing playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio629710_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Publishes this playlist as the manager's current one and asks the manager to
					// write it back to the JSON file.
					savePlaylist();
					// When the service was on the old copy of this playlist, it is pointed at the
					// new instance here, even where updateServicePlaylist returned early.
					if (repositionPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				repositionPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio629710_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (repositionPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

	/** Receives audio cache service broadcast messages */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} // onReceive
	} // AudioCacheServiceReceiver

	/**
	 * SEQUENTIAL, and any other mode, sets the plain shuffle icon with the inactive tint. SHUFFLE
	 * keeps the current drawable and uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color = 0;
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	} // updateShuffleIndicator

	/**
	 * Applies a shuffle mode to both playlists and persists it. The activity's playlist is
	 * reshuffled first. The service's playlist is reshuffled only when the activity has none or
	 * hasSameOrder reports a different order, so a list both hold is not shuffled twice. commit
	 * writes the preference synchronously, and the toast appears only for non-empty messages.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist currentServicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		currentServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentServicePlaylist != null) {
			currentServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !currentServicePlaylist.hasSameOrder(playlist) : true) currentServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	} // setPlaylistMode

	/**
	 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
	 * the active tint, and ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color = 0;
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeColor;
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	} // updateRepeatIndicator

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon and stores the
	 * mode name. The service is told first because it can hold a different playlist object.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	} // setRepeatMode

	/**
	 * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE. Back or touch-outside dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	} // showConfirmDialog

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is on this playlist, so playback of another playlist shows the play button here. The
	 * buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingCurrentPlaylist()) ? true : false;
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * the file at the service's cache path on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	} // isCachedFileAvailable

	/**
	 * Null address gives false. Any other address is different unless it equals lastBadHtml, so
	 * with lastBadHtml null every non-null address counts as different.
	 */
	private boolean isDifferentFromLastHtml(String address) {
		boolean differentHtml = false;
		if (address != null) {
			if (!address.equals(lastBadHtml)) differentHtml = true;
		}
		return differentHtml;
	} // isDifferentFromLastHtml

	/**
	 * First permission step for setting a sound. It records the pending choice and asks for
	 * confirmation. OK opens the system write-settings screen for this package, and
	 * onActivityResult resumes with setSoundWithPermission. Cancel or dismissal clears the pending
	 * choice.
	 */
	private void requestWriteSettingsPermission(int type, int trackNumber) {
		pendingPermissionType = type;
		pendingTrackIndex = trackNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int result) {
				switch (result) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	} // requestWriteSettingsPermission

	/**
	 * Reuses a single Toast, replacing its text on each call instead of creating a new one. Null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	} // showToast

	private void setTotalTimeText(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(duration);
	} // setTotalTimeText

	/**
	 * themePrimaryColor -1 means no colour was supplied; the toolbar theme's primary colour is
	 * then used if the theme resolves, and otherwise activeColor keeps its value. inactiveColor is
	 * derived from the theme and activeColor, or equals activeColor when there is no theme.
	 * Playback controls, title and times get the active colour. The shuffle and repeat indicators
	 * get the inactive tint here, and update...Indicator sets their mode-dependent tint.
	 */
	private void applyThemeColors(int themePrimaryColor) {
		if (themePrimaryColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = themePrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		}
		else {
			activeColor = themePrimaryColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	} // applyThemeColors

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and the device has telephony when the type is a ringtone. The
	 * first failure shows a long toast and returns. Otherwise it starts SetRingtoneService with
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackId)) {
			item = playlist.getItem(trackId);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need telephony; notification and alarm sounds pass this check on any
		// device.
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	} // setRingtone

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(timeText);
	} // setCurrentTimeText

	/**
	 * Selects the track in the playlist and fetches the item through the adapter, returning if
	 * there is none. With a service reference, it passes the playlist over with auto-play off and
	 * starts the play action for the index. It binds with the same intent if not bound, and
	 * refreshes the controls if bound. Without a service only the selection changes.
	 */
	private void playTrack(int trackId) {
		if (playlist != null) playlist.setCurrentIndex(trackId);
		PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (trackAdapter != null) ? (AudioItem)trackAdapter.getItem(trackId) : null;
		if (item == null) return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackId);
			startService(playIntent);
			// Clearing the cached view makes refreshPlaybackUi reload the title from the service's
			// now-playing text, and setTrackTitle find the view again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	} // playTrack

	/**
	 * Returns "audio_event".
	 */
	private static String getEventAction() {
		return ("Audio".toLowerCase() + "_event");
	} // getEventAction

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, including the types passed in by setRingtone.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resourceId);
	} // getRingtoneTypeName

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved in the
	 * Bundle and compared by other methods.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	} // setTrackTitle

	/** Expands the playlist */
	private void expandPlaylist() {
		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio629710_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio629710/playlist_41";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio629710_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629710_track_files);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629710_track_titles);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629710_track_descriptions);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629710_track_types);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629710_playlist.json");
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	} // expandPlaylist

	/** Refresh the playlist view */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629710));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) return;
		// An explicit track from the intent wins over the default of track 0. Playback starts only
		// if the service is stopped, or paused on a different playlist, so a listener's paused
		// track on this playlist is not replaced.
		if (autoPlayTrack >= 0) {
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrack(0);
			}
		}
		else {
			// Nothing pending: the early return leaves autoPlayPending untouched.
			return;
		}
		autoPlayPending = false;
	} // refreshPlaylistView

	/**
	 * A named file shared by name, separate from the activity-private preferences that hold the
	 * list position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", MODE_PRIVATE);
	} // getModePreferences

	/**
	 * The stored preference is used first. The playlist, the service and OFF are consulted only
	 * when the preferences object is null, because a missing key already reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	} // getRepeatMode

	/**
	 * Same order as getRepeatMode: stored preference, then playlist, service and SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	} // getShuffleMode

	/**
	 * A missing key yields OFF. valueOf throws if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode readRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	} // readRepeatModePref

	private Playlist.ShuffleMode readShuffleModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	} // readShuffleModePref

	/** Restores playlist scroll position */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(position);
		}
	} // restoreListPosition

	/** Saves playlist scroll position */
	private void saveListPosition() {
		// An index of NO_POSITION (no row fully visible) is stored as 0. The player state and
		// current track are saved in the same commit.
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	} // saveListPosition

	/**
	 * True only when a service reference exists and its playlist is the same as this one. Most UI
	 * updates and all receiver handling depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
	} // isPlayingCurrentPlaylist

	/**
	 * Below API level 23 no write-settings grant exists, so it counts as permitted; from 23 on the
	 * system setting decides.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT < ANDROID_6_0) ? true : Settings.System.canWrite(this));
	} // canWriteSettings

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE disables the ringtone
	 * option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) ? true : false);
	} // isPhoneCapable

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	} // isExternalStorageMounted

	/**
	 * With the menu item present, its action view becomes a ProgressBar and nothing is left
	 * pending. Without it, refreshSpinning records the request so onCreateOptionsMenu can start
	 * the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean waiting = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			waiting = false;
		}
		refreshSpinning = waiting;
	} // startRefreshAnimation

	/**
	 * Also clears any pending request, so a menu created later shows no spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	} // stopRefreshAnimation

	/**
	 * Looks up the seek bar again on each call, since onStop drops it. When the service is on this
	 * playlist, it enables seeking and, for a loaded track, sets range, position, total time and
	 * possibly the title, starting the progress updater if playing. User drags seek the service
	 * only while it still plays this playlist. Otherwise it resets everything to the no-track
	 * state and redraws the rows. Without a seek bar nothing changes.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) { // Initialize seek bar
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) { // Have track buffered
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no status exists, or it
					// still reads no_track, so text set by the now-playing or error broadcasts is
					// kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else { // Nothing buffered
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { // Handle seek bar changes
					@Override
					public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(seekPosition);
							}
							setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying()); // Enable playback buttons
			}
			else { // No player service
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false); // Disable playback buttons
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
			}
		}
	} // refreshPlaybackUi

	/**
	 * The manager saves its current playlist, so this one is published before the SAVE action
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.action.SAVE", null, this, Audio629710_PlaylistManager.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629710_playlist.json");
		Audio629710_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	} // savePlaylist

	/**
	 * Works only once the time view has been found; it forces the view visible so a blink cannot
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	} // stopBlinking

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int trackId) {
		if (trackId >= 0) {
			playTrack(trackId);
			getEventAction();
			getActivityTitleForAnalytics();
		}
	} // onTrackClicked
	
    /**
     * Group id is the action and item id is the row position. A row without an item gets the
     * generic title and no info entry. The ringtone entry also needs telephony, and the three
     * cache entries appear only for cacheable items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition)) return;
        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_CONTEXT_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (isPhoneCapable()) {
                menu.add(MENU_CONTEXT_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_CONTEXT_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_CONTEXT_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_CONTEXT_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable()) {
            menu.add(MENU_CONTEXT_CACHE, itemPosition, 0, R.string.audio_context_menu_download);
            menu.add(MENU_CONTEXT_CANCEL_CACHE, itemPosition, 0, R.string.audio_context_menu_cancel_download);
            menu.add(MENU_CONTEXT_PURGE_TRACK, itemPosition, 0, R.string.audio_context_menu_delete_from_cache);
        }
    } // onCreateContextMenu

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629710_activity_title);
	} // getActivityTitleForAnalytics

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	} // getActivityTypeForAnalytics

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} // getHandleCustomWindowColor

	@Override
	public String[] getParentClassNamesArray() {
		// Read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	} // getParentClassNamesArray

	@Override
	protected boolean isDetailActivity() {
		return false;
	} // isDetailActivity

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(Audio629710.this, "material");
	} // isParentReachable

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	} // isToolbarEnabled

	/**
	 * Back from the write-settings screen. If writing is now allowed and a choice is pending, the
	 * storage step runs; otherwise the pending choice is dropped. The result is always passed on
	 * to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // onBackPressed

	/**
	 * Handles the control buttons. Play passes the playlist to the service and plays its current
	 * index, or 0 without a playlist. Pause and stop forward their actions. Previous and next go
	 * to the service when it plays this playlist; otherwise they move only the local selection and
	 * redraw. Shuffle toggles, and repeat cycles through its modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play, pause and stop do nothing without a service reference.
				if (audioService == null) return;
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
			else if (id == R.id.pause) {
				if (audioService == null) return;
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			else if (id == R.id.stop) {
				if (audioService == null) return;
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else if (id == R.id.prev) {
				// When the service is on another playlist, only this playlist's selection moves
				// and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
				// back to OFF, each with its own toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	} // onClick
	
    /**
     * Items with id -1 go to super. Otherwise the id is the row position, and each recognised
     * group returns true; unknown groups are passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            int posId = item.getItemId();
            switch (item.getGroupId()) {
            // Only shows the progress dialog; onPrepareDialog reads pendingInfoItem and starts the
            // fetch.
            case MENU_CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posId);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // The write-settings check comes first, then setSoundWithPermission covers storage;
            // both steps keep the same type and position.
            case MENU_CONTEXT_RINGTONE:
                if (ringtoneMenuEnabled) {
                	if (canWriteSettings()) {
                		setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, posId);
                	}
                	else {
                		requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, posId);
                	}
                }
                break;
            case MENU_CONTEXT_NOTIFICATION:
                if (notificationMenuEnabled) {
                	if (canWriteSettings()) {
                		setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, posId);
                	}
                	else {
                		requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, posId);
                	}
                }
                break;
            case MENU_CONTEXT_ALARM:
                if (alarmMenuEnabled) {
                	if (canWriteSettings()) {
                		setSoundWithPermission(PERMISSION_REQUEST_ALARM, posId);
                	}
                	else {
                		requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, posId);
                	}
                }
                break;
            case MENU_CONTEXT_SHARE: {
            	Intent sharingIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(posId);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            // Falls back to the app's name when the track text is empty.
                            if (listeningText.length() == 0) listeningText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, appNameResId));
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) startActivity(sharingIntent);
                }
                break;
            }
            // Cache-and-play: builds a play intent for AudioService with the track index, playlist
            // id, manager prefix, optional title and a pending intent that reloads the saved
            // playlist. It wraps that as a PendingIntent handed to the download, through the bound
            // cache service or a DOWNLOAD start intent. Each PendingIntent gets a fresh code from
            // RequestCodes.next, so the two do not share one request code.
            case MENU_CONTEXT_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", posId);
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio629710_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio629710_PlaylistManager.createLoadIntent(this, "Audio629710_playlist.json");
                        playIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Uses the bound service directly, or starts the cache service with a DOWNLOAD intent
            // and auto-play off.
            case MENU_CONTEXT_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CONTEXT_CANCEL_CACHE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(posId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case MENU_CONTEXT_PLAY:
            case MENU_CONTEXT_PLAY_CURRENT:
                playTrack(posId);
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's current track on this
            // playlist.
            case MENU_CONTEXT_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posId)) {
                	audioService.startIndex = 0;
                	audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MENU_CONTEXT_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posId)) {
                	audioService.startIndex = 0;
                	audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track on this playlist, it seeks to 0 and clears the cached
            // progress. For any other track it clears only the cached progress, and only if the
            // cache service is bound. Rows are redrawn when something changed.
            case MENU_CONTEXT_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(posId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(posId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the track's cached file through the bound service, or by starting the cache
            // service with a DELETE intent.
            case MENU_CONTEXT_PURGE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteFromCache(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    } // onContextItemSelected

	/**
	 * Builds the screen, restores saved dialog and menu state, reads auto-play requests from the
	 * intent, and picks one of three playlist paths. If the manager is already loading, no new
	 * request is sent, and a spinner is shown while it expands. An expandable playlist is loaded
	 * from the saved file. Otherwise the playlist is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629710_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep their own layout id, which
			// onToolbarSwatchReady looks up later.
			viewStub.setInflatedId(View.NO_ID);
			final View playbackControlsView = viewStub.inflate();
			if (playbackControlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);
		boolean showingTrackInfoState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved in-flight fetch counts as showing track info, which changes the playlist
			// load age below.
			if (pendingInfoItem != null) showingTrackInfoState = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_DIALOG_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		boolean notifyAutoPlay = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			notifyAutoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is pending only on a fresh launch, not after recreation and not when opened
		// from a notification.
		autoPlayPending = (savedInstanceState == null && !notifyAutoPlay) ? true : false;
		if (Audio629710_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start computes these flags; after recreation they come from the
				// Bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio629710_track_types, R.array.Audio629710_track_files);
			}
			if (Audio629710_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629710_track_types, R.array.Audio629710_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// When a track info dialog was showing or being fetched, 0 is passed instead of
				// the 24-hour maximum age.
				loadPlaylist((!showingTrackInfo && !showingTrackInfoState) ? PLAYLIST_MAX_AGE_MILLIS : 0);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio629710/playlist_41";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio629710_track_files, R.array.Audio629710_track_titles,
						R.array.Audio629710_track_descriptions, R.array.Audio629710_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		applyThemeColors(-1);
	} // onCreate
	
	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo, so it is not restored.
	 * Cancelling the progress dialog cancels the running fetch and removes the dialog, but only
	 * when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
			dialog = trackInfoBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressBuilder = new ProgressDialog(this);
			dialog = progressBuilder;
			progressBuilder.setMessage(getString(R.string.getting_track_info));
			progressBuilder.setIndeterminate(true);
			progressBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	} // onCreateDialog

	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item is
	 * kept only when refreshNeeded, and a pending spinner is started once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
        	refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	} // onDelayedAdLoad

	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	} // onDestroy

	/**
	 * callSuper true means the item was handled here: the method returns true without calling
	 * super. The shuffle items, and repeat items without a playlist, go on to super. Refresh saves
	 * the scroll position before expanding, so restoreListPosition can return to it after the
	 * reload.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean callSuper = false;
        switch (item.getItemId()) {
        case R.id.share:
            String listeningText = "";
            // The share text prefers the service's now-playing text, ignoring no_track, and
            // appends the url for a remote item. With no loaded track it uses the playlist's
            // current item, then the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                	listeningText = getString(R.string.listening_to, title);
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                	if (listeningText.length() > 0) listeningText += " ";
                	listeningText += (item2.url);
                }
            }
            else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) listeningText = getListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0) listeningText = getString(R.string.listening_to,
                AppInfo.getAppName(this, appNameResId));
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(sharingIntent);
            callSuper = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            callSuper = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            callSuper = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            callSuper = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                callSuper = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                callSuper = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                callSuper = true;
            }
            break;
        }
        return (callSuper) ? true : super.onOptionsItemSelected(item);
	} // onOptionsItemSelected

	/**
	 * Saves the scroll position, player state and current track whenever the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	} // onPause

	/**
	 * Runs on every showDialog. For the info dialog, each of the artist, album, year, stream and
	 * description sections shows its heading, separator and text only when the value is non-empty.
	 * For the progress dialog it picks the fetcher for pendingInfoItem and starts it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText(((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle));
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (separator != null) separator.setVisibility(View.VISIBLE);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the pending layout pass, once the
							// description text has its height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null) view.setVisibility(View.GONE);
					if (separator != null) separator.setVisibility(View.GONE);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose url equals lastBadHtml skips the fetch and goes straight
					// to empty metadata.
					boolean differentHtml = isDifferentFromLastHtml(item.url);
					if (differentHtml) {
						pendingInfoItem = item;
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio629710TrackInfoDownloadListener(this, item));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.url });
					}
					else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				}
				else {
					pendingInfoItem = item;
					TrackInfoCallback callback = new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String filename = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when it is set:
							// folder "music" and url "a.mp3" give "music/a.mp3".
							if (!(folder == null || "".equals(folder))) filename = folder + "/" + filename;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) handler.post(new Audio629710TrackInfoFallbackRunnable(this, item));
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.url });
					}
				}
			}
			else {
				// With no pending item, for example after cancellation, the error runnable is
				// posted instead.
				if (handler != null) handler.post(new Audio629710TrackInfoErrorRunnable(this));
			}
		}
	} // onPrepareDialog
	
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, read through the
	 * stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            int menuId;
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                else {
                    menuId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE: // If request is cancelled, the result arrays are empty.
			// Granting uses the track index stored when the request was made, since the callback
			// receives only the request code.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending choice is cleared for every request code, including those passed to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	} // onRequestPermissionsResult

	/**
	 * Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
	 * reloads the file with the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio629710_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	} // onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState

	@Override
	public void onResume() {
		super.onResume();
	} // onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	} // onRetainCustomNonConfigurationInstance

	/**
	 * The info dialog's scroll offset is read from the live view only while it is showing;
	 * otherwise the previously stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_DIALOG_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(IS_PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	} // onSaveInstanceState

	/**
	 * Binds the player service with a START intent unless bound or already binding. It registers
	 * each receiver not yet registered and binds the cache service if unbound. Then it refreshes
	 * the controls from whatever service state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629710.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		if (!cacheServiceBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		refreshPlaybackUi();
	} // onStart

	/**
	 * Saves an expandable playlist unless the manager is already saving, and cancels any cache
	 * sync. It unbinds both services and unregisters all receivers. It then drops cached views so
	 * onStart and refreshPlaybackUi look them up again, and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio629710_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	} // onStop

	/**
	 * primaryColor -1 means no toolbar colour; otherwise the controls bar takes it as background.
	 * The theme colours are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int themePrimaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(themePrimaryColor);
	} // onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	} // setContentView

	/** Receives player service broadcast messages */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) { // Handling player state change
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState what = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE"));
				intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
				switch (what) { // Update UI based on the state received from the player service
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText()); // Update now playing
					updatePlayPauseButtons(true); // Disable play button, enable pause and stop buttons
					stopBlinking(); // Stop blinking
					if (seekBar != null) seekBar.setProgress(0); // Reset seek bar
					setCurrentTimeText("0:00"); // Reset current time
					break;
				case Playing:
					refreshPlaybackUi(); // Refresh playback UI
					updatePlayPauseButtons(true); // Enable pause and stop buttons
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false); // Disable pause button, enable play and stop buttons
					if (blinker != null) blinker.start(); // Start blinking
					break;
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0); // Reset seek bar
					setCurrentTimeText("0:00"); // Reset current time
					updatePlayPauseButtons(false); // Disable pause and stop buttons, enable play button
					stopBlinking(); // Stop blinking
					// The title is cleared to an empty string, unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle(""); // Clear now playing
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) { // Handle player position change
				if (seekBar != null) { // Set seek bar position
					int seekPosition = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // Handle now playing text change
				String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped, new text is blanked
				// unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) { // Handle error
				String errorMessage = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE"); // Get error
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		} // onReceive
	} // AudioServiceReceiver

	/** Asynchronous task to sync playlist with audio cache */
	final class CacheSyncTask extends AsyncTask {
		Audio629710 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Read once per pass; cacheAllowed gates the file checks and syncAllowed gates
				// queued downloads.
				boolean cacheAllowed = NetworkUtils.isStorageAvailable();
				boolean syncAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared, so
					// isCurrentTrack reflects only this playlist's current track.
					AudioItem currentItem = (playingCurrentTrack) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String audioFileUrl = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(audioFileUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioFileUrl);
								// A record marked downloaded loses the mark if caching is not
								// allowed or its file is gone. A record in state DOWNLOADED
								// without the mark gains it if the file is usable, and is reset to
								// NONE otherwise.
								if (cacheItem.downloaded) {
									if (!cacheAllowed || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioFileUrl, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioFileUrl, true);
									}
									else {
										activity.audioCacheService.setState(audioFileUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued cacheable, non-live items start downloading only when
								// downloads are allowed. Records still marked PLAYING or STREAMING
								// are set to STOPPED unless they are this playlist's current
								// track.
								if (syncAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.url);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingCurrentTrack || !isCurrentTrack) {
										activity.audioCacheService.setState(audioFileUrl, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED when paused. Any other state skips it without
							// counting a change.
							if (playingCurrentTrack && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setState(audioFileUrl, (activity.audioService.isStreaming()) ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(audioFileUrl, CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}
								result = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String audioFileUrl = item.url;
							if (activity.audioCacheService.contains(audioFileUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioFileUrl);
								if (cacheItem.downloaded) {
									if (!cacheAllowed || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioFileUrl, false);
									}
									else {
										// A downloaded record whose file is still usable needs no
										// change, so it is skipped without setting the result.
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioFileUrl, true);
									}
									else {
										activity.audioCacheService.setState(audioFileUrl, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		} // doInBackground

		@Override
		protected final void onCancelled() {
		} // onCancelled

		@Override
		protected final void onPostExecute(Object result) {
			boolean purge = ((Boolean)result).booleanValue();
			// A cancelled task leaves the rows as they are even if records changed.
			if (!isCancelled()) {
				if (purge) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		} // onPostExecute
	} // CacheSyncTask
}
