/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and binds to
 * AudioService for playback and to AudioCacheService for downloads. Loading, expanding and saving
 * the playlist are handed to Audio629672_PlaylistManager through startService intents. The results
 * come back as local broadcasts to PlaylistManagerReceiver, which syncs the new playlist into the
 * service and redraws the list. Playback state returns through AudioServiceReceiver broadcasts and
 * a one-second seek bar poller. Services are bound and receivers registered in onStart and
 * released in onStop, and repeat and shuffle choices persist in shared preferences, where they
 * override the playlist's own modes.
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

/**
 * The activity is its own click listener for the transport buttons and is passed three times to
 * the PlaylistAdapter built in refreshList. Context-menu rows use the group id for the action and
 * the item id for the playlist index.
 */
@SuppressWarnings("ALL") public class Audio629672 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
	 * and restored with instance state, and it is compared with the no_track string to decide
	 * whether a fresh title should replace it.
	 */
	private String statusText;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once. It
	 * feeds the "listening to" fallback text used when sharing.
	 */
	int appNameResId = -1;

	private int toolbarColor;

	/**
	 * Together with pendingTrackIndex, remembers a ringtone request while a permission prompt or
	 * the system settings screen is open. -1 in either means nothing is pending. Every deny,
	 * cancel and finish path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. Most callers check it
	 * for null because it can still be unset when the UI is first drawn.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	/**
	 * The cache service from cacheConnection. When it is null, the context-menu actions fall back
	 * to starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * A cache reconciliation task. onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * A static flag shared by every instance of this activity.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * A static helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * The play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps
	 * exactly one of them visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Flipped on every tick of the blinker, so the current-time label alternates between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	/**
	 * True only for a fresh launch that did not come from a notification. It makes the first track
	 * start once the service and playlist are both ready, and it is cleared after its first use.
	 */
	private boolean shouldAutoPlay;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The track index from the "AutoPlayTrack" launch extra, or -1 for none. When set, it takes
	 * priority over shouldAutoPlay.
	 */
	private int autoPlayTrackIndex = -1;
	private PlaylistLoader cacheHelper;
	protected LinearLayoutManager layoutManager;
	/**
	 * These four flags gate the ringtone, notification, alarm and share entries, both when the
	 * context menu is built and when one of its items is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the share action is pinned to the toolbar or removed from the options menu.
	 */
	private boolean shareActionVisible = true;
	/**
	 * The item whose track info is being fetched. It is parcelled in onSaveInstanceState, so a
	 * recreated activity knows a fetch was in progress; it is cleared when the fetch ends, fails
	 * or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * A URL that isNewHtml treats as already seen; a live stream with this URL skips the
	 * stream-info download. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track info dialog is meant to be on screen. onPrepareDialog fills that dialog
	 * only while this is set, and both the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The refresh menu item, held only while the options menu contains it; showRefreshProgress and
	 * hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the refresh action stays in the options menu. It is true once the playlist is known
	 * to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Records a request to show refresh progress that came before the menu item existed.
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Marks a bind request that has been issued but not yet connected, so onStart does not bind a
	 * second time before onServiceConnected sets serviceBound. onStop resets it with serviceBound.
	 */
	private boolean serviceBoundFlag = false;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private final Handler handler = new Handler();

	/**
	 * Request codes 1 to 3 double as the ringtone-type selector passed around the permission flow
	 * and as the runtime permission request code. They map to RingtoneManager types in
	 * setRingtoneWithPermission and onRequestPermissionsResult; 50 identifies the return from the
	 * system write-settings screen.
	 */
	private static final int REQUEST_SET_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private static final int REQUEST_SET_ALARM_SOUND_PERMISSIONS = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	/**
	 * These are the ids of the managed dialogs: 2 shows the track info and 3 shows the
	 * indeterminate progress while the info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The scroll offset of the info dialog's text. It is captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The six track fields are filled by showTrackInfo and read by onPrepareDialog. They are saved
	 * and restored so a recreated info dialog shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Reconciles this screen's playlist with the one the service already holds each time the audio
	 * service connects, then handles any auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {

			// The service instance is reached through the binder's serviceRef rather than a direct
			// getter.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so it reflects whatever the service was
			// holding at the moment of connecting.
			refreshPlaybackUi();

			// A paused track from this playlist makes the current-time label blink straight away,
			// as it would have if the pause had been broadcast while the screen was open.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty copy of the same playlist, its instance is
			// adopted so the current index and state match what is playing. If it holds a
			// different playlist, it is left alone. An empty or missing service playlist is
			// replaced with this one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each path resets startIndex to 0 and turns off the service's auto-play;
						// playback starts only through the explicit play intents below.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track index from the launch intent wins over shouldAutoPlay, which
				// plays track 0. As in refreshList, either starts only when the service is stopped,
				// or is paused on another playlist. Both are cleared afterwards so a later rebind
				// does not start playback again.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean notPlaying = audioService.isStopped();

				if (autoPlayTrackIndex >= 0) {
					if (notPlaying || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay) {
					if (notPlaying || audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}

			// Icons are refreshed last because the modes may now come from the adopted service
			// playlist.
			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps its old reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service and points it at its cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {

			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, then mergeCache is called with this
			// activity's own file name; the calls stay in this order.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio629672_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			// cacheHelper is dropped along with the binding.
			cacheHelper = null;
		}
	};

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
	 * storage can be read and written. setRingtone refuses to run without it.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * A private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is a different file
	 * from the per-activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.rentafen.fayrouz.fai_rouz.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then the local playlist, then the service, then OFF. Because
	 * loadRepeatPref falls back to OFF whenever the preferences object exists, the later branches
	 * run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		final Playlist.RepeatMode prefRepeat = loadRepeatPref();
		Playlist.RepeatMode repeatMode;

		if (prefRepeat != null) {
			repeatMode = prefRepeat;
		}
		else {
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
	}

	/**
	 * Pushes the mode to the service and to the local playlist, updates the icon, and persists it
	 * with a synchronous commit. The message is toasted only when non-empty, so menu selections,
	 * which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Uses the same precedence as getRepeatMode: the stored preference, the playlist, the service,
	 * then SEQUENTIAL. The stored default of SEQUENTIAL makes the later branches reachable only
	 * when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		final Playlist.ShuffleMode prefShuffle = loadShufflePref();
		Playlist.ShuffleMode shuffleMode;

		if (prefShuffle != null) {
			shuffleMode = prefShuffle;
		}
		else {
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
	}

	/**
	 * The local playlist is reshuffled every time SHUFFLE is chosen. The service playlist is
	 * reshuffled only when its order differs from the local one; for example, the same instance
	 * adopted in onServiceConnected is not shuffled twice. With no local playlist, the service
	 * list is always reshuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean differentItems = playlist != null ? !serviceList.hasSameOrder(playlist) : true;

				if (differentItems) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * A stored string that is not a RepeatMode name makes valueOf throw IllegalArgumentException;
	 * a missing key yields OFF.
	 */
	private Playlist.RepeatMode loadRepeatPref() {

		final SharedPreferences prefs = getPrefs();

		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Behaves like loadRepeatPref: a missing key reads as SEQUENTIAL, and an unknown name makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode loadShufflePref() {

		final SharedPreferences prefs = getPrefs();

		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads listIndex from the activity's own preferences (getPreferences) and scrolls there; with
	 * nothing stored, the list starts at row 0.
	 */
	private void restoreListPosition() {

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * on an empty list, so 0 is stored instead. The player state and current track index are
	 * written alongside the position whenever a playlist exists.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putInt("listIndex", listIndex);

					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {

		String s = this.getString(R.string.Audio629672_activity_title);

		return s;
	}

	@Override
	public String[] getParentClassNamesArray() {

		String[] arr = getResources().getStringArray(R.array.activity_000_classes);

		return arr;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAudioEventName() {

		String s = "Audio".toLowerCase() + "_event";

		return s;
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected boolean isParentReachable() {

		// The helper is asked with the "material" style name.
		boolean parentReachable = parentHelper.isReachable(this, "material");

		return parentReachable;
	}

	/**
	 * Rebuilds the playlist from its path, publishes it to the manager through the static
	 * setCurrentPlaylist, and then starts an EXPAND request. That order matters because the
	 * service picks up the playlist that was just published. The track file, title, description
	 * and type arrays travel as resource ids, and the expanded result is saved to the JSON file.
	 * PLAYLIST_EXPANDED or ERROR later hides the progress shown here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio629672_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio629672/playlist_4";

		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = this.getClass().getName();
		Audio629672_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio629672_track_files);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio629672_track_titles);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio629672_track_descriptions);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio629672_track_types);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629672_playlist.json");
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved playlist JSON if it is no older than maxCacheMilliSecs.
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxCacheMilliSecs) {

		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.LOAD", null, this,
				Audio629672_PlaylistManager.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629672_playlist.json");
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheMilliSecs);
		startService(intent);
	}

	/**
	 * Publishes the current playlist to the manager's static slot before starting SAVE, so the
	 * service writes this instance.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.action.SAVE", null, this,
				Audio629672_PlaylistManager.class);
		intent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629672_playlist.json");
		Audio629672_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * A negative index from the adapter is ignored, so nothing starts and the current index is
	 * left unchanged.
	 */
	@Override public final void onTrackClick(int trackIndex) {

		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the share text for one item. With title "Song", no album, artist "A" and year "1970",
	 * it gives "Song (A, 1970)"; a remote item gets " " plus its URL appended. With no title, the
	 * URL alone is used. The result is always passed through the listening_to format string.
	 */
	private String describeItem(AudioItem item) {

		String s = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {

					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				s = item.isRemote() ? ((title.length() > 0) ? (title + " ") : title) + item.url :
						title;
			}
			else {
				String url = item.url;

				if (url != null && url.length() > 0) {
					s = item.url;
				}
			}
		}

		String listening = this.getString(R.string.listening_to, s);

		return listening;
	}

	/**
	 * True when the service's playlist is the same playlist as this screen's, whatever its
	 * playback state. This is the gate for routing prev and next to the service and for acting on
	 * its broadcasts.
	 */
	private boolean isCurrentPlaylistPlaying() {

		return (audioService != null) &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id picks the action and the item id carries the playlist index, matching how
	 * onCreateTrackContextMenu adds entries. Known groups return true, while unknown groups and
	 * the -1 id fall through to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {

		int playlistIndex = item.getItemId();

		if (playlistIndex != -1) {
			int group = item.getGroupId();

			switch (group) {

				case 1:

					if (this.ringtoneMenuEnabled) {

						// Groups 1 to 3 share one pattern: with write-settings access, go straight
						// to the storage-permission step; otherwise ask for write-settings first
						// and resume from onActivityResult.
						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_RINGTONE_PERMISSIONS, playlistIndex);
						}
						else {

							requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSIONS, playlistIndex);
						}
					}

					break;

				case 2:

					if (this.notificationMenuEnabled) {

						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS, playlistIndex);
						}
						else {

							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS,
									playlistIndex);
						}
					}

					break;

				case 3:

					if (this.alarmMenuEnabled) {

						if (canWriteSettings()) {
							setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND_PERMISSIONS, playlistIndex);
						}
						else {

							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSIONS, playlistIndex);
						}
					}

					break;

				case 4:

					// Sharing sends a plain-text ACTION_SEND with the describeItem text. If that
					// text were empty, the app name would be used instead.
					if (this.shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(playlistIndex);

							if (item1 != null) {

								String listeningTo = describeItem(item1);

								if (listeningTo.length() == 0) {
									listeningTo = this.getString(R.string.listening_to, AppInfo.getAppName(this,
											appNameResId
									));
								}

								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", listeningTo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;

				case 6:

					// Only stores the item and shows the progress dialog; the fetch itself starts
					// in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(playlistIndex);

						if (item1 != null) {
							pendingItem = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;

				case 11:

					// Download-then-play applies only to cacheable, non-live items, and each
					// request gets a fresh request code so its PendingIntent stays separate.
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(playlistIndex);

						if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {

							final int requestCode = RequestCodes.next();
							String s2 = item1.title;
							playwhenready(playlist, playlistIndex, s2, requestCode);
						}
					}

					break;

				case 12:

					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(playlistIndex);

						if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {

							Intent intent = null;

							// With no bound cache service, a DOWNLOAD intent starts the service
							// with auto-play off; otherwise the bound service is called directly.
							if (cacheService == null) {
								intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item1.url);
								intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
							}
							else {
								cacheService.startDownload(item1.url);
							}

							if (intent != null) {
								startService(intent);
							}
						}
					}

					break;

				case 13:

					if (playlist != null && cacheService != null) {
						final AudioItem item1 = playlist.getItem(playlistIndex);

						if (item1 != null) {
							cacheService.cancelDownload(item1.url);
						}
					}

					break;

				case 14:
				case 15:
					playTrack(playlistIndex);

					getAudioEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:

					// Pause and stop act only when the row is the service's current track in this
					// same playlist; a long-press on any other row does nothing.
					if (audioService != null && playlist != null) {
						final boolean b1 = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex));

						if (b1) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 17:

					if (audioService != null && playlist != null) {
						final boolean b1 = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex));

						if (b1) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 18:

					// Restarting from zero seeks the service only for the current track. The
					// cached progress is reset whenever the cache service is bound, and the list
					// is redrawn only if one of those changes happened.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						final boolean b1 = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex));

						if (b1) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
							}

							changed = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(playlistIndex), 0);
								changed = true;
							}
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:

					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(playlistIndex);

						if (item1 != null) {

							// As with downloads, a missing cache binding is replaced by a DELETE
							// intent to the service.
							if (cacheService == null) {
								Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item1.url);
								startService(intent);
							}
							else {
								cacheService.deleteFromCache(item1.url);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The share action is pinned only when shareActionVisible is true and is removed otherwise.
	 * The refresh item reference is kept only when needRefreshAction is set, so later progress
	 * calls have an item to swap; a progress request that arrived before the menu existed is
	 * replayed here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Managed dialogs run this on every showDialog. The info dialog is filled from the track
	 * fields, and each optional section (artist, album, year, stream data, description) hides its
	 * heading, divider and text when the value is null or empty. For the progress dialog, this is
	 * where the fetch starts.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo) {

				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleText.setText(trackTitle);
						}
						else {
							// An empty title still shows a placeholder line rather than a blank
							// header.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackArtist != null && trackArtist.length() > 0) {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0) {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0) {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0) {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {

						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0) {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview
							);

							if (scrollView != null) {
								// The restored scroll is posted so it runs after the description
								// text has been laid out; scrolling earlier would be clamped to
								// the old content height.
								scrollView.post(new Runnable() {

									@Override public void run() {

										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {

						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingItem;

			if (item != null) {

				// A live stream fetches stream info only when its URL is not the remembered
				// lastBadHtml; otherwise the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					boolean newHtml = isNewHtml(item.url);

					if (newHtml) {
						this.pendingItem = item;
						StreamInfoTask2.DownloadListener listener = new Audio629672TrackDownloadListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
						return;
					}

					showTrackInfoDialog(item, ShoutcastMetadata.empty());
					return;
				}

				this.pendingItem = item;
				TrackInfoCallback listener = new Audio629672TrackInfoLoadedCallback(this, item);


				// An asset item is opened from the APK as a file descriptor relative to the
				// playlist folder. For example, folder "music" and URL "a.mp3" give "music/a.mp3",
				// while an empty folder leaves "a.mp3". A missing playlist is turned into an
				// IOException so it shares the error path.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try {
						if (this.playlist == null) {
							throw new IOException("No playlist");
						}

						String url = item.url;
						String folder = this.playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							// Removing the dialog is posted to the handler, so it runs after this
							// prepare call returns rather than while the same dialog is being
							// prepared.
							handler.post(new Runnable() {

								@Override public void run() {

									removeDialog(DIALOG_GETTING_TRACK_INFO);
									String s = getString(R.string.error_failed_to_get_track_info);
									Toast.makeText(Audio629672.this, s, Toast.LENGTH_LONG
									).show();
								}
							});
						}

						return;
					}
				}

				// Any other item's info is fetched from its URL by StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			// Reached only when there is no pending item; the progress dialog is closed with the
			// no-playlist error.
			if (handler != null) {
				handler.post(new Runnable() {

					@Override public void run() {

						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String s = getString(R.string.error_no_playlist);
						Toast.makeText(Audio629672.this, s, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * False for a null URL or the remembered lastBadHtml, and true for any other URL.
	 */
	private boolean isNewHtml(String url) {

		boolean b = url != null && !(url.equals(this.lastBadHtml));

		return b;
	}

	/**
	 * Each dialog is created once and reused until removeDialog. The inflated info layout is kept
	 * in trackInfoView so onPrepareDialog can fill it on every showing.
	 */
	@Override protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder = builder.setTitle(R.string.audio_context_menu_track_info);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {

						showingTrackInfo = false;
					}
				});

				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the task and removes the dialog. The
				// cleanup happens only if a task is still running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The pending item is parcelled only while a fetch is in flight. The dialog's scroll offset is
	 * captured only while the info dialog is showing. The refresh flags are saved so a recreated
	 * activity neither repeats a load nor loses the progress spinner.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		final AudioItem item = pendingItem;

		if (item != null) {
			outState.putParcelable("GettingTrackInfo", item);
		}

		// The key is spelled "LastBad7Html", and onCreate must read it with the same spelling.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {

			if (trackInfoView != null) {
				final View view = trackInfoView.findViewById(R.id.scrollview);

				if (view != null) {
					int scrollY = view.getScrollY();
					trackInfoScrollY = scrollY;

					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		Object o = super.onRetainCustomNonConfigurationInstance();

		return o;
	}

	/**
	 * Returns true for handled items; shuffle changes return false, so the superclass still sees
	 * them. The result is b || super, so the superclass handles anything not claimed here.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {

		boolean b;
		final int id = item.getItemId();
		String s;

		switch (id) {

			// Always answers with the no-current-track message, whether or not something is
			// playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				b = true;

				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}

				b = true;

				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				b = false;

				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				b = false;

				break;

			case R.id.repeat_mode_off:

				// Repeat changes need a local playlist; without one the item is passed on to the
				// superclass.
				if (playlist != null) {
					final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
					setRepeatMode(off, null);
					b = true;
				}
				else {
					b = false;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(all, null);
					b = true;
				}
				else {
					b = false;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					final Playlist.RepeatMode one = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(one, null);
					b = true;
				}
				else {
					b = false;
				}

				break;

			// The share text prefers the service's now-playing text unless it equals no_track,
			// then appends the URL of a remote current item. Without a loaded service track, it
			// falls back to describeItem on the playlist's current item. If both give nothing, it
			// uses the app name.
			case R.id.share:

				s = "";

				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R
							.string
							.no_track))) {
						s = this.getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {

						if (s.length() > 0) {
							s += " ";
						}

						s += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {

					s = describeItem(playlist.getCurrentItem());
				}

				if (s.length() == 0) {
					s = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", s);
				startActivity(intent);
				b = true;

				break;

			// The list position is saved before expanding, so refreshList can scroll back to the
			// same row when the new playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				b = true;
				break;

			default:
				b = false;
		}

		return b || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; a mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				final int id = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleSubItem = shuffleMenu.findItem(id);

				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatSubItem = repeatMenu.findItem(id);

				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the audio service once per start, guarded by both flags so a connection still in
	 * progress is not bound again. The START intent carries player type 0.
	 */
	@Override public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!(serviceBound) && !(this.serviceBoundFlag)) {
			this.serviceBoundFlag = true;
			Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null; onStop unregisters it and clears
		// the field, so a second onStart without an onStop cannot register twice.
		// localBroadcastManager is created in onCreate, which always runs before onStart.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Until the service connects, this draws the idle state: a disabled seek bar, zero times
		// and no track.
		refreshPlaybackUi();
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops the cached view. When the
	 * service holds this playlist, duration, position and times come from it, and -1 for either
	 * shows "0:00". The title is refreshed only when none is shown or it reads no_track, and the
	 * poller starts if the track is playing. Otherwise everything resets to the idle state.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				boolean initialized = audioService.hasTrack();

				if (initialized) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString
							(R
							.string.no_track))) {
						final String itemTitle = audioService.getNowPlayingText();
						setTrackTitle(itemTitle);
					}

					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);

						final String s = TimeFormatter.format(position);
						setCurrentTimeText(s);
					}
					else {
						seekBar.setProgress(0);
						String s = "0:00";
						setCurrentTimeText(s);
					}

					int d = audioService.getDuration();
					String s;

					if (d != -1) {
						s = TimeFormatter.format(d);
					}
					else {
						s = "0:00";
					}

					setTotalTimeText(s);

					boolean playing = audioService.isPlaying();

					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. User drags update the time label
				// and seek the service only while it still holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean
							fromUser) {

						if (fromUser) {
							if (audioService != null) {

								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}

								final String timeString = TimeFormatter.format(progress);
								setCurrentTimeText(timeString);
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				String time = "0:00";
				setCurrentTimeText(time);

				setTotalTimeText(time);

				String title = getString(R.string.no_track);
				setTrackTitle(title);

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and the current-time label, then reposts itself one second later only
	 * while the service reports it is playing. Polling therefore stops by itself on pause or stop,
	 * and the next refresh while playing starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override public final void run() {

			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the label up lazily and silently skips the update if the layout has no such view.
	 */
	private void setTotalTimeText(String s) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTimeText(String s) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the remembered title stays correct even
	 * when the view is missing.
	 */
	private void setTrackTitle(String s) {

		statusText = s;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(s);
		}
	}

	private void resetSeekBar() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise, checks that
	 * the file exists at the service's cache path.
	 */
	private boolean cachedFileExists(String fileName) {

		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Cancels any info fetch and clears the pending item so a finished task finds nothing to show.
	 * Dropping audioService makes later null checks fail closed.
	 */
	@Override public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override public void onBackPressed() {

		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint() {

	}

	/**
	 * Saves the list position on every pause, so both refresh and returning to the screen restore
	 * the same row.
	 */
	@Override public void onPause() {

		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override public void onResume() {

		super.onResume();
	}

	/**
	 * Saves an expandable playlist only when the manager is not already saving or expanding, so
	 * two writes never overlap. It then unbinds both services, resets both bind flags so the next
	 * onStart rebinds, unregisters all four receivers, and drops the cached views. Broadcasts sent
	 * while stopped are lost, and onRestart recovers by asking the manager for its status.
	 */
	@Override public void onStop() {

		super.onStop();

		if (this.playlistExpandable && !Audio629672_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBoundFlag = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Only expandable playlists are re-checked on return. An EXPANDED status triggers a fresh
	 * expansion. A SAVED status reloads the JSON if it is at most one day old (86,400,000 ms).
	 */
	@Override protected void onRestart() {

		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio629672_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * With the refresh item present, a ProgressBar replaces its icon. Otherwise the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {

		boolean notify = true;

		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			notify = false;
		}

		startProgressWhenReady = notify;
	}

	/**
	 * Restores the normal icon and clears any deferred request.
	 */
	private void hideRefreshProgress() {

		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies and keeps the screen, the service and the saved file
	 * in step.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to hand the new playlist to the service is decided before the field is
				// replaced, so the comparison uses the old playlist. That is true when the service
				// has no playlist or holds this same one.
				boolean startPlayback = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist
								(playlist));
				// The stored modes override whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio629672_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A freshly loaded playlist is saved back at once, including the reapplied
					// modes.
					savePlaylist();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved copy exists, the playlist is rebuilt by expanding it; that
				// rebuild ends in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean startPlayback = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist
								(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio629672_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This mirrors the loaded case but skips saving, since the expand request
					// already asked for a save afterwards. It always hides the progress spinner,
					// even when the manager has no playlist to give.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.rentafen.fayrouz.fai_rouz.Audio629672.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed into PlaylistStatus; only ERROR_EXPANDING hides the
				// spinner, and other error states leave the UI unchanged.
				String errStatus = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");

				if (errStatus != null) {

					PlaylistStatus status = PlaylistStatus.valueOf(errStatus);

					switch (status) {

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's position into the new playlist. If the service's list does not match
	 * this screen's playlist but is the same playlist, the current index is taken from the service
	 * when it still points at the playing item. Otherwise the playing item is searched for in the
	 * new list, first as an item and then by URL. A service holding some other playlist is left
	 * untouched. The player state is copied before the new playlist is handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// For example, if the service's index 3 no longer holds the playing item and
					// that item's URL sits at row 5 of the new list, the new list's current index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. It then consumes any auto-play request, which is the same logic
	 * onServiceConnected applies when the service connects second.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio629672));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {

			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean notPlaying = audioService.isStopped();

				// Starts only when the service is stopped, or paused on a different playlist. For
				// example, a track paused in this same playlist stays paused, yet the request is
				// still cleared.
				if (notPlaying || audioService.isPaused() && !samePlaylist) {

					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				shouldAutoPlay = false;
			}
			else if (shouldAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean notPlaying = audioService.isStopped();

				if (notPlaying || audioService.isPaused() && !samePlaylist) {

					playTrack(0);
				}

				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * The playlist's current index is set before anything else, so it moves even when no item is
	 * found or the service is unbound, and in those cases nothing plays. The service gets this
	 * playlist and a PLAY intent with the index. titleView is dropped so the next title update
	 * looks the view up again. Without a binding, the same intent is bound and the UI refreshes on
	 * connection.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null;

				if (!serviceBound) {
					serviceBoundFlag = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Any cache status, download or delete broadcast redraws every row, since rows show cache
	 * state.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist. State changes adjust the
	 * buttons, the blinking and the seek bar, then redraw the list so the playing row updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			boolean playlistPlaying = isCurrentPlaylistPlaying();

			if (playlistPlaying) {

				if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
					String statusStr = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
					intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
					// The state extra must be a PlaybackState name; valueOf throws on anything
					// else, and on a missing extra.
					AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusStr);

					switch (status) {
						// Preparing shows the pause button and a zeroed time at once, before the
						// track's position is known.
						case Preparing:

							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Playing:
							// A full refresh reloads duration, position and title and restarts the
							// one-second poller.
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Stopped:
							resetSeekBar();

							updatePlayPauseButtons(false);

							stopBlinking();

							// When stopped, a real title is blanked while the no_track placeholder
							// is left in place.
							if (statusText != null && !statusText.equals(getString(R.string
									.no_track))) {
								String s = "";
								setTrackTitle(s);
							}

							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
					int position;

					if (seekBar != null) {
						position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						final String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
				}
				else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");

					// Empty now-playing text shows the no_track placeholder; new text that arrives
					// while stopped over a real title becomes blank, matching the Stopped handling
					// above.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							AudioService.PlaybackState audioStatus = audioService.getState();

							if (audioStatus == AudioService.PlaybackState.Stopped) {

								if (statusText != null && !statusText.equals(getString(R
										.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");

					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. playing is forced to false when the service does
	 * not hold this playlist, so another screen's playback never shows a pause button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIcons() {

		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void startBlinking() {

		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only acts once the time label has been found; it stops the blinker and forces the label
	 * visible, so a pause never leaves the time hidden mid-blink.
	 */
	private void stopBlinking() {

		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override public void run() {

			if (currentTimeView != null) {

				int visibility;

				if (blinkVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}

				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Sequential mode restores the shuffle drawable in the dim secondary color. Shuffle keeps the
	 * drawable and uses the primary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleImage = (ImageButton) this.findViewById(
				R.id.indicator_shuffle);

		if (shuffleImage != null) {
			int color;

			switch (shuffleMode) {

				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One-track mode switches to the repeat-one drawable. In all-tracks mode the colorPrimary
	 * filter is replaced by the primaryColor filter applied after the switch, and off uses the
	 * plain drawable in the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView repeatImage = (ImageView) this.findViewById(
				R.id.indicator_repeat);

		if (repeatImage != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;

					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;

					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play resumes this playlist at its current index, or at 0 with no playlist. Prev and next go
	 * to the service only when it holds this playlist; otherwise they just move the local
	 * selection and redraw without starting playback. The shuffle button toggles shuffle, and the
	 * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each time with a toast.
	 */
	@Override public void onClick(View view) {

		if (view == null) {
			return;
		}

		final int viewID = view.getId();

		if (viewID == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass
						());

				int trackIndex = playlist != null ? playlist.getCurrentIndex() :
						0;

				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewID == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewID == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewID == R.id.prev) {

			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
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
		else if (viewID == R.id.next) {

			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else {

				if (playlist != null) {
					final Playlist.AdvanceReason advanceReason = Playlist
							.AdvanceReason.MANUAL;
					playlist.advance(advanceReason);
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
		else if (viewID == R.id.indicator_shuffle) {

			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				String str = getString(R.string.audio_shuffle_is_on
				);
				setShuffleMode(shuffle, str);
			}
			else {
				final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				String str = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(sequential, str);
			}
		}
		else if (viewID == R.id.indicator_repeat) {
			String str;

			switch (getRepeatMode()) {

				case OFF:
					str = getString(R.string.repeating_current_song);

					final Playlist.RepeatMode one = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(one, str);

					break;

				case ONE_TRACK:
					str = getString(R.string.repeating_all_songs);
					final Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(all, str);

					break;

				case ALL_TRACKS:
					str = getString(R.string.repeat_is_off);
					final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
					setRepeatMode(off, str);

					break;

				default:
					break;
			}
		}
	}

	/**
	 * The shared ShoutcastMetadata.empty() instance is compared by identity and means no metadata.
	 * With metadata, the song title is added after a blank line ("Station" becomes "Station", an
	 * empty line, then the song). Five lines are built: online status, current and unique
	 * listeners, peak, maximum, and bitrate. Artist, album and year are always cleared, and the
	 * description comes from the item.
	 */
	void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {

		String shoutcast;

		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String separator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackTitle = item.title + separator + separator + metadata
						.getSongTitle();
			}
			else {
				trackTitle = item.title;
			}

			shoutcast = new StringBuilder()
					.append(this.getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(this.getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(this.getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else {
			trackTitle = item.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the handler.
	 * showingTrackInfo is set before showDialog because onPrepareDialog fills the info views only
	 * while it is true; the progress dialog is removed first so both are never shown together.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {

		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Entries use the action as the group id and the playlist index as the item id, which is the
	 * contract onContextItemSelected decodes. The ringtone entry appears only on devices with a
	 * phone radio, and the three cache entries only for cacheable items.
	 */
	@Override public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {

		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			final AudioItem item = playlist.getItem(playlistIndex);

			if (item != null) {
				final String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}

			if (item != null && item.isCacheable()) {
				menu.add(12, playlistIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, playlistIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, playlistIndex, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}

	/**
	 * Builds a PLAY intent for the track that carries the playlist id, the manager's preferences
	 * name and the title. It attaches a PendingIntent that reloads the playlist JSON and wraps the
	 * whole thing in a PendingIntent under the caller's request code. The cache service then
	 * downloads the item and later fires that intent, either through the bound service (play-all
	 * off, queued) or through a DOWNLOAD intent with auto-play on.
	 */
	private void playwhenready(Playlist playlist, int trackIndex, String title, int requestCode) {

		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);

			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				final PendingIntent pendingIntent;

				Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY", null, this,
						AudioService.class);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);

				if (playlist != null) {
					intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID", playlist.id);
				}

				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
						Audio629672_PlaylistManager.getPrefsName()
				);

				if (title != null && !title.isEmpty()) {
					intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", title);
				}

				Intent loadIntent = Audio629672_PlaylistManager.createLoadIntent(this,
						"Audio629672_playlist.json"
				);

				// A fresh request code is used so this PendingIntent is not merged with an earlier
				// one built from an equal intent.
				pendingIntent = PendingIntent.getService(this, RequestCodes.next(),
						loadIntent, 0
				);

				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

				final PendingIntent uiIntent = PendingIntent.getService(this, requestCode,
						intent, 0
				);

				if (uiIntent != null) {

					if (cacheService != null) {
						final boolean playAll = false;
						final boolean cacheQueued = true;
						cacheService.download(item.url, playAll, cacheQueued, uiIntent);
					}
					else {
						Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", item.url);
						startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
						startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", uiIntent);
						startService(startIntent);
					}

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
							.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace its text instead of queuing one toast per
	 * tap.
	 */
	private void showToast(String s) {

		if (s != null && s.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was supplied, so the primary color is read from the toolbar theme when one
	 * exists; otherwise the current value is kept. The secondary color is the theme's inactive
	 * shade of the primary, or the primary itself when there is no toolbar theme. The transport
	 * controls and time labels get the primary color, and the shuffle and repeat indicators get
	 * the secondary.
	 */
	private void applyThemeColors(int color3) {

		if (color3 == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				color3 = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
				this.primaryColor = color3;
			}
		}
		else {
			primaryColor = color3;
		}

		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), this.primaryColor);
		}

		int viewId;
		int colorId;

		viewId = R.id.play;
		ImageView playButtonView = (ImageView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (playButtonView != null) {
			playButtonView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.pause;
		ImageView pauseButtonView = (ImageView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.track_title;
		TextView textView = (TextView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (textView != null) {
			textView.setTextColor(colorId);
		}

		viewId = R.id.time_current;
		TextView timeView = (TextView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (timeView != null) {
			timeView.setTextColor(colorId);
		}

		viewId = R.id.prev;
		ImageView prevButton = (ImageView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (prevButton != null) {
			prevButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.next;
		ImageView nextButton = (ImageView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (nextButton != null) {
			nextButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.indicator_shuffle;
		ImageView shuffleButton = (ImageView) this.findViewById(viewId);
		colorId = this.secondaryColor;

		if (shuffleButton != null) {
			shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.indicator_repeat;
		ImageView repeatButton = (ImageView) this.findViewById(viewId);
		colorId = this.secondaryColor;

		if (repeatButton != null) {
			repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}

		viewId = R.id.time_total;
		TextView timeView2 = (TextView) this.findViewById(viewId);
		colorId = this.primaryColor;

		if (timeView2 != null) {
			timeView2.setTextColor(colorId);
		}
	}

	/**
	 * The write-settings screen's result code is ignored and the permission is checked again
	 * directly. If it is granted, the pending ringtone request resumes and may still ask for
	 * storage permission; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
			boolean given = canWriteSettings();

			if (given) {

				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback. Each
	 * playlist URL the cache knows is checked: downloaded entries lose the flag unless
	 * cacheOverWifiOnly holds and the file exists, and DOWNLOADED-state entries gain the flag or
	 * fall back to NONE. The result says whether anything changed, so onPostExecute redraws only
	 * when needed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio629672 activity;

		@Override protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				boolean cacheOverWifiOnly = NetworkUtils.isStorageAvailable();
				boolean allowCaching = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {

						final AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String url = playlistItem.url;
							final boolean sameTrack = playlistItem.isSameTrack(currentItem);

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {

									if (!(cacheOverWifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (cacheOverWifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only when allowed and for
								// cacheable, non-live items. Entries still marked playing or
								// streaming for any track other than the current one in this
								// playlist become STOPPED.
								if (allowCaching && cacheState == CacheItem.CacheState.QUEUED) {

									if (playlistItem.isCacheable() && !playlistItem.type
											.isLiveStream()) {
										activity.cacheService.startDownload(playlistItem.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !sameTrack)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and untouched in any other state.
							if (isCurrentPlaylist && sameTrack) {
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {

									if (!activity.audioService.isPaused()) {
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setState(url, state);
								changed = true;
							}
						}
					}
				}
				else {
					// With no audio service, only the downloaded-flag reconciliation runs;
					// playback states are left as they are.
					final int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {

						final AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String url = playlistItem.url;

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded) {

									if (cacheOverWifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setDownloaded(url, false);
								}
								else {

									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheOverWifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		/**
		 * Redraws only if the task was not cancelled and something changed.
		 */
		@Override protected final void onPostExecute(java.lang.Object result) {

			Boolean b = (Boolean) result;

			if (!(isCancelled()) && b && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled() {

		}
	}

	/**
	 * Before Android 6.0 (API 23) write-settings access is granted at install, so true is returned
	 * without a runtime check.
	 */
	private boolean canWriteSettings() {

		boolean can;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		else {
			can = true;
		}

		return can;
	}

	/**
	 * Records the pending request and explains the need in a dialog. OK opens the system
	 * write-settings screen for this package with request code 50, handled in onActivityResult;
	 * cancel or the negative button drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {

		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
								return;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {

						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String msg, final DialogInterface.OnClickListener listener,
									  final DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Requires WRITE_EXTERNAL_STORAGE. The pending fields are set first so the permission
	 * callbacks can finish the job. The ringtone type doubles as the permission request code. With
	 * permission already held, it maps directly: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
	 * TYPE_ALARM. It then clears the pending fields.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, permission is requested only after the user accepts the
			// explanation; otherwise it is requested immediately.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				final String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio629672.this, new
										String[]{permission}, pendingRingtoneType);
								return;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {

						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
				);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			return;
		}

		switch (type) {

			case REQUEST_SET_RINGTONE_PERMISSIONS:
				final int ringtoneType = RingtoneManager.TYPE_RINGTONE;
				setRingtone(trackIndex, ringtoneType);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS:
				final int notificationType = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(trackIndex, notificationType);
				break;

			case REQUEST_SET_ALARM_SOUND_PERMISSIONS:
				final int alarmType = RingtoneManager.TYPE_ALARM;
				setRingtone(trackIndex, alarmType);
				break;

			default:
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Uses the request code to pick the sound type and pendingTrackIndex for the track; the
	 * pending fields are cleared on every path, including denial and codes this screen does not
	 * own.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults) {

		switch (requestCode) {

			case REQUEST_SET_RINGTONE_PERMISSIONS: {

				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND_PERMISSIONS: {

				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_SET_ALARM_SOUND_PERMISSIONS: {

				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only the three RingtoneManager types are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {

		String s = null;

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only an explicit PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasPhoneService() {

		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean b = tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return b;
	}

	/**
	 * Refuses without mounted external storage, for an invalid index, for a live stream, and for a
	 * ringtone on a device without a phone radio, each with its own toast. A valid request hands
	 * the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type) {

		if (!(isExternalStorageMounted())) {
			String noExtStorage = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)
			);
			Toast.makeText(this, noExtStorage, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {

				if (item.type.isLiveStream()) {
					String str = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, str, Toast.LENGTH_LONG).show();
					return;
				}

				if (!(hasPhoneService()) && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
						.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 for the palette color leaves the controls' background unchanged. The theme color goes to
	 * applyThemeColors, where -1 triggers the theme lookup instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int themeColor) {

		if (paletteColor != -1) {
			this.toolbarColor = paletteColor;
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the broadcast manager before anything else because onStart registers receivers with
	 * it. It inflates the music controls into their stub before wiring the buttons, so the lookups
	 * can find them. It then restores dialog, title and refresh state, reads the launch extras,
	 * and starts or reuses playlist loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio629672_activity_title);

		ViewStub viewStub = (ViewStub) this.findViewById(
				R.id.music_controls);

		if (viewStub != null) {
			final int layoutResource = R.layout.music_controls;
			viewStub.setLayoutResource(layoutResource);

			// -1 is View.NO_ID, so the stub does not assign a new id to the inflated layout.
			final int inflatedId = -1;
			viewStub.setInflatedId(inflatedId);
			View musicControlsView = viewStub.inflate();

			if (musicControlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True when the info dialog was showing or a fetch was in flight. In that case the
		// playlist is loaded with a maximum age of 0 instead of one day.
		boolean trackInfoPending;

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh launch not opened from a notification; a recreated
		// activity never restarts playback.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no new request is sent and the result
		// arrives by broadcast. On a fresh launch, only the expandability check is repeated, and a
		// running expansion brings back the progress spinner.
		if (Audio629672_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio629672_track_types,
						R.array.Audio629672_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			if (Audio629672_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			// An expandable playlist is loaded asynchronously from its saved JSON. A fixed
			// playlist is built synchronously from the resource arrays and shown immediately, with
			// the stored modes applied.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio629672_track_types,
					R.array.Audio629672_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;
				long cacheTime = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(cacheTime);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio629672/playlist_4";

				final int audioResId = R.array.Audio629672_track_files;
				final int titlesResId = R.array.Audio629672_track_titles;
				final int descsResId = R.array.Audio629672_track_descriptions;
				final int typesResId = R.array.Audio629672_track_types;

				expander = expander.withResources(this, audioResId, titlesResId, descsResId, typesResId);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}



	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}



	/**
	 * Set from the default display's rotation in onCreate; -1 means it has not been read yet.
	 */
	private int lastRotation = -1;
}
