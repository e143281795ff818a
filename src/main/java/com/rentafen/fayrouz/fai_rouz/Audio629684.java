/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and sends playback commands as Intents to the bound AudioService while
 * AudioCacheService handles downloads. The playlist is loaded or expanded by starting
 * Audio629684_PlaylistManager; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which adopts it as the `playlist` field and reconciles it with the list
 * the player service already holds. Services are bound and receivers registered in onStart, and
 * released in onStop. Per-track context-menu groups drive ringtone setup, sharing, downloads and a
 * track-info dialog. Shuffle and repeat modes are stored in shared preferences, and the stored
 * values come ahead of the playlist's own modes.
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

import com.rentafen.fayrouz.fai_rouz.AudioService.PlaybackState;
import com.rentafen.fayrouz.fai_rouz.CacheItem.CacheState;
import com.rentafen.fayrouz.fai_rouz.Playlist.RepeatMode;
import com.rentafen.fayrouz.fai_rouz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, track-row click listener and context-menu listener;
 * refreshAdapter passes `this` for all three roles when it creates the PlaylistAdapter.
 */
public class Audio629684 extends AndromoActivity
	implements
	View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Make sure only one of the necessary permissions is requested at a time
	private int pendingRequestCode = -1;

	/**
	 * Holds the index of the track picked in the context menu, not a track kind; it is paired with
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm), and both are reset to -1 once the
	 * request ends or is refused.
	 */
	private int pendingTrackType = -1;

	/**
	 * The track whose info the progress dialog (id 3) is fetching. onSaveInstanceState stores it,
	 * so after a rotation onCreate sees a pending request and onPrepareDialog can restart the
	 * fetch.
	 */
	AudioItem pendingTrackItem;

	// Reset value for color filters
	private int activeTint = -536870913;

	/**
	 * Starts equal to activeTint; applyColorTheme derives it from activeTint through
	 * ThemeUtils.getInactiveColor when a toolbar theme resolves, and it marks the shuffle and
	 * repeat indicators when their mode is off.
	 */
	private int inactiveTint = activeTint;

	/**
	 * Resolved once in onCreate; sharing falls back to the app name from this resource when a
	 * track yields no text.
	 */
	int appNameResId = -1;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; together with
	 * serviceBinding it keeps onStart from binding the player service twice.
	 */
	private boolean serviceBound = false;

	/**
	 * Set just before bindService and cleared only in onStop, so a bind that is still in flight is
	 * not repeated.
	 */
	private boolean serviceBinding = false;

	/**
	 * True while the track-info dialog (id 2) is meant to be visible; the dialog's OK button and
	 * cancel clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo strings feed onPrepareDialog and are saved and restored through the
	 * instance-state Bundle; showTrackInfo sets artist, album and year to "", so those sections
	 * stay hidden for tracks shown through it.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll of the dialog's description; read from the live ScrollView in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * These flags decide which context-menu entries are added and whether a selected entry is
	 * acted on; the ringtone entry additionally needs a phone radio.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Set from Playlist.isExpandable over the track type and file arrays; when true the list goes
	 * through the playlist manager, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a fresh launch that did not come from the notification; consumed once by
	 * onServiceConnected or refreshAdapter and then cleared, so auto-play happens at most once per
	 * launch.
	 */
	private boolean autoPlayOnStart;

	private AudioService audioService;

	/**
	 * Replaced by the service's own instance when onServiceConnected finds the service already
	 * holds the same list, so both then share current index and state.
	 */
	private Playlist playlist;

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private PlaylistLoader cacheState;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Every receiver here is registered and unregistered through this local manager, so only
	 * broadcasts sent through LocalBroadcastManager inside this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Whether the options menu keeps the refresh item; restored from the Bundle and set in
	 * onCreate for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Created during field initialisation on the thread that constructs the activity, so runnables
	 * posted to it run on the UI thread, which lets showTrackInfo be called from a background
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The running metadata fetch started by onPrepareDialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;

	/**
	 * A stream URL equal to this skips the metadata fetch in onPrepareDialog; volatile makes a
	 * write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	// Index of a track to play once the service is connected; -1 when none
	private int autoPlayTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when the framework retains a non-configuration instance and cleared in onPause.
	 */
	private boolean configRetained;

	/**
	 * Captured from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Returns a string describing the AudioItem, for sharing, used in the options menu and the
	 * context menu.
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" with only the non-empty parts. Example: title
		// "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with no artist, album
		// or year it is just "Song".
		String trackInfo = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validYear = (year != null && year.length() > 0);
				if (validArtist || validAlbum || validYear) {
					trackInfo = trackTitle + " (";
					if (validArtist) {
						trackInfo += artist;
						if (validAlbum) {
							trackInfo += ", " + album;
						}
						if (validYear) {
							trackInfo += ", " + year;
						}
					} else if (validAlbum) {
						trackInfo += album;
						if (validYear) {
							trackInfo += ", " + year;
						}
					} else if (validYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				} else {
					trackInfo = trackTitle;
				}
				// Remote items get their URL appended after a space, e.g. "Song (A) http-url".
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.url;
				}
			} else {
				// With no title the stream URL alone describes the item.
				String streamUrl = item.url;
				if (streamUrl != null && streamUrl.length() > 0) {
					trackInfo = item.url;
				}
			}
		}
		// trackInfo is still "" when the item is null or has neither title nor URL, and the
		// listening_to resource is formatted with it regardless.
		return getString(R.string.listening_to, trackInfo);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is this app's ServiceBinder; its serviceRef may yield null, so the checks
			// below guard audioService before use.
			ServiceBinder local = (ServiceBinder) binder;
			audioService = (AudioService) local.serviceRef.get();
			serviceBound = true;
			// Redraws seek bar, times and title from the service state before the playlist is
			// reconciled.
			refreshPlayerUi();
			if (audioService != null) {
				// A paused service that is playing this activity's list makes the current-time
				// text blink.
				if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds the same non-empty list, its instance is adopted so
				// position and state are shared; if it holds no list, this list is handed over. A
				// different non-empty list in the service is left untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play is allowed only when the service is stopped, or paused on another
				// list; a paused track from this same list is left for the user to resume.
				// Example: service paused on this list gives false, so nothing starts.
				boolean listInService = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !listInService);
				// A track index from the launch Intent wins over auto-play of track 0; both
				// requests are cleared even when playback is not allowed, so neither fires again
				// on a later connection.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder local = (ServiceBinder) binder;
			// Cache service instance taken from the same ServiceBinder wrapper the player service
			// uses.
			audioCacheService = (AudioCacheService) local.serviceRef.get();
			cacheBound = true;
			// Selects the cache file "audio_cache.dat" first, then merges this activity's
			// "Audio629684_cache.dat" into it.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio629684_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The PlaylistLoader reference is dropped together with the cache binding.
			cacheState = null;
		}
	};

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * requestCode 1, 2 or 3 picks ringtone, notification or alarm, and trackType carries the track
	 * index. Both are stored first because a permission prompt finishes asynchronously in
	 * onRequestPermissionsResult, which reads them back.
	 */
	private void saveWithStoragePermission(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		// When storage permission is missing, the method returns after asking; the ringtone work
		// then continues only from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(Audio629684.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio629684.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK requests the permission with the stored code; Cancel
				// reaches the same listener as BUTTON_NEGATIVE and, like a back-press cancel,
				// clears the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio629684.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEUTRAL:
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingTrackType = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackType = -1;
							}
						});
				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio629684.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
				return;
			}
		}
		// With permission already granted the work runs at once. Example: requestCode 2 with track
		// 5 calls startSetRingtone(5, TYPE_NOTIFICATION).
		switch (requestCode) {
		case 1: {
			startSetRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			startSetRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			startSetRingtone(trackType, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		// Clearing here keeps a later permission or settings result from reusing a finished
		// request.
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the playlist manager service to load the saved "Audio629684_playlist.json", passing
		// the maximum accepted age; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
		// and the latter leads to expandPlaylist.
		Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.LOAD",
			null,
				Audio629684.this,
				Audio629684_PlaylistManager.class);
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629684_playlist.json");
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(startIntent);
	}

	/**
	 * Clears the task and pending item at once, so a rotation after this point does not restart
	 * the fetch, and posts the UI work to uiHandler so callers off the UI thread are allowed.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Closes and discards the progress dialog (id 3) before the info dialog is
					// shown.
					removeDialog(3);
					String shoutcastInfo = "";
					// metadata is compared by reference with ShoutcastMetadata.empty(); only other
					// non-null metadata builds the Shoutcast section.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String endl = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// A current song is placed under the item title after a blank line,
							// e.g. "Station", blank line, "Song".
							trackInfoTitle = item.title + endl + endl + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status is shown as online, zero as offline; the listener,
						// peak, max and bitrate lines follow, each on its own line.
						shoutcastInfo = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo += endl;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcastInfo += endl;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						shoutcastInfo += endl;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						shoutcastInfo += endl;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields must be set before showDialog(2), because onPrepareDialog reads
					// them to fill the dialog's views.
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode restore the plain shuffle drawable with the inactive tint;
	 * SHUFFLE only retints and keeps the current drawable.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's list, then to the service's list, updates the indicator,
	 * persists the name under "PLAYLIST_MODE" (which getShuffleMode reads first) and shows the
	 * toast if given.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on always reshuffles the local list, even if it was already
			// shuffled.
			if (mode == ShuffleMode.SHUFFLE) { // force a reshuffle
				playlist.shuffle();
			}
		}
		Playlist listInService = null;
		if (audioService != null) {
			listInService = audioService.getPlaylist();
		}
		if (listInService != null) {
			listInService.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its order differs from the freshly
				// shuffled local list; with no local list it is always reshuffled.
				boolean needReload = (playlist != null) ? !listInService.hasSameOrder(playlist) : true;
				if (needReload) {
					listInService.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor config = appPrefs.edit();
			if (config != null) {
				config.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before any later
				// getShuffleMode call.
				config.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Only ONE_TRACK swaps to the repeat-one drawable; OFF and unknown modes use the inactive
	 * tint, ONE_TRACK and ALL_TRACKS the active tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same sequence as setShuffleMode: service, local list, indicator, then the "REPEAT_MODE"
	 * preference that getRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor config = appPrefs.edit();
			if (config != null) {
				config.putString("REPEAT_MODE", mode.name());
				config.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onYes,
			DialogInterface.OnCancelListener onCancel) {
		// Both OK and Cancel report to onYes, which tells them apart by the button id; a
		// back-press or outside-touch cancel goes to onCancel.
		new AlertDialog.Builder(Audio629684.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onYes)
				.setNegativeButton(android.R.string.cancel, onYes)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Exactly one of the play and pause buttons is visible at a time; the buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the playing state when this activity's playlist is the one in the service
		boolean showPlaying = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for null or for the URL last recorded as bad, so the fetch is skipped for
	 * those.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not change system settings; OK opens the system write-settings screen
	 * for this package, and onActivityResult resumes with the stored request code and track index.
	 */
	private void requestWriteSettingsThenSave(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent needWriteIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							needWriteIntent.setData(Uri.parse("package:com.rentafen.fayrouz.fai_rouz"));
							// Request code 50 is handled in onActivityResult()
							startActivityForResult(needWriteIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEUTRAL:
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingTrackType = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				});
	}

	/**
	 * Called with a freshly loaded list that has already been stored in `playlist`. When the
	 * service holds a different list that does not match, the method returns and the service keeps
	 * its own list; otherwise the loaded list gets the service's current track and state, and is
	 * handed to the service.
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the item there is the
					// service's current item; otherwise the current item is searched in the loaded
					// list, first as an item, then by URL. Example: service index 3 but its item
					// now sits at 5 in the loaded list gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service holds no playlist, so a first load is always handed to
			// the service.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private Toast toast = null;

	/**
	 * Reuses one Toast and only changes its text, so a new message replaces the one on screen
	 * instead of queueing behind it; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio629684.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "use the toolbar theme's primary color"; if no toolbar theme resolves,
	 * activeTint keeps its previous value. Called from onCreate with -1 and from
	 * onToolbarSwatchReady with the swatch text color.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, res));
				activeTint = color;
			}
		} else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, res), activeTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Indicators start with the inactive tint here; updateShuffleIndicator and
			// updateRepeatIndicator retint them for the current mode.
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio for the ringtone type; each failure shows its own toast, and only when all pass
	 * is SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackToSetup = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackToSetup != null) {
					// A ringtone can't be set from a live stream
					if (trackToSetup.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_ITEM", trackToSetup);
						startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(startIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is found once and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) (findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio, matching the check in
			// startSetRingtone.
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable()) {
				contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
			}
		}
	}

	/**
	 * The local current index is set first even if nothing plays. With a track in the adapter and
	 * a service, the playlist is handed over and a play Intent carrying TRACK_INDEX is started;
	 * the service is bound with that Intent if not yet bound, otherwise the UI is refreshed at
	 * once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", index);
				startService(intent);
				// Force the title view to be looked up again
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// Binding through the play Intent reuses playerConnection, so
					// onServiceConnected runs its playlist reconcile afterwards.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) (findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns the prefix used for analytics event names.
	 */
	private static String getEventPrefix() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int res;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone; // Ringtone (for phone calls)
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound; // Notification sound
			break;
		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound; // Alarm
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(res);
	}

	/**
	 * Listens to the player service's local broadcasts; every broadcast is dropped while this
	 * activity's list is not the one in the service, so another list's playback does not change
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore broadcasts if this activity's playlist is not the one in the service
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.STATE");
				intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
				// stateName must name a PlaybackState constant; valueOf throws for null or unknown
				// names.
				switch (PlaybackState.valueOf(stateName)) {
				// Stopped resets seek bar and time, shows play, stops blinking, and blanks the
				// title unless it already reads no_track.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) (findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Paused shows the play button and starts the blinking time.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				}
				// Preparing shows the new title and pause button, and resets progress to the start
				// before playback begins.
				case Preparing: {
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
				}
				// refreshPlayerUi also sets the duration and restarts the one-second progress
				// updater.
				case Playing: {
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				default:
					break;
				}
				// Redraw the list so the current track is highlighted
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are shown only when the seek bar was already found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.rentafen.fayrouz.fai_rouz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a real title is
				// blanked; example: stopped with title "Song" gives "", while a title of no_track
				// is replaced by the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped) {
					if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.extra.ERROR_MESSAGE");
				// Errors are shown in the title line, replacing the track name.
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache broadcast (status change, downloaded, deleted) redraws the whole list so
			// download states refresh.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// listInService is computed before `playlist` is replaced, so it compares the
			// service's list with the old local list; it is also true when the service holds no
			// list, and false without a service.
			if ("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean listInService = (audioService != null)
						? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
						: false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded list over through a static slot rather than the
				// Intent.
				Playlist loadedPlayList = Audio629684_PlaylistManager.getLoadedPlaylist();
				if (loadedPlayList != null) {
					playlist = loadedPlayList;
					// Modes from preferences override whatever the loaded list stored.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right after loading writes the list with the current modes back to
					// the json file.
					savePlaylist();
					// When the old list was the one in the service (or the service had none), the
					// new instance replaces it there.
					if (listInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlaylistActive()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconcile as PLAYLIST_LOADED but without a save here, since the expand
				// request already asks the manager to save; the refresh spinner stops even if no
				// playlist came back.
				boolean listInService = (audioService != null) ?
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) : false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlayList = Audio629684_PlaylistManager.getLoadedPlaylist();
				if (loadedPlayList != null) {
					playlist = loadedPlayList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (listInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.STATUS");
				if (status != null) {
					// status must be a PlaylistStatus name; only ERROR_EXPANDING stops the
					// spinner, other errors leave it running.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with playback.
	 * doInBackground reads the activity's fields through `activity`, which must be set before
	 * execute. The result is a Boolean that is true when any cache record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio629684 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When isStorageAvailable is false every cached file counts as missing;
				// isDownloadAllowed gates starting queued downloads.
				boolean validNetwork = NetworkUtils.isStorageAvailable();
				boolean cellActive = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean listInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With this list outside the service, items are compared against
					// AudioItem.empty() for the current-track test.
					AudioItem currentItem = (listInService) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// Checking isCancelled on each item stops the loop promptly after onStop
					// cancels the task.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record flagged downloaded whose file is gone loses the flag.
								if (cacheItem.downloaded) {
									boolean exists = (validNetwork && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) ? new File(
											activity.audioCacheService.getCachePath(cacheItem.fileName))
											.exists() : false;
									if (!exists) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								} else {
									// A record in state DOWNLOADED but not flagged is either
									// flagged, when its file exists, or reset to NONE.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean exists = (validNetwork && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) ? new File(
												activity.audioCacheService
														.getCachePath(cacheItem.fileName))
														.exists() : false;
										if (exists) {
											activity.audioCacheService.setDownloaded(url, true);
										} else {
											activity.audioCacheService.setState(url,
													CacheState.NONE);
										}
										result = true;
									}
								}
								CacheState cacheState = cacheItem.state;
								// Queued cacheable items start downloading only when downloads are
								// allowed and the item is not a live stream.
								if (cellActive && cacheState == CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.startDownload(item.url);
										}
									}
								} else if (cacheState == CacheState.PLAYING
										|| cacheState == CacheState.STREAMING) {
									if (!listInService || !isCurrent) {
										activity.audioCacheService
												.setState(url, CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (listInService && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(url, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(url, CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file-existence checks run.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean exists = (validNetwork && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) ? new File(
											activity.audioCacheService.getCachePath(cacheItem.fileName))
											.exists() : false;
									if (!exists) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean exists = (validNetwork && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) ? new File(
												activity.audioCacheService
														.getCachePath(cacheItem.fileName))
														.exists() : false;
										if (exists) {
											activity.audioCacheService.setDownloaded(url, true);
										} else {
											activity.audioCacheService.setState(url,
													CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			// arg is the Boolean from doInBackground; nothing is redrawn after cancellation or
			// when no record changed.
			boolean listChanged = ((Boolean) arg).booleanValue();
			if (!isCancelled()) {
				if (listChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the seek bar's thread and reposts itself every 1000 ms while the service is playing;
	 * the chain ends on the first run after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; blinkVisible holds the
	 * state for the next tick.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Makes the time visible again after stopping so it is not left hidden mid-blink; does nothing
	 * before the time view is known.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private String currentTrackTitle;

	/**
	 * currentTrackTitle is what other code compares with no_track and what onSaveInstanceState
	 * stores as "StatusText"; it is updated even when the view cannot be found.
	 */
	private void setTrackTitle(String title) {
		currentTrackTitle = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) (findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stores an expander-built list (path, modes, owner class) in the manager's static slot, then
	 * starts the EXPAND action with the four resource arrays, the json file name and a request to
	 * save afterwards. The spinner runs until EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.EXPAND",
			null,
				getApplicationContext(),
				Audio629684_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio629684.this);
		expander.path = "Audio629684/playlist_16";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio629684_PlaylistManager.setLoadedPlaylist(expander.build());
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio629684_track_files);
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio629684_track_titles);
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio629684_track_descriptions);
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio629684_track_types);
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME",
				"Audio629684_playlist.json");
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use with this activity as all three listeners, otherwise swaps
	 * in the current list; then restores the saved scroll position. Auto-play follows the same
	 * rules as onServiceConnected, but only when the service is already connected; otherwise the
	 * pending requests wait for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio629684));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !listInService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayOnStart) {
					boolean listInService = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !listInService)) {
						playTrack(0); // Play the first track
					}
				} else {
					// With nothing to auto-play there is no flag to clear.
					return;
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Uses a fixed preference file name instead of this class's name for the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getAppPreferences() {
		String packageName = "com.rentafen.fayrouz.fai_rouz.AudioActivity";
		return getSharedPreferences(packageName, MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; it defaults to OFF when absent, so the playlist, service and OFF
	 * fallbacks are reached only if getAppPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private RepeatMode loadRepeatMode() {
		RepeatMode result = null;
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			String name = appPrefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			// valueOf throws if the stored string is not a RepeatMode constant.
			result = RepeatMode.valueOf(name);
		}
		return result;
	}

	private ShuffleMode loadShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			String name = appPrefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored string is not a ShuffleMode constant.
			result = ShuffleMode.valueOf(name);
		}
		return result;
	}

	private void restoreListScroll() {
		// getPreferences uses this activity's own preference file, where saveListState writes
		// "listIndex"; with nothing saved the list scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, e.g. an empty list, is stored as
			// 0.
			int firstVisibleItemPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates most UI updates and broadcasts, so several lists can share the one player service
	 * without disturbing each other's screens.
	 */
	private boolean isPlaylistActive() {
		// Active when this activity's playlist is the one loaded in the service
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio629684.this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Replaces the refresh item with a spinning ProgressBar action view; before the menu exists
	 * the request is recorded for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		} else {
			startProgressWhenReady = true; // Started later in onCreateOptionsMenu()
		}
	}

	/**
	 * Also clears the deferred request, so a menu created later does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call because onStop nulls it. With this list active the bar
	 * is enabled and filled from the service; otherwise everything resets to 0:00 and no_track and
	 * the list is redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when there is no title yet or it
					// reads no_track, so error texts or blank titles from broadcasts are kept
					// otherwise.
					if (trackTitleView == null ||
							currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					setTotalTimeText(position != -1 ?
							TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second progress updater only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls from the updater also reach this listener
						// with fromUser false; the check keeps them from seeking the player.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts the current list into the manager's static slot before starting SAVE, because the
	 * manager reads the list from there rather than from the Intent.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.action.SAVE",
			null,
				Audio629684.this,
				Audio629684_PlaylistManager.class);
		startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.PlaylistManager.extra.FILENAME", "Audio629684_playlist.json");
		Audio629684_PlaylistManager.setLoadedPlaylist(playlist);
		startService(startIntent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio629684_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// Reachability is decided by the shared helper for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackType != -1) {
					saveWithStoragePermission(pendingRequestCode, pendingTrackType);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play always hands this list to the service and plays its current index (0 with no list).
	 * Previous and next go through the service only when this list is active; otherwise they just
	 * move the local selection and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int menuItemIndex = menuItem.getItemId(); // This holds the index of the track in the list
		// Items with id -1 did not come from the track menu and go to the superclass.
		if (menuItemIndex != -1) {
			boolean inProgress = false;
			int category = menuItem.getGroupId();
			switch (category) {
			// Ringtone, notification and alarm first need permission to write system settings,
			// then storage permission; requestWriteSettingsThenSave covers the first step when it
			// is missing.
			case 1: // Make ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(1, menuItemIndex);
					} else {
						requestWriteSettingsThenSave(1, menuItemIndex);
					}
				}
				break;
			case 2: // Make notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(2, menuItemIndex);
					} else {
						requestWriteSettingsThenSave(2, menuItemIndex);
					}
				}
				break;
			case 3: // Make alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(3, menuItemIndex);
					} else {
						requestWriteSettingsThenSave(3, menuItemIndex);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					String text = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(menuItemIndex);
						if (shareItem != null) {
							text = describeItem(shareItem);
							// Falls back to the app name when the description is empty.
							if (text.length() == 0) {
								String trackList = AppInfo.getAppName(Audio629684.this, appNameResId);
								text = getString(R.string.listening_to, trackList);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // Show track info dialog
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(menuItemIndex);
					if (trackInfoItem != null) {
						// Only records the item; showDialog(3) calls onPrepareDialog, which starts
						// the fetch.
						pendingTrackItem = trackInfoItem;
						showDialog(3); // Progress
					}
				}
				break;
			case 11: // Download track and play when ready
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null && selectedItem.isCacheable()) {
						if (!selectedItem.type.isLiveStream()) {
							// Two request codes from RequestCodes.next() keep the play
							// PendingIntent and the nested playlist-load PendingIntent from being
							// treated as the same PendingIntent.
							int autoPlayCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackName = selectedItem.title;
							// The play Intent carries the track index, playlist id, manager
							// prefix, title and a PendingIntent that reloads the playlist, so
							// playback can start from the download alone once it finishes.
							Intent playerIntent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TRACK_INDEX", menuItemIndex);
							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_MANAGER_PREFIX",
									Audio629684_PlaylistManager.getActionPrefix());
							if (trackName != null && !trackName.isEmpty()) {
								playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.TITLE", trackName);
							}
							Intent playlistLoadIntent = Audio629684_PlaylistManager.createLoadIntent(Audio629684.this,
									"Audio629684_playlist.json");
							playerIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											Audio629684.this,
											RequestCodes.next(),
											playlistLoadIntent,
											0));
							PendingIntent autoPlayIntent = PendingIntent.getService(
									Audio629684.this,
									autoPlayCode,
									playerIntent,
									0);
							if (autoPlayIntent != null) {
								// Goes through the bound cache service when connected, otherwise
								// starts it with a DOWNLOAD Intent carrying the URL and the
								// auto-play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.url, false, true, autoPlayIntent);
								} else {
									Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
									startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", true);
									startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(startIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12: // Download without playing
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null && selectedItem.isCacheable()) {
						if (!selectedItem.type.isLiveStream()) {
							// Without a bound cache service the download is started through a
							// DOWNLOAD Intent with auto-play off.
							if (audioCacheService == null) {
								Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
								startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.AUTOPLAY", false);
								startService(startIntent);
							} else {
								audioCacheService.startDownload(selectedItem.url);
							}
						}
					}
				}
				break;
			case 13: // Cancel the download
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			case 14: // Start playing this track
			case 15: // Continue playing this track
				playTrack(menuItemIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause the track
				if (audioService != null && playlist != null) {
					boolean listInService = (playlist.isSamePlaylist(audioService.getPlaylist()));
					// Pause and stop act only on the service's current track of this list; a menu
					// on any other row is ignored.
					boolean isSelection = listInService ? playlist.isCurrentIndex(menuItemIndex) : false;
					if (isSelection) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop the track
				if (audioService != null && playlist != null) {
					boolean listInService = (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isSelection = listInService ? playlist.isCurrentIndex(menuItemIndex) : false;
					if (isSelection) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Reset to start of the track
				if (audioService != null && playlist != null) {
					boolean listInService = (playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean isSelection = listInService ? playlist.isCurrentIndex(menuItemIndex) : false;
					// Seeks the player back only for the current track of the active list, but
					// always resets the cached progress for the row's URL when the cache service
					// is bound; the list is redrawn if either happened.
					if (listInService && isSelection) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						inProgress = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
						inProgress = true;
					}
					if (inProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete the cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						// Without a bound cache service the delete is sent through a DELETE Intent
						// instead.
						if (audioCacheService == null) {
							Intent startIntent = new Intent("com.rentafen.fayrouz.fai_rouz.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startIntent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.FROM_URI", selectedItem.url);
							startService(startIntent);
						} else {
							audioCacheService.deleteFromCache(selectedItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Every listed group reports the item as handled, even when its checks led to no
			// action.
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Creates the UI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before anything else because the receivers registered in onStart use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio629684_activity_title);
		// The controls must be inflated from the ViewStub before the buttons below can be found.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout;
			// onToolbarSwatchReady() looks them up by that id.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton rewindButton = (ImageButton) findViewById(R.id.prev);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(this);
		}
		ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
		if (forwardButton != null) {
			forwardButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler; the calls below use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio629684.this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restored = false;
		// Restores the track-info dialog state, the title text and the refresh-menu flags saved by
		// onSaveInstanceState; the keys must match those written there.
		if (savedInstanceState != null) {
			// Restore the state of any pending track info request.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info fetch was running, which also makes the
			// playlist load use 0 instead of one day.
			restored = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTrackTitle = savedInstanceState.getString("StatusText");
			if (currentTrackTitle != null) {
				setTrackTitle(currentTrackTitle);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a first launch that did not come from the notification.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		// When the manager is idle, an expandable list is loaded through it; any other list is
		// built straight from the resource arrays and shown without waiting for a broadcast.
		if (!Audio629684_PlaylistManager.isLoadingOrExpanding(Audio629684.this)) {
			playlistExpandable = Playlist.isExpandable(Audio629684.this,
					R.array.Audio629684_track_types,
					R.array.Audio629684_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCachedPlaylist = (showingTrackInfo || restored);
				// Reload when the saved playlist is older than one day
				loadPlaylist(useCachedPlaylist ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						Audio629684.this);
				expander.path = "Audio629684/playlist_16";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						Audio629684.this,
						R.array.Audio629684_track_files,
						R.array.Audio629684_track_titles,
						R.array.Audio629684_track_descriptions,
						R.array.Audio629684_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// While the manager is still busy no second request is sent; the running one will
			// broadcast its result, and the spinner is shown if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio629684.this,
						R.array.Audio629684_track_types,
						R.array.Audio629684_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio629684_PlaylistManager.isExpanding(Audio629684.this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applied last so all the control views exist.
		applyColorTheme(-1);
	}

	// Dialog 2 shows the track info, dialog 3 shows progress while it is fetched
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(Audio629684.this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio629684.this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo so the dialog is not
							// reopened after a rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(Audio629684.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the running fetch also discards the dialog with removeDialog, so
					// it is not restored on the next configuration change.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed entirely.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable lists; a spinner requested earlier starts now
		// that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Destroys the UI.
	 */
	@Override
	public void onDestroy() {
		// Any running metadata fetch is cancelled so it cannot post back into a destroyed
		// activity; the service was already unbound in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio629684.this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so restoreListScroll returns to the same row once
			// EXPANDED arrives.
			saveListState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String text = "";
			// Prefers the service's now-playing text, plus the URL for remote items; otherwise
			// describes this list's current item; the app name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				String trackList = AppInfo.getAppName(Audio629684.this, appNameResId);
				text = getString(R.string.listening_to, trackList);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		boolean processed = true;
		if (!handled) {
			processed = super.onOptionsItemSelected(menuItem);
		}
		return processed;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreListScroll can bring it back.
		saveListState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each of artist, album, year, Shoutcast and description shows its heading, divider
			// and text only when the value is non-empty; an empty title shows track_has_no_title.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(titleText);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position after layout
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}

				}
			}
			break;
		}
		case 3: {
			// Picks the fetch by track kind: live streams use StreamInfoTask2 unless the URL
			// equals lastBadHtml, in which case the info is shown at once without a Shoutcast
			// section; assets use AssetInfoTask on a file descriptor; everything else uses
			// StreamInfoTask on the URL.
			if ((pendingTrackItem != null)) {
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem.type.isLiveStream()) {
					// Skip the request if this page was already found to be bad
					if (isNewHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
						Audio629684TrackDownloadListener listener = new Audio629684TrackDownloadListener(this, trackItem);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						metadataTask = task;
						task.execute(new String[] { trackItem.url });
					} else {
						showTrackInfo(trackItem, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					Audio629684TrackInfoLoadedCallback listener = new Audio629684TrackInfoLoadedCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						metadataTask = task;
						try {
							String file = trackItem.url;
							// Asset paths are prefixed with the playlist folder when one is set;
							// example: folder "music" and URL "a.mp3" open "music/a.mp3".
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								file = path + "/" + file;
							}
							AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							ex.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio629684ShowTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(new String[] { trackItem.url });
					}
				}
			} else {
				// With nothing pending, the progress dialog is closed with a toast.
				if (uiHandler != null) {
					uiHandler.post(new Audio629684TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		// Checks the submenu entry that matches the current shuffle mode, and below the one for
		// the repeat mode, where OFF and unknown modes check repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[],
			int[] grantResults) {
		// Codes 1 to 3 start the matching sound setup with the stored track index when granted; a
		// refusal or an empty result, as after a cancelled prompt, does nothing. The pending pair
		// is cleared for every code.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed; the manager's stored status picks re-expansion
		// (EXPANDED) or a reload accepting a one-day-old file (SAVED).
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio629684_PlaylistManager.readStatus(Audio629684.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework kept a non-configuration instance; onPause resets it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the UI to the Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the state of pending track info requests.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", currentTrackTitle);
	}

	/**
	 * Binds to the audio service and registers the broadcast receivers; undone in onStop().
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio629684.this);
		// Binds with the START action; the playlist reconcile and auto-play run later in
		// onServiceConnected.
		if (!serviceBound && !serviceBinding) { // avoid a second bind
			serviceBinding = true;
			Intent intent = new Intent("com.rentafen.fayrouz.fai_rouz.audio.action.START",
					null,
					Audio629684.this,
					AudioService.class);
			intent.putExtra("com.rentafen.fayrouz.fai_rouz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so each receiver is registered once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.broadcast.STATE_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentafen.fayrouz.fai_rouz.Audio629684.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The cache service is bound only when not already bound; onServiceConnected then selects
		// and merges the cache files.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.rentafen.fayrouz.fai_rouz.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		// Runs before the binding completes, so it first shows the inactive state;
		// onServiceConnected refreshes again.
		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio629684_PlaylistManager.isSavingOrExpanding(Audio629684.this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The cached title and seek-bar views are dropped so onStart and refreshPlayerUi look them
		// up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color, so the controls keep their background; the text color is
		// applied either way, and -1 there falls back to the theme color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private int toolbarColor;

	private View trackInfoView;

	@Override
	protected void setContentView() {
		// Uses the audio_main layout, which must contain the music_controls ViewStub and the
		// recycler view that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
